/*
 * Describes one mod file by the ids it provides and requires.
 */
package dev.aster.launcher.android.data

data class ModDescriptor(
    val fileName: String,
    val ids: Set<String>,
    val requiredIds: Set<String>,
)
