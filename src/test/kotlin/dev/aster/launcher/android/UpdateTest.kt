/*
 * Robolectric test of the update notice: it writes release("0.3.0") to
 * StandIn.file("api/launcher-update.json"), launches MainActivity, then checks the notice text,
 * the download intent and dismissal.
 */
package dev.aster.launcher.android

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun forget() = forgetApplication()

    @Test fun newerReleaseShowsItsNotice() {
        val json = StandIn.file("api/launcher-update.json")
        json.writeText(release("0.3.0"))
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // Polls for up to 10 seconds, since the notice appears only once the update check
                // has answered.
                compose.waitUntil(10_000) { compose.onAllNodesWithText("发现新版本 0.3.0").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("修复了导入").assertExists()
                compose.onNodeWithText("大小：1.5 MB").assertExists()
                compose.onNodeWithText("下载更新").performClick()
                // Clicking download starts an activity rather than fetching anything; the
                // Robolectric shadow records it, and its data must be the exact APK address for
                // 0.3.0.
                val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
                assertEquals("https://launcher.example/downloads/Aster-Launcher-0.3.0-android-arm64.apk", opened.dataString)
                compose.onNodeWithText("稍后").performClick()
                compose.onNodeWithText("发现新版本 0.3.0").assertDoesNotExist()
            }
        } finally {
            // Deleted in finally so that a failed assertion does not leave the release file behind
            // for other tests.
            json.delete()
        }
    }
}
