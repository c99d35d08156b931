/*
 * Reports every instance as not installed, answers prepare with an error state without calling
 * onProgress, and fails every launch with IllegalStateException.
 */
package dev.aster.launcher.android.runtime

import dev.aster.launcher.android.model.Instance

class AndroidGameRuntime : GameRuntime {
    override suspend fun state(instance: Instance): RuntimeState = RuntimeState.NotInstalled

    override suspend fun prepare(
        instance: Instance,
        onProgress: (Float, String) -> Unit
    ): RuntimeState = RuntimeState.Error("Android Java/LWJGL 运行核心尚未安装，当前版本不会伪装启动游戏。")

    override suspend fun launch(instance: Instance): Result<Unit> = Result.failure(
        IllegalStateException("Android Java/LWJGL 运行核心尚未接入")
    )
}
