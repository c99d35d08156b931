/*
 * Lays out the body of one instance card and holds no state of its own. Favourite calls the given
 * callback at once, while delete only writes the instance into the caller's MutableState, which
 * the owning page reads to decide what follows.
 */
package dev.aster.launcher.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.aster.launcher.android.model.Instance

/**
 * One instance card: name, game version and loader, a mark on the selected one, the favourite
 * toggle and a delete that only asks, through pendingDelete.
 */
@Composable
internal fun InstanceCardContent(
    favorite: (Instance) -> Unit,
    instance: Instance,
    selected: String,
    pendingDelete: MutableState<Instance?>,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(instance.name, style = MaterialTheme.typography.titleMedium)
            // Empty parts are dropped before joining. For example, 1.20.1, Fabric and an empty
            // loaderVersion give "1.20.1 · Fabric" with no trailing separator.
            Text(
                listOf(instance.gameVersion, instance.loader.label, instance.loaderVersion)
                    .filter { it.isNotEmpty() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // The mark compares ids, so only the card whose id equals selected shows it.
            if (selected == instance.id) {
                Text("当前实例", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The label follows the current favorite flag, and the callback alone decides what the
        // toggle does.
        TextButton(onClick = { favorite(instance) }) { Text(if (instance.favorite) "取消收藏" else "收藏") }
        TextButton(onClick = { pendingDelete.value = instance }) { Text("删除") }
    }
}
