/*
 * Holds per-kind content counts plus a total size, each defaulting to zero.
 */
package dev.aster.launcher.android.model

data class InstanceStats(
    val mods: Int = 0,
    val resourcePacks: Int = 0,
    val shaderPacks: Int = 0,
    val totalBytes: Long = 0,
)
