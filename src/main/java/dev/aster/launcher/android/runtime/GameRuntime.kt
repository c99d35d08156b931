/*
 * Contract for an instance runtime: query its state, prepare it while reporting progress as a
 * number plus message, then launch it, with failure returned in the Result.
 */
package dev.aster.launcher.android.runtime

import dev.aster.launcher.android.model.Instance

interface GameRuntime {
    suspend fun state(instance: Instance): RuntimeState
    suspend fun prepare(
        instance: Instance,
        onProgress: (Float, String) -> Unit
    ): RuntimeState
    suspend fun launch(instance: Instance): Result<Unit>
}
