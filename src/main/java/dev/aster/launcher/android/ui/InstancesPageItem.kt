/*
 * Renders the instance at a list index as a tappable card; a tap reports it through select, and
 * InstanceCardContent draws the body with the favorite callback and shared pendingDelete state.
 */
package dev.aster.launcher.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.aster.launcher.android.model.Instance

internal class InstancesPageItem(
    private val items: List<Instance>,
    private val select: (Instance) -> Unit,
    private val selected: String,
    private val favorite: (Instance) -> Unit,
    private val pendingDelete: MutableState<Instance?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or List.get throws IndexOutOfBoundsException.
        val instance = items[index]
        Card(
            onClick = { select(instance) },
            colors = CardDefaults.cardColors(
                containerColor = if (selected == instance.id) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ),
            content = {
                InstanceCardContent(favorite, instance, selected, pendingDelete)
            },
        )
    }
}
