package dev.aster.launcher.android.data

import dev.aster.launcher.android.model.Instance

/**
 * Result of an import: created instance plus extracted and referenced-download counts.
 */
data class ModpackImportResult(
    val instance: Instance,
    val extracted: Int,
    val referencedDownloads: Int,
)
