/*
 * Bundles the launcher's screen data into one value: the instance list and selected id, a status
 * message with a busy flag, any pending update with release notes, per-type content files, stats
 * and cache size.
 */
package dev.aster.launcher.android

import dev.aster.launcher.android.model.ContentFile
import dev.aster.launcher.android.model.ContentType
import dev.aster.launcher.android.model.Instance
import dev.aster.launcher.android.model.InstanceStats
import dev.aster.launcher.android.update.AvailableUpdate

/**
 * Every field has a default, so AsterState() is an empty starting state.
 */
data class AsterState(
    val instances: List<Instance> = emptyList(),
    val selectedId: String? = null,
    val message: String = "Android 版正在准备",
    val busy: Boolean = false,
    val update: AvailableUpdate? = null,
    val releaseNotes: String? = null,
    val content: Map<ContentType, List<ContentFile>> = emptyMap(),
    val stats: InstanceStats = InstanceStats(),
    val cacheBytes: Long = 0,
)
