/*
 * Holds the five page composables that the main screen switches between. Each page reads an
 * AsterState snapshot and sends user actions to AsterViewModel, whose new state comes back down
 * through the parent. Editing-only state, such as the new-instance fields, the migration choices
 * and the pending delete, lives here in remember or rememberSaveable. Most pages act on the
 * instance whose id equals selectedId and show a prompt instead when none matches. File pickers
 * are registered through the activity result API and pass the picked URIs straight to the
 * ViewModel's import calls.
 */
package dev.aster.launcher.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.aster.launcher.android.AsterState
import dev.aster.launcher.android.AsterViewModel
import dev.aster.launcher.android.model.ContentType
import dev.aster.launcher.android.model.Instance
import dev.aster.launcher.android.model.Loader

/**
 * This shared 8 dp gap is used by every column and row on these pages.
 */
private val spacing = Arrangement.spacedBy(8.dp)

/**
 * This gives null both when nothing is selected and when selectedId matches no instance in the
 * list.
 */
private fun AsterState.selectedInstance() = instances.firstOrNull { it.id == selectedId }

@Composable
private fun Stats(state: AsterState, viewModel: AsterViewModel) = with(state.stats) {
    Text("Mod $mods · 资源包 $resourcePacks · 光影 $shaderPacks · 共 ${viewModel.formatBytes(totalBytes)}")
}

@Composable
internal fun HomePage(state: AsterState, viewModel: AsterViewModel) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = spacing) {
        val instance = state.selectedInstance()
        if (instance == null) {
            Text("还没有实例，请先在实例页创建")
        } else {
            Text(instance.name, style = MaterialTheme.typography.headlineSmall)
            Text("${instance.gameVersion} · ${instance.loader.label}")
            Stats(state, viewModel)
        }
        // Both buttons stay enabled even without an instance, so that case reaches the ViewModel,
        // which reports a message starting with 操作失败.
        Row(horizontalArrangement = spacing) {
            OutlinedButton(onClick = { viewModel.prepareSelected() }) { Text("准备运行环境") }
            Button(onClick = { viewModel.launchSelected() }) { Text("启动游戏") }
        }
    }
}

@Composable
internal fun InstancesPage(state: AsterState, viewModel: AsterViewModel) {
    // The form fields survive recreation through rememberSaveable, and the version field starts at
    // 1.21.1.
    var name by rememberSaveable { mutableStateOf("") }
    var version by rememberSaveable { mutableStateOf("1.21.1") }
    var loader by rememberSaveable { mutableStateOf(Loader.VANILLA) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // This is plain remember, so an open delete confirmation is dropped when the activity is
    // recreated.
    val pendingDelete = remember { mutableStateOf<Instance?>(null) }
    // OpenDocument gives null when the user cancels, and the let skips that case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::importModpack)
    }
    // This is rebuilt on every recomposition from the current list and selection. Its lambdas map
    // card actions to select and toggleFavorite by id.
    val item = InstancesPageItem(
        state.instances,
        { viewModel.select(it.id) },
        state.selectedId.orEmpty(),
        { viewModel.toggleFavorite(it.id) },
        pendingDelete,
    )
    // The form is the first item, so it scrolls together with the card list.
    LazyColumn(verticalArrangement = spacing) {
        item {
            Column(verticalArrangement = spacing) {
                OutlinedTextField(name, { name = it }, label = { Text("实例名称") }, singleLine = true)
                OutlinedTextField(version, { version = it }, label = { Text("游戏版本") }, singleLine = true)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = spacing) {
                    Loader.entries.forEach {
                        FilterChip(selected = loader == it, onClick = { loader = it }, label = { Text(it.label) })
                    }
                }
                // create throws on bad input by design; its message shows by the form.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(horizontalArrangement = spacing) {
                    // On success only the name is cleared and error is reset, so the version and
                    // loader stay for the next instance. Exceptions other than
                    // IllegalArgumentException are not caught here.
                    Button(onClick = {
                        error = try {
                            viewModel.create(name, version, loader)
                            name = ""
                            null
                        } catch (exception: IllegalArgumentException) {
                            exception.message
                        }
                    }) { Text("创建实例") }
                    OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }) { Text("导入整合包") }
                }
            }
        }
        // Items are keyed by instance id, so item state follows an instance when the list order
        // changes. LazyColumn throws on duplicate keys.
        items(state.instances.size, key = { state.instances[it].id }) { item(this, it) }
    }
    // Confirming selects the instance before deleteSelected, because that call acts on the
    // selection. The dialog is cleared before either call.
    pendingDelete.value?.let { instance ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    viewModel.select(instance.id)
                    viewModel.deleteSelected()
                }) { Text("确认删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
            title = { Text("删除实例") },
            text = { Text("${instance.name} 及其全部内容将被删除。") },
        )
    }
}

