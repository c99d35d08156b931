/*
 * Robolectric tests that start MainActivity through ActivityScenario and query its Compose screen:
 * the labels on a first start, and a dismissed release-notes dialog staying gone on relaunch. The
 * empty compose rule has no activity of its own, so queries only work while a scenario is open.
 */
package dev.aster.launcher.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun forget() = forgetApplication()

    /** The README's start command: MainActivity as Android starts it, then what its screen shows. */
    @Test fun startsOnMainScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            listOf("启动", "实例", "内容", "迁移", "设置", "Android 版正在准备").forEach {
                compose.onNodeWithText(it).assertIsDisplayed()
            }
            // Gives the update check time to answer when the README's stand-in runs beside it.
            runCatching {
                // waitUntil throws if no update notice appears within 2000 ms, and runCatching
                // swallows that, so this wait can delay the test but never fail it.
                compose.waitUntil(2_000) { compose.onAllNodes(hasText("发现新版本", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            }
            val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            // This prints every text on the screen and asserts nothing, so only the displayed
            // checks above decide the outcome.
            println("屏幕：\n" + texts.flatMap { it.config[SemanticsProperties.Text] }.joinToString("\n"))
        }
    }

    @Test fun releaseNotesStayAwayOnceDismissed() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("手机端启动器 v0.2.0", substring = true).assertIsDisplayed()
            compose.onNodeWithText("知道了").performClick()
            compose.onNodeWithText("更新公告").assertDoesNotExist()
        }
        // This is a second launch within the same test, and the dialog stays absent only if the
        // dismissal outlived the first activity.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Android 版正在准备").assertIsDisplayed()
            compose.onNodeWithText("更新公告").assertDoesNotExist()
        }
    }
}
