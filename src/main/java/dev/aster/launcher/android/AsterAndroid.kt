/*
 * Draws the whole app from one ViewModel state flow: every new AsterState redraws the status line,
 * the progress bar, the current page and the dialogs together. The chosen page decides which page
 * composable gets that same state and ViewModel, and each page change also runs viewModel.refresh.
 * Two dialogs sit over the layout and appear only while their state fields are non-null. Their
 * buttons call the ViewModel to clear those fields, which is the only way shown here for them to
 * close.
 */
package dev.aster.launcher.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.aster.launcher.android.ui.AsterTheme
import dev.aster.launcher.android.ui.ContentPage
import dev.aster.launcher.android.ui.HomePage
import dev.aster.launcher.android.ui.InstancesPage
import dev.aster.launcher.android.ui.MigratePage
import dev.aster.launcher.android.ui.SettingsPage
import dev.aster.launcher.android.ui.Page

/** The main screen: a sidebar of pages, the current message and the page beside it. */
@Composable
fun AsterAndroid(viewModel: AsterViewModel = viewModel()) {
    // Reading through the delegate subscribes this composable, so any emission of state recomposes
    // everything below.
    val state by viewModel.state.collectAsState()
    // rememberSaveable keeps the chosen page across rotation and activity recreation.
    var page by rememberSaveable { mutableStateOf(Page.HOME) }
    // Files can change outside the app (cache, content), so each page opens on fresh state.
    LaunchedEffect(page) { viewModel.refresh() }
    AsterTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // safeDrawingPadding keeps both the sidebar and the content clear of system bars and
            // cutouts.
            Row(Modifier.safeDrawingPadding()) {
                // The sidebar is a fixed 112 dp wide, and the content column takes the rest
                // through weight(1f).
                Column(Modifier.width(112.dp).fillMaxHeight().padding(8.dp)) {
                    // There is one item per Page entry, in declaration order. Tapping one sets
                    // page, which also restarts the LaunchedEffect above.
                    Page.entries.forEach { entry ->
                        NavigationDrawerItem(
                            label = { Text(entry.title) },
                            selected = entry == page,
                            onClick = { page = entry },
                        )
                    }
                }
                Column(Modifier.weight(1f).padding(16.dp)) {
                    // The status line sits above every page, so whatever message the ViewModel
                    // last set shows whichever page started the action.
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    // An indeterminate bar shows only while busy is true.
                    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
                    // The when is exhaustive over Page, so a new Page entry fails compilation
                    // until it gets a branch here.
                    when (page) {
                        Page.HOME -> HomePage(state, viewModel)
                        Page.INSTANCES -> InstancesPage(state, viewModel)
                        Page.CONTENT -> ContentPage(state, viewModel)
                        Page.MIGRATE -> MigratePage(state, viewModel)
                        Page.SETTINGS -> SettingsPage(state, viewModel)
                    }
                }
            }
        }
        // Tapping the button and tapping outside the dialog both go through dismissReleaseNotes,
        // so the dialog closes only when that call clears releaseNotes.
        state.releaseNotes?.let { notes ->
            AlertDialog(
                onDismissRequest = viewModel::dismissReleaseNotes,
                confirmButton = { TextButton(onClick = viewModel::dismissReleaseNotes) { Text("知道了") } },
                title = { Text("更新公告") },
                text = { Text(notes, Modifier.verticalScroll(rememberScrollState())) },
            )
        }
        // This is composed independently of the notes dialog, so both are on screen if
        // releaseNotes and update are set at once.
        state.update?.let { update ->
            val uriHandler = LocalUriHandler.current
            // Download hands update.url to the platform URI handler without dismissing, so the
            // dialog stays until 稍后 or an outside tap clears update.
            AlertDialog(
                onDismissRequest = viewModel::dismissUpdate,
                confirmButton = { TextButton(onClick = { uriHandler.openUri(update.url) }) { Text("下载更新") } },
                dismissButton = { TextButton(onClick = viewModel::dismissUpdate) { Text("稍后") } },
                title = { Text("发现新版本 ${update.version}") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Text(update.notes)
                        // The size uses the same formatBytes that the pages use for file and cache
                        // sizes.
                        Text("大小：${viewModel.formatBytes(update.size)}", style = MaterialTheme.typography.labelMedium)
                    }
                },
            )
        }
    }
}
