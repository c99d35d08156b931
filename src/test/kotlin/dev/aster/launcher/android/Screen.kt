/*
 * Shared test helpers: the compose rule type, a server started once per JVM, builders for release
 * JSON and zip files, and extensions that open pages, wait on the ViewModel and answer document
 * pickers. settle is the synchronisation point the other helpers rely on: it waits for busy to
 * clear before the screen is checked.
 */
package dev.aster.launcher.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.net.BindException
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import update.UpdateServer

typealias Screen = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The HTTPS stand-in of stubs/, serving target/stand-in once per test JVM. */
object StandIn {
    // The path is relative to the working directory, and the folder is created on first access.
    val folder = File("target/stand-in").apply { mkdirs() }

    init {
        // A second class loader (Robolectric's sandbox) finds the port already serving this folder.
        try {
            // Serves the folder using the keystore file under target.
            UpdateServer.start(folder.toPath(), Path.of("target/launcher.example.p12"))
        } catch (running: BindException) {
        }
    }

    fun file(path: String) = File(folder, path).apply { parentFile.mkdirs() }
}

/**
 * Builds the update JSON under the androidArm64 key. The size of 1572864 bytes is 1.5 × 1024 ×
 * 1024.
 */
fun release(
    version: String,
    url: String = "https://launcher.example/downloads/Aster-Launcher-$version-android-arm64.apk",
    sha256: String = "0f".repeat(32),
) = JSONObject().put(
    "androidArm64",
    JSONObject().put("version", version).put("notes", "修复了导入").put("url", url).put("sha256", sha256).put("size", 1572864),
).toString()

/**
 * Writes each entry as UTF-8 text into a new archive, replacing any earlier content of the file.
 */
fun zip(file: File, vararg entries: Pair<String, String>) = file.apply {
    ZipOutputStream(outputStream()).use { zip ->
        entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
    }
}

/**
 * Robolectric makes an Application for each test, but AndroidViewModelFactory keeps the first one it
 * was given: each test class forgets it after every test.
 */
fun forgetApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
    // The field is private and static, so it is opened by reflection and set on the null receiver.
    isAccessible = true
    set(null, null)
}

/**
 * ViewModelProvider on the activity returns the same AsterViewModel that the composable's
 * viewModel() obtains.
 */
val Screen.viewModel get() = ViewModelProvider(activity)[AsterViewModel::class.java]

/** Dismisses the first start's release notes and opens a page by its sidebar title. */
fun Screen.open(page: String) {
    // Expects the notes dialog to be showing, since onNodeWithText fails when no node matches.
    onNodeWithText("知道了").performClick()
    onNodeWithText(page).performClick()
}

/** Waits for the ViewModel's task on Dispatchers.IO, then for the screen. */
fun Screen.settle() {
    // Polls for up to 10 seconds for busy to clear, then waits for recomposition.
    waitUntil(10_000) { !viewModel.state.value.busy }
    waitForIdle()
}

fun Screen.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Answers the document picker that the last click opened with these files. */
fun Screen.pick(vararg files: File) {
    // Takes the most recently started for-result intent, which is the picker that the last click
    // opened.
    val request = shadowOf(activity).nextStartedActivityForResult
    val uris = files.map(Uri::fromFile)
    // The first URI goes into data and all URIs go into clipData, which covers both the single and
    // the multiple document contracts. At least one file is required.
    val result = Intent().setData(uris[0])
    result.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    // The result is delivered on the UI thread, and settle then waits for the import it triggers.
    runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result) }
    settle()
}
