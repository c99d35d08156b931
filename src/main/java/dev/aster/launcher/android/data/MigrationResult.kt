/*
 * Holds counts of copied, skipped and dependency-added items.
 */
package dev.aster.launcher.android.data

data class MigrationResult(val copied: Int, val skipped: Int, val dependenciesAdded: Int)
