/*
 * Lists the loader choices, each with a display label; Instance defaults to VANILLA.
 */
package dev.aster.launcher.android.model

enum class Loader(val label: String) {
    VANILLA("原版"),
    FABRIC("Fabric"),
    FORGE("Forge"),
    NEOFORGE("NeoForge"),
}
