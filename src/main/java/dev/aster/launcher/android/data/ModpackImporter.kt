/*
 * Imports a modpack archive picked through a content URI as a new game instance. import copies the
 * document to a cache file and opens it as a zip. It reads metadata from a modrinth.index.json or
 * manifest.json entry, or from the file name if neither exists, then saves an Instance. Next it
 * extracts permitted entries and fetches hash-checked downloads into that instance's directory.
 * Each file is written to a dot-prefixed sibling and renamed into place, and the companion limits
 * cap the archive, each file and the running total. A failure after the save removes the instance
 * again, and the cached archive is deleted on every path.
 */
package dev.aster.launcher.android.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import dev.aster.launcher.android.model.Instance
import dev.aster.launcher.android.model.Loader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONObject

class ModpackImporter(
    private val resolver: ContentResolver,
    private val repository: InstanceRepository,
    private val cacheDirectory: File
) {
    /**
     * Returns the saved instance, the number of files written and the number of listed files left
     * unfetched; unmet preconditions throw IllegalArgumentException.
     */
    fun import(uri: Uri): ModpackImportResult {
        val name = displayName(uri)
        // Only the display name is checked here, ignoring case; a non-zip body is first rejected
        // when ZipFile opens it.
        require(name.endsWith(".zip", true) || name.endsWith(".mrpack", true)) {
            "请选择 .zip 或 .mrpack 整合包"
        }
        // The nanoTime suffix gives each import its own cache file, which the outer finally
        // deletes.
        val temporary = File(cacheDirectory, "modpack-${System.nanoTime()}.zip")
        try {
            resolver.openInputStream(uri)?.use { input ->
                temporary.outputStream().use { input.copyTo(it, 256 * 1024) }
            } ?: throw IllegalArgumentException("无法读取整合包")
            // An empty copy fails the range as well as one over 2 GiB.
            require(temporary.length() in 1..MAX_IMPORT_BYTES) { "整合包大小无效" }

            ZipFile(temporary).use { zip ->
                require(zip.size() in 1..MAX_IMPORT_ENTRIES) { "整合包文件数量无效" }
                val metadata = readMetadata(zip, name)
                val instance = Instance(
                    name = metadata.name.take(80),
                    gameVersion = metadata.gameVersion,
                    loader = metadata.loader,
                    loaderVersion = metadata.loaderVersion
                )
                // The instance is saved first so repository.directory can resolve its id; the
                // catch below undoes the save if anything later throws.
                repository.save(instance)
                try {
                    val directory = repository.directory(instance.id)
                    var installed = 0
                    var totalBytes = 0L
                    for (entry in zip.entries()) {
                        if (entry.isDirectory) continue
                        // Entries outside the allowed folders are skipped without error; for
                        // example, the modrinth.index.json entry itself is never copied.
                        val relative = allowedRelativePath(entry.name) ?: continue
                        require(entry.size <= MAX_ENTRY_BYTES) { "${entry.name} 过大" }
                        // A size of -1 means unknown and counts as zero toward the running total.
                        totalBytes += entry.size.coerceAtLeast(0)
                        require(totalBytes <= MAX_UNPACKED_BYTES) { "整合包解压后过大" }
                        val destination = File(directory, relative)
                        // The separator is appended so a sibling such as instance-12 cannot pass
                        // as a prefix of instance-1.
                        require(destination.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                            "整合包包含不安全路径"
                        }
                        destination.parentFile?.mkdirs()
                        val temporaryDestination = File(destination.parentFile, ".${destination.name}.importing")
                        try {
                            zip.getInputStream(entry).use { input ->
                                temporaryDestination.outputStream().use { input.copyTo(it, 128 * 1024) }
                            }
                            // File.renameTo may fail if the target exists, so the old file is
                            // removed first.
                            if (destination.exists()) destination.delete()
                            check(temporaryDestination.renameTo(destination)) { "无法写入 ${destination.name}" }
                            installed += 1
                        } finally {
                            // After a successful rename this deletes nothing; after a failure it
                            // clears the partial copy.
                            temporaryDestination.delete()
                        }
                    }
                    // Downloads run after extraction, so an extracted file at the same path whose
                    // hash already matches is kept.
                    for (download in metadata.downloads) {
                        val relative = allowedRelativePath(download.path)
                            ?: throw IllegalArgumentException("整合包下载路径无效：${download.path}")
                        val destination = File(directory, relative)
                        require(destination.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                            "下载路径无效"
                        }
                        destination.parentFile?.mkdirs()
                        if (!destination.exists() || !verify(destination, download)) {
                            totalBytes += download(download, destination)
                            require(totalBytes <= MAX_UNPACKED_BYTES) { "整合包安装后过大" }
                            installed += 1
                        } else {
                            // Reused files still count toward the unpacked total but not toward
                            // installed.
                            totalBytes += destination.length()
                        }
                    }
                    return ModpackImportResult(instance, installed, metadata.unresolvedDownloads)
                } catch (throwable: Throwable) {
                    // Catching Throwable means errors also trigger cleanup, and the original is
                    // rethrown unchanged.
                    repository.remove(instance.id)
                    throw throwable
                }
            }
        } finally {
            temporary.delete()
        }
    }

    /**
     * The Modrinth index wins over manifest.json; with neither, defaults built from the file name
     * are used.
     */
    private fun readMetadata(zip: ZipFile, fallbackFileName: String): Metadata {
        zip.getEntry("modrinth.index.json")?.let { entry ->
            val json = JSONObject(zip.getInputStream(entry).bufferedReader().use { it.readText() })
            val dependencies = json.optJSONObject("dependencies") ?: JSONObject()
            // The first matching key wins, so a pack listing both fabric-loader and forge is
            // treated as Fabric.
            val loader = when {
                dependencies.has("fabric-loader") -> Loader.FABRIC
                dependencies.has("neoforge") -> Loader.NEOFORGE
                dependencies.has("forge") -> Loader.FORGE
                else -> Loader.VANILLA
            }
            val loaderVersionName = when (loader) {
                Loader.FABRIC -> "fabric-loader"
                Loader.NEOFORGE -> "neoforge"
                Loader.FORGE -> "forge"
                Loader.VANILLA -> ""
            }
            val downloads = buildList {
                json.optJSONArray("files")?.let { files ->
                    for (index in 0 until files.length()) {
                        val file = files.optJSONObject(index) ?: continue
                        // Only the first download URL is used.
                        val url = file.optJSONArray("downloads")?.optString(0).orEmpty()
                        val hashes = file.optJSONObject("hashes") ?: JSONObject()
                        // SHA-512 is preferred; a file with neither hash gets an empty hash and is
                        // dropped at the check below.
                        val algorithm = if (hashes.has("sha512")) "SHA-512" else "SHA-1"
                        val hash = hashes.optString(if (algorithm == "SHA-512") "sha512" else "sha1")
                        if (url.isNotBlank() && hash.isNotBlank()) {
                            add(Download(file.optString("path"), url, algorithm, hash))
                        }
                    }
                }
            }
            // Files dropped for lacking a URL or hash are not counted in unresolvedDownloads.
            return Metadata(
                name = json.optString("name", fallbackFileName.substringBeforeLast('.')),
                gameVersion = dependencies.optString("minecraft", "1.21.1"),
                loader = loader,
                loaderVersion = if (loaderVersionName.isEmpty()) "" else dependencies.optString(loaderVersionName),
                downloads = downloads,
                unresolvedDownloads = 0
            )
        }
        zip.getEntry("manifest.json")?.let { entry ->
            val json = JSONObject(zip.getInputStream(entry).bufferedReader().use { it.readText() })
            val minecraft = json.optJSONObject("minecraft") ?: JSONObject()
            val loaders = minecraft.optJSONArray("modLoaders")
            // Only the first modLoaders entry is read.
            val loaderId = loaders?.optJSONObject(0)?.optString("id").orEmpty()
            return Metadata(
                name = json.optString("name", fallbackFileName.substringBeforeLast('.')),
                gameVersion = minecraft.optString("version", "1.21.1"),
                loader = when {
                    loaderId.startsWith("fabric") -> Loader.FABRIC
                    loaderId.startsWith("neoforge") -> Loader.NEOFORGE
                    loaderId.startsWith("forge") -> Loader.FORGE
                    else -> Loader.VANILLA
                },
                loaderVersion = loaderId.substringAfter('-', ""),
                downloads = emptyList(),
                unresolvedDownloads = json.optJSONArray("files")?.length() ?: 0
            )
        }
        // For example, pack.mrpack without an index becomes a vanilla instance named pack.
        return Metadata(fallbackFileName.substringBeforeLast('.'), "1.21.1", Loader.VANILLA, "", emptyList(), 0)
    }

    /**
     * Returns the number of bytes written, which import adds to its unpacked total.
     */
    private fun download(download: Download, destination: File): Long {
        val url = URL(download.url)
        require(url.protocol == "https") { "整合包包含非 HTTPS 下载" }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 45_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "AsterLauncher-Android/0.2")
        }
        val temporary = File(destination.parentFile, ".${destination.name}.downloading")
        try {
            require(connection.responseCode in 200..299) {
                "下载 ${destination.name} 失败：HTTP ${connection.responseCode}"
            }
            // This is checked after the response so it sees the URL the redirects ended at.
            require(connection.url.protocol == "https") { "下载被重定向到非 HTTPS 地址" }
            val declaredLength = connection.contentLengthLong
            // -1 means the server sent no length; the read loop enforces the cap in that case.
            require(declaredLength == -1L || declaredLength <= MAX_ENTRY_BYTES) { "下载文件过大" }
            val digest = MessageDigest.getInstance(download.algorithm)
            var copied = 0L
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val size = input.read(buffer)
                        if (size < 0) break
                        copied += size
                        require(copied <= MAX_ENTRY_BYTES) { "下载文件过大" }
                        // The hash is updated while streaming, so the file is read only once.
                        digest.update(buffer, 0, size)
                        output.write(buffer, 0, size)
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, and the comparison ignores case.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            require(actual.equals(download.hash, ignoreCase = true)) { "${destination.name} 校验失败" }
            if (destination.exists()) destination.delete()
            check(temporary.renameTo(destination)) { "无法保存 ${destination.name}" }
            return copied
        } finally {
            connection.disconnect()
            temporary.delete()
        }
    }

    /**
     * Re-hashes an existing file to decide whether it can be reused; read errors propagate to
     * import.
     */
    private fun verify(file: File, download: Download): Boolean {
        val digest = MessageDigest.getInstance(download.algorithm)
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                digest.update(buffer, 0, size)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(download.hash, ignoreCase = true)
    }

    // Accepts only relative paths below a known set of top-level game folders.
    private fun allowedRelativePath(raw: String): String? {
        // Each prefix is stripped at most once, so overrides/mods/a.jar becomes mods/a.jar, while
        // overrides/../x becomes ../x and is rejected below.
        val normalized = raw.replace('\\', '/')
            .removePrefix("overrides/")
            .removePrefix("client-overrides/")
            .trimStart('/')
        // The leading-dot test also rejects ./mods and hidden names at the root.
        if (normalized.isEmpty() || normalized.contains("../") || normalized.startsWith('.')) return null
        val root = normalized.substringBefore('/')
        val allowed = setOf("mods", "resourcepacks", "shaderpacks", "config", "saves", "screenshots", "options.txt")
        return normalized.takeIf { root in allowed }
    }

    private fun displayName(uri: Uri): String {
        // The first row's name is capped at 240 characters.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { return it.take(240) }
        }
        // This runs when the provider returns no display-name row or a null name, and the
        // "modpack.zip" default still passes the extension check.
        return uri.lastPathSegment?.substringAfterLast('/')?.take(240) ?: "modpack.zip"
    }

    /**
     * algorithm holds a MessageDigest name, and hash holds the expected hex digest.
     */
    private data class Download(val path: String, val url: String, val algorithm: String, val hash: String)

    private data class Metadata(
        val name: String,
        val gameVersion: String,
        val loader: Loader,
        val loaderVersion: String,
        val downloads: List<Download> = emptyList(),
        val unresolvedDownloads: Int = 0
    )

    private companion object {
        /**
         * Limits are 2 GiB for the archive, 4 GiB unpacked, 512 MiB per file and 12,000 entries.
         */
        const val MAX_IMPORT_BYTES = 2L * 1024 * 1024 * 1024
        const val MAX_UNPACKED_BYTES = 4L * 1024 * 1024 * 1024
        const val MAX_ENTRY_BYTES = 512L * 1024 * 1024
        const val MAX_IMPORT_ENTRIES = 12_000
    }
}
