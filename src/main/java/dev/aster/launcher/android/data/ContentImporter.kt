/*
 * Copies files the user picked through a ContentResolver into one content-type folder of an
 * instance. For each URI, the display name must have an allowed extension, be a bare name and
 * resolve inside the folder. The bytes then go to a dot-prefixed temporary file, which is renamed
 * into place only after a size check. Existing names count as skipped and are never overwritten. A
 * failed check throws and ends the batch, but files imported before it stay.
 */
package dev.aster.launcher.android.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import dev.aster.launcher.android.model.ContentType
import java.io.File
import java.io.FileOutputStream

class ContentImporter(private val resolver: ContentResolver, private val repository: InstanceRepository) {
    data class Result(val imported: Int, val skipped: Int)

    fun importFiles(instanceId: String, type: ContentType, uris: List<Uri>): Result {
        require(uris.size in 1..60) { "每次请选择 1–60 个文件" }
        val destination = File(repository.directory(instanceId), type.folder).apply { mkdirs() }
        var imported = 0
        var skipped = 0
        /**
         * distinct() drops repeated URIs, so one picked file is not imported or counted twice.
         */
        for (uri in uris.distinct()) {
            val name = displayName(uri)
            val extension = name.substringAfterLast('.', "").lowercase()
            require(extension in type.extensions) { "$name 不是有效的${type.label}文件" }
            require(name == File(name).name && !name.startsWith('.') && '\u0000' !in name) { "文件名无效" }
            val target = File(destination, name)
            require(target.canonicalPath.startsWith(destination.canonicalPath + File.separator)) { "文件路径无效" }
            if (target.exists()) { skipped++; continue }
            val temporary = File(destination, ".$name.importing")
            try {
                val input = resolver.openInputStream(uri) ?: throw IllegalArgumentException("无法读取 $name")
                input.use { source -> FileOutputStream(temporary).use { output -> source.copyTo(output, 128 * 1024) } }
                // Accepts 1 byte up to 512 MiB; an empty or larger copy throws, and finally
                // removes the temporary file.
                require(temporary.length() in 1..512L * 1024 * 1024) { "$name 大小无效" }
                check(temporary.renameTo(target)) { "无法保存 $name" }
                imported++
            } finally {
                if (temporary.exists()) temporary.delete()
            }
        }
        return Result(imported, skipped)
    }

    private fun displayName(uri: Uri): String {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { return it.take(240) }
        }
        // Falls back to the last URI path segment, then to "unnamed", when the provider gives no
        // name; the name is capped at 240 characters either way.
        return uri.lastPathSegment?.substringAfterLast('/')?.take(240) ?: "unnamed"
    }
}
