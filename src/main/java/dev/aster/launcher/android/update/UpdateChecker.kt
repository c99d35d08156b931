/*
 * Fetches a JSON update manifest over HTTP, buffers at most about 64 KiB of it, and returns an
 * AvailableUpdate only when the androidArm64 entry names a version newer than the caller's. It
 * returns null when that entry is missing or not newer. A non-200 status, an oversized body, bad
 * JSON or any field that fails validation throws. compareVersions supplies the ordering.
 */
package dev.aster.launcher.android.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class UpdateChecker {
    @Throws(IOException::class, JSONException::class)
    fun check(currentVersion: String): AvailableUpdate? {
        val connection = URL("https://launcher.example/api/launcher-update.json").openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Accept", "application/json")
        try {
            // Non-200 statuses raise IllegalArgumentException, which is not one of the declared
            // @Throws types.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("更新服务器返回 ${connection.responseCode}")
            }
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                // The loop stops only once more than 64 KiB is buffered, so it can overshoot by up
                // to one 8 KiB read; for example, a 70 KiB body is read whole and then rejected by
                // the require below.
                while (output.size() <= 64 * 1024) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            require(body.size <= 64 * 1024) { "更新信息过大" }
            val root = JSONObject(String(body, Charsets.UTF_8))
            val release = root.optJSONObject("androidArm64") ?: return null
            val version = release.getString("version")
            // Equal or older versions give null; for example, 1.10.0 against 1.9 compares 10 with
            // 9 and goes on to validation.
            if (compareVersions(version, currentVersion) <= 0) return null
            val notes = release.getString("notes").trim()
            require(notes.isNotEmpty()) { "更新公告不能为空" }
            val url = release.getString("url")
            // The download address must exactly match the pattern built from the manifest's own
            // version string.
            require(
                url == "https://launcher.example/downloads/Aster-Launcher-$version-android-arm64.apk"
            ) { "更新地址无效" }
            val sha256 = release.getString("sha256")
            require(sha256.matches(Regex("[a-f0-9]{64}"))) { "更新校验值无效" }
            val size = release.getLong("size")
            // Notes are trimmed before the empty check and cut to 4,000 characters here.
            return AvailableUpdate(version, notes.take(4_000), url, sha256, size)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the first nonzero difference between numeric parts and pads the shorter list with
     * zeros, so 1.2 equals 1.2.0, and 1.2-beta also equals 1.2.
     */
    internal fun compareVersions(a: String, b: String): Int {
        // Numeric parts before any "-" suffix; non-numeric parts count as 0
        fun parts(value: String): List<Int> =
            value.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

        val left = parts(a)
        val right = parts(b)
        val count = maxOf(left.size, right.size)
        for (index in 0 until count) {
            val diff = left.getOrElse(index) { 0 } - right.getOrElse(index) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }
}
