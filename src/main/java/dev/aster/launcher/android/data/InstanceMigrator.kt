/*
 * Copies content files of the chosen types from one instance's folders into another's. When mods
 * come with an explicit selection, metadata for every source mod is read so ModDependencyResolver
 * can extend the selection, and the added names are counted as dependencies. Each file is copied
 * to a temporary file, checked for full length and then renamed. Missing sources and existing
 * targets are skipped, never overwritten.
 */
package dev.aster.launcher.android.data

import dev.aster.launcher.android.model.ContentType
import java.io.File

class InstanceMigrator(private val repository: InstanceRepository) {
    fun copy(
        sourceId: String,
        targetId: String,
        types: Set<ContentType>,
        selectedMods: Set<String>? = null,
    ): MigrationResult {
        require(sourceId != targetId) { "源实例和目标实例不能相同" }
        require(types.isNotEmpty()) { "请至少选择一种内容" }
        var copied = 0
        var skipped = 0
        var dependencies = 0
        for (type in types) {
            val sourceFolder = File(repository.directory(sourceId), type.folder)
            val targetFolder = File(repository.directory(targetId), type.folder).apply { mkdirs() }
            // A null selectedMods takes the else branch, so every mod file is copied like any
            // other type.
            val selectedNames = if (type == ContentType.MOD && selectedMods != null) {
                val available = repository.content(sourceId, type).map { ModMetadataReader.read(File(sourceFolder, it.name)) }
                ModDependencyResolver.withDependencies(selectedMods, available).also {
                    // Counts only names beyond the user's selection; for example, selecting {a}
                    // and getting {a, b} back adds 1.
                    dependencies += (it - selectedMods).size
                }
            } else {
                repository.content(sourceId, type).map { it.name }.toSet()
            }
            for (name in selectedNames) {
                val source = File(sourceFolder, name)
                val target = File(targetFolder, name)
                // Rejects names that resolve outside either folder, such as ones with separators
                // or "..".
                require(source.canonicalPath.startsWith(sourceFolder.canonicalPath + File.separator)) { "源文件路径无效" }
                require(target.canonicalPath.startsWith(targetFolder.canonicalPath + File.separator)) { "目标文件路径无效" }
                if (!source.isFile || target.exists()) { skipped++; continue }
                val temporary = File(targetFolder, ".$name.copying")
                try {
                    source.inputStream().use { input ->
                        temporary.outputStream().use { output -> input.copyTo(output, 128 * 1024) }
                    }
                    check(temporary.length() == source.length()) { "复制 $name 不完整" }
                    check(temporary.renameTo(target)) { "无法保存 $name" }
                    copied++
                } finally {
                    if (temporary.exists()) temporary.delete()
                }
            }
        }
        return MigrationResult(copied, skipped, dependencies)
    }
}
