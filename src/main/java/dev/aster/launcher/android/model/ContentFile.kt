/*
 * Holds one file's name, size and modification time as plain immutable values.
 */
package dev.aster.launcher.android.model

data class ContentFile(
    val name: String,
    val size: Long,
    val modifiedAt: Long,
)
