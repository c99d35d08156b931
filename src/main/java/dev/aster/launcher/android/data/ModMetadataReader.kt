package dev.aster.launcher.android.data

import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

/** Reads mod ids and dependencies from the Fabric and Forge/NeoForge descriptors inside a mod jar. */
object ModMetadataReader {
    /**
     * Ids compared after normalization and dropped from every dependency set, so loader and game
     * entries never count as mod dependencies.
     */
    private val ignoredDependencies = setOf("minecraft", "java", "fabricloader", "fabric-loader", "forge", "neoforge", "quilt_loader")

    fun read(file: File): ModDescriptor {
        // Any failure here, such as an unreadable archive or malformed JSON, falls back to a
        // descriptor built from the file name.
        return runCatching {
            ZipFile(file).use { zip ->
                val fabric = zip.getEntry("fabric.mod.json")
                if (fabric != null) {
                    val json = JSONObject(zip.getInputStream(fabric).bufferedReader().readText())
                    // Only the keys of "depends" are used and version ranges are ignored, so
                    // {"Sodium": "*"} gives "sodium".
                    val deps = json.optJSONObject("depends")?.keys()?.asSequence()?.map(::normalizedId)?.toSet().orEmpty()
                    // A missing or blank id leaves the id set empty, with no file-name fallback on
                    // this path.
                    return ModDescriptor(file.name, setOf(normalizedId(json.optString("id"))).filter { it.isNotEmpty() }.toSet(), deps - ignoredDependencies)
                }
                // The NeoForge file is checked first, so it wins when a jar carries both.
                val forgeEntry = listOf("META-INF/neoforge.mods.toml", "META-INF/mods.toml").firstNotNullOfOrNull { zip.getEntry(it) }
                if (forgeEntry != null) {
                    return parseToml(file.name, zip.getInputStream(forgeEntry).bufferedReader().readText())
                }
                fallback(file)
            }
        }.getOrElse { fallback(file) }
    }

    /** Descriptor derived from the file name alone, used when no metadata can be read. */
    private fun fallback(file: File) = ModDescriptor(file.name, setOf(normalizedId(file.nameWithoutExtension)), emptySet())

    private fun parseToml(fileName: String, text: String): ModDescriptor {
        // Each [[mods]] block runs until the next [[ header or end of text, and its first modId
        // line is taken.
        val mods = Regex("(?s)\\[\\[mods]](.*?)(?=\\[\\[|\\z)").findAll(text).mapNotNull { match ->
            Regex("(?m)^\\s*modId\\s*=\\s*[\"']([^\"']+)").find(match.groupValues[1])?.groupValues?.get(1)?.let(::normalizedId)
        }.filter { it.isNotEmpty() }.toSet()
        // Blocks for every dependency table are merged, whichever mod id follows the dot.
        val deps = Regex("(?s)\\[\\[dependencies\\.[^]]+]](.*?)(?=\\[\\[|\\z)").findAll(text).mapNotNull { match ->
            val body = match.groupValues[1]
            // An uppercase TRUE or FALSE matches but fails strict parsing, becoming null, which
            // counts as required.
            val mandatory = Regex("(?m)^\\s*mandatory\\s*=\\s*(true|false)", RegexOption.IGNORE_CASE).find(body)?.groupValues?.get(1)?.toBooleanStrictOrNull()
            val type = Regex("(?m)^\\s*type\\s*=\\s*[\"']([^\"']+)", RegexOption.IGNORE_CASE).find(body)?.groupValues?.get(1)?.lowercase()
            if (mandatory == false || type in setOf("optional", "incompatible", "discouraged")) null
            else Regex("(?m)^\\s*modId\\s*=\\s*[\"']([^\"']+)").find(body)?.groupValues?.get(1)?.let(::normalizedId)
        }.filter { it.isNotEmpty() && it !in ignoredDependencies }.toSet()
        // With no ids, "foo.bar-1.2.jar" gives the id "foo.bar-1.2".
        return ModDescriptor(fileName, mods.ifEmpty { setOf(normalizedId(fileName.substringBeforeLast('.'))) }, deps)
    }

    /**
     * For example " My Mod-1 " becomes "mymod-1".
     */
    private fun normalizedId(id: String): String = id.lowercase().trim().replace(Regex("[^a-z0-9_.-]"), "")
}
