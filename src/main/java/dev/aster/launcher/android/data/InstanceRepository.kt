/*
 * Stores launcher instances as folders under the app's private files directory, each folder
 * holding an instance.json and a subfolder for each content type. save encodes an Instance to JSON
 * and writes it by renaming a temp file, while list decodes every folder's JSON and quietly drops
 * any that fail to parse. Each path built from an instance id first passes safeId, which limits
 * ids to 36 lowercase hex or hyphen characters, and directory also checks that the resolved path
 * stays under the root. content, deleteContent and stats read the subfolders named by ContentType.
 */
package dev.aster.launcher.android.data

import android.content.Context
import dev.aster.launcher.android.model.ContentFile
import dev.aster.launcher.android.model.ContentType
import dev.aster.launcher.android.model.Instance
import dev.aster.launcher.android.model.InstanceStats
import dev.aster.launcher.android.model.Loader
import org.json.JSONObject
import java.io.File

class InstanceRepository(private val context: Context) {
    private val root = File(context.filesDir, "library/instances")

    fun list(): List<Instance> {
        root.mkdirs()
        // Folders whose instance.json is missing or unreadable are skipped, and the result puts
        // favorites first, then the newest createdAt.
        return (root.listFiles() ?: emptyArray())
            .mapNotNull { runCatching { decode(File(it, "instance.json").readText()) }.getOrNull() }
            .sortedWith(compareByDescending<Instance> { it.favorite }.thenByDescending { it.createdAt })
    }

    fun save(instance: Instance) {
        val directory = directory(instance.id)
        directory.mkdirs()
        listOf("game", "mods", "resourcepacks", "shaderpacks", "saves", "screenshots").forEach {
            File(directory, it).mkdirs()
        }
        writeAtomically(File(directory, "instance.json"), encode(instance).toString(2))
    }

    fun remove(id: String) = File(root, safeId(id)).deleteRecursively()

    fun setFavorite(id: String, favorite: Boolean) {
        // first throws NoSuchElementException when no stored instance has this id, and the whole
        // library is decoded just to find one.
        list().first { it.id == id }.let { save(it.copy(favorite = favorite)) }
    }

    fun content(id: String, type: ContentType): List<ContentFile> {
        val folder = File(directory(id), type.folder).apply { mkdirs() }
        return (folder.listFiles() ?: emptyArray()).filter {
            it.isFile && !it.name.startsWith('.') && it.extension.lowercase() in type.extensions
        }.map { ContentFile(it.name, it.length(), it.lastModified()) }
            .sortedBy { it.name.lowercase() }
    }

    fun deleteContent(id: String, type: ContentType, name: String): Boolean {
        // Only a bare file name passes, so names such as sub/x.jar or .hidden fail before any path
        // is built.
        require(name == File(name).name && !name.startsWith('.')) { "文件名无效" }
        val folder = File(directory(id), type.folder)
        val target = File(folder, name)
        // Refuse anything that resolves outside the content folder
        require(target.canonicalPath.startsWith(folder.canonicalPath + File.separator)) { "文件路径无效" }
        // A file that is already gone counts as a successful delete.
        return !target.exists() || target.delete()
    }

    fun stats(id: String): InstanceStats {
        val mods = content(id, ContentType.MOD)
        val resources = content(id, ContentType.RESOURCE_PACK)
        val shaders = content(id, ContentType.SHADER_PACK)
        // The size total adds up the byte lengths of the files of all three types.
        return InstanceStats(mods.size, resources.size, shaders.size, (mods + resources + shaders).sumOf { it.size })
    }

    // Resolves the instance folder and makes sure it stays inside the library root
    fun directory(id: String) = File(root, safeId(id)).also {
        require(it.canonicalPath.startsWith(root.canonicalPath + File.separator)) { "实例路径无效" }
    }

    private fun safeId(id: String): String {
        // Any 36 characters of lowercase hex and hyphens pass, such as a lowercase UUID, while
        // uppercase letters fail.
        require(Regex("[a-f0-9-]{36}").matches(id)) { "实例 ID 无效" }
        return id
    }

    // Writes to a temporary file first, then renames it over the target
    private fun writeAtomically(target: File, text: String) {
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.writeText(text)
        check(temporary.renameTo(target)) { "保存实例失败" }
    }

    private fun encode(value: Instance) = JSONObject()
        .put("schemaVersion", 1)
        .put("id", value.id)
        .put("name", value.name)
        .put("gameVersion", value.gameVersion)
        .put("loader", value.loader.name.lowercase())
        .put("loaderVersion", value.loaderVersion)
        .put("favorite", value.favorite)
        .put("installed", value.installed)
        .put("createdAt", value.createdAt)

    private fun decode(value: String): Instance {
        val json = JSONObject(value)
        // A missing schemaVersion reads as 0, so it is rejected like any other value except 1.
        require(json.optInt("schemaVersion") == 1) { "实例格式不受支持" }
        return Instance(
            id = json.getString("id"),
            name = json.getString("name").trim().take(80),
            gameVersion = json.getString("gameVersion").trim().take(40),
            loader = Loader.valueOf(json.optString("loader", "vanilla").uppercase()),
            loaderVersion = json.optString("loaderVersion").trim().take(80),
            favorite = json.optBoolean("favorite"),
            installed = json.optBoolean("installed"),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
        )
    }
}