@Composable
internal fun ContentPage(state: AsterState, viewModel: AsterViewModel) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = spacing) {
        val instance = state.selectedInstance()
        if (instance == null) {
            Text("尚未选择实例")
        } else {
            Text(instance.name, style = MaterialTheme.typography.titleLarge)
            Stats(state, viewModel)
            // A picker is registered per content type inside the loop, so each callback knows
            // which type its files were picked for. The fixed ContentType order keeps these
            // registrations in the same composition positions.
            ContentType.entries.forEach { type ->
                val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
                    if (uris.isNotEmpty()) viewModel.importContent(type, uris)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = spacing) {
                    Text(type.label, style = MaterialTheme.typography.titleMedium)
                    OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }) { Text("导入${type.label}") }
                }
                // A type missing from the content map shows as an empty list.
                state.content[type].orEmpty().forEach { file ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = spacing) {
                        Text(file.name, Modifier.weight(1f))
                        Text(viewModel.formatBytes(file.size))
                        // Deletion runs at once, by type and file name, with no confirmation.
                        TextButton(onClick = { viewModel.deleteContent(type, file.name) }) { Text("删除") }
                    }
                }
            }
        }
    }
}

@Composable
internal fun MigratePage(state: AsterState, viewModel: AsterViewModel) {
    // targetId survives recreation, but types and unchosenMods use plain remember and do not.
    var targetId by rememberSaveable { mutableStateOf<String?>(null) }
    var types by remember { mutableStateOf(emptySet<ContentType>()) }
    // Mods are tracked as unchosen rather than chosen, so every listed mod starts ticked and mods
    // that appear later are included by default.
    var unchosenMods by remember { mutableStateOf(emptySet<String>()) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = spacing) {
        val source = state.selectedInstance()
        if (source == null) {
            Text("尚未选择实例")
        } else {
            // The target must exist and differ from the source. A saved targetId that has since
            // become the selected instance resolves to null and disables the button.
            val target = state.instances.firstOrNull { it.id == targetId && it.id != source.id }
            Text("源实例：${source.name}", style = MaterialTheme.typography.titleMedium)
            Text("目标实例")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = spacing) {
                state.instances.filter { it.id != source.id }.forEach {
                    FilterChip(selected = it == target, onClick = { targetId = it.id }, label = { Text(it.name) })
                }
            }
            Text("复制内容")
            Row(horizontalArrangement = spacing) {
                // Each tap builds a new set rather than mutating the old one, so the state write
                // is observed and the chips recompose.
                ContentType.entries.forEach { type ->
                    FilterChip(
                        selected = type in types,
                        onClick = { types = if (type in types) types - type else types + type },
                        label = { Text(type.label) },
                    )
                }
            }
            // The mod list is computed even when MOD is not chosen, and the chosen set derived
            // from it is passed to migrate either way.
            val mods = state.content[ContentType.MOD].orEmpty().map { it.name }
            if (ContentType.MOD in types) {
                mods.forEach { mod ->
                    val chosen = mod !in unchosenMods
                    // The whole row is toggleable and the Checkbox has no handler of its own, so a
                    // tap anywhere on the row flips the mod once.
                    Row(
                        Modifier.toggleable(chosen) { unchosenMods = if (it) unchosenMods - mod else unchosenMods + mod },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(chosen, onCheckedChange = null)
                        Text(mod)
                    }
                }
            }
            // target!! is reached only when the button is enabled, that is, when target is
            // non-null. For example, with api.jar, feature.jar and other.jar, unticking api.jar
            // and other.jar sends {feature.jar}, and MigrateTest expects api.jar to be copied as
            // its requirement.
            Button(enabled = target != null, onClick = {
                viewModel.migrate(source.id, target!!.id, types, mods.toSet() - unchosenMods)
            }) { Text("开始迁移") }
        }
    }
}

@Composable
internal fun SettingsPage(state: AsterState, viewModel: AsterViewModel) {
    Column(verticalArrangement = spacing) {
        // 1536 bytes of cache reads as 1.5 KB here.
        Text("缓存大小：${viewModel.formatBytes(state.cacheBytes)}")
        Button(onClick = { viewModel.clearCache() }) { Text("清理缓存") }
    }
}
