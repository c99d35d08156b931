/*
 * Details of a newer release, built only by UpdateChecker.check after validation.
 */
package dev.aster.launcher.android.update

data class AvailableUpdate(
    val version: String,
    val notes: String,
    val url: String,
    val sha256: String,
    val size: Long
)
