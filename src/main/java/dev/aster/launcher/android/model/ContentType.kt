/*
 * Maps each content kind to its folder name, display label and accepted file extensions; both pack
 * kinds accept zip, so extension alone cannot separate them.
 */
package dev.aster.launcher.android.model

enum class ContentType(val folder: String, val label: String, val extensions: Set<String>) {
    MOD("mods", "Mod", setOf("jar")),
    RESOURCE_PACK("resourcepacks", "资源包", setOf("zip")),
    SHADER_PACK("shaderpacks", "光影", setOf("zip")),
}
