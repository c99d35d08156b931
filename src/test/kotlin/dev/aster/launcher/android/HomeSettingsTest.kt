/*
 * Checks the home page's prepare and launch buttons and the settings page's cache clearing on the
 * real activity. Without an instance, prepare fails. After one is created, prepare reports that
 * the Android runtime is not installed and launch refuses with its own message.
 */
package dev.aster.launcher.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.aster.launcher.android.model.Loader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSettingsTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    @After fun forget() = forgetApplication()

    private fun click(button: String) {
        screen.onNodeWithText(button).performClick()
        screen.settle()
    }

    @Test fun preparesAndLaunchesThroughTheRuntime() {
        screen.open("启动")
        screen.onNodeWithText("还没有实例，请先在实例页创建").assertExists()
        // No instance exists yet, so the message only has to start with 操作失败.
        click("准备运行环境")
        assertTrue(screen.viewModel.state.value.message.startsWith("操作失败"))
        screen.viewModel.create("甲", "1.20.1", Loader.FORGE)
        // waitForIdle lets the new instance reach the screen before the text check.
        screen.waitForIdle()
        screen.onNodeWithText("1.20.1 · Forge").assertExists()
        click("准备运行环境")
        screen.onNodeWithText("Android Java/LWJGL 运行核心尚未安装，当前版本不会伪装启动游戏。").assertExists()
        click("启动游戏")
        screen.onNodeWithText("无法启动：Android Java/LWJGL 运行核心尚未接入").assertExists()
    }

    @Test fun clearsTheCache() {
        val cache = screen.activity.cacheDir
        // A 1536-byte file in a nested folder checks that the cache size counts subfolders and
        // that clearing removes them.
        File(cache, "downloads/part.bin").apply { parentFile.mkdirs() }.writeBytes(ByteArray(1536))
        screen.open("设置")
        screen.onNodeWithText("缓存大小：1.5 KB").assertExists()
        click("清理缓存")
        screen.onNodeWithText("已清理 1.5 KB 缓存").assertExists()
        screen.onNodeWithText("缓存大小：0 B").assertExists()
        // The cache directory itself remains, but it ends up empty.
        assertEquals(0, cache.list()!!.size)
    }
}
