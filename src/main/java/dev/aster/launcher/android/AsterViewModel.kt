/*
 * Holds all launcher screen state in one StateFlow and sends each user action to the repository,
 * importers, migrator, game runtime or update checker. Most actions run through task, which sets
 * busy, runs the work on the IO dispatcher, turns its returned text or exception into a message,
 * then calls refresh to reload instances, content, stats and cache size. The selected instance id
 * lives in the state, and refresh keeps it pointing at a listed instance. Init does the first
 * refresh, shows release notes until they are dismissed for this version, and starts a background
 * update check.
 */
package dev.aster.launcher.android

import android.app.Application
import android.net.Uri
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.aster.launcher.android.data.ContentImporter
import dev.aster.launcher.android.data.InstanceMigrator
import dev.aster.launcher.android.data.InstanceRepository
import dev.aster.launcher.android.data.ModpackImporter
import dev.aster.launcher.android.model.ContentType
import dev.aster.launcher.android.model.Instance
import dev.aster.launcher.android.model.InstanceStats
import dev.aster.launcher.android.model.Loader
import dev.aster.launcher.android.runtime.AndroidGameRuntime
import dev.aster.launcher.android.runtime.RuntimeState
import dev.aster.launcher.android.update.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AsterViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A null versionName becomes "0.0.0", and that value is used both as the release-notes key and
     * in the update check.
     */
    private val currentVersion: String =
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "0.0.0"
    private val repository = InstanceRepository(application)
    private val importer = ContentImporter(application.contentResolver, repository)
    private val modpackImporter = ModpackImporter(application.contentResolver, repository, application.cacheDir)
    private val migrator = InstanceMigrator(repository)
    private val runtime = AndroidGameRuntime()
    private val updateChecker = UpdateChecker()
    private val preferences = application.getSharedPreferences("aster", Application.MODE_PRIVATE)
    private val mutable = MutableStateFlow(AsterState())
    val state: StateFlow<AsterState> = mutable.asStateFlow()

    init {
        refresh()
        // Notes appear whenever the stored value differs from the current version, including a
        // first run with nothing stored; dismissReleaseNotes writes the key that stops them.
        if (preferences.getString("seenRelease", "") != currentVersion) {
            mutable.update { it.copy(
                releaseNotes = """
                    手机端启动器 v$currentVersion

                    • PCL 风格自适应实例中心与侧栏
                    • ZIP、MRPACK 整合包导入
                    • Modrinth 整合包在线文件下载与哈希校验
                    • Mod、资源包、光影独立导入和版本隔离
                    • 实例间复制迁移，自动补齐可识别的前置 Mod
                    • 实例收藏、删除、内容统计与缓存清理

                    本次更新完全自愿，不会强制下载后续版本。
                """.trimIndent()
            ) }
        }
        checkUpdates()
    }

    /**
     * Runs on the caller's thread and reads the repository and the cache directory there.
     */
    fun refresh() {
        val instances = repository.list()
        // An id is kept only if it is still listed; otherwise the first instance is chosen, or
        // null when the list is empty. After the selected instance is deleted, selection moves to
        // the first remaining one.
        val selected = mutable.value.selectedId
            ?.takeIf { id -> instances.any { it.id == id } }
            ?: instances.firstOrNull()?.id
        // With a selection there is one entry per ContentType; with none the map is empty.
        val contents = selected?.let { id ->
            ContentType.entries.associateWith { repository.content(id, it) }
        }.orEmpty()
        val stats = selected?.let(repository::stats) ?: InstanceStats()
        val cacheBytes = cacheSize()
        mutable.update { it.copy(
            instances = instances,
            selectedId = selected,
            content = contents,
            stats = stats,
            cacheBytes = cacheBytes
        ) }
    }

    /**
     * The id is stored before refresh so refresh can keep it; an unknown id falls back to the
     * first instance.
     */
    fun select(id: String) {
        mutable.update { it.copy(selectedId = id) }
        refresh()
    }

    fun create(name: String, version: String, loader: Loader) {
        // The name is trimmed and cut to 80 characters; the version must be 1 to 40 letters,
        // digits, dots, underscores or hyphens, so "1.20.1" passes and "1.20 1" fails.
        val safeName = name.trim().take(80)
        val safeVersion = version.trim().take(40)
        // create does not go through task, so these require failures reach the caller as
        // IllegalArgumentException.
        require(safeName.isNotEmpty()) { "请输入实例名称" }
        require(safeVersion.matches(Regex("[0-9A-Za-z._-]{1,40}"))) { "游戏版本无效" }
        val instance = Instance(
            name = safeName,
            gameVersion = safeVersion,
            loader = loader
        )
        repository.save(instance)
        refresh()
        // select triggers a second refresh, which keeps the new id as selected.
        select(instance.id)
        mutable.update { it.copy(message = "实例已创建；运行核心接入前可先导入内容") }
    }

    fun importContent(type: ContentType, uris: List<Uri>) = task {
        // The selection is read when the block runs; with none, task reports the exception text as
        // a failure message.
        val instanceId = mutable.value.selectedId ?: throw IllegalArgumentException("请先选择实例")
        val result = importer.importFiles(instanceId, type, uris)
        "已导入 ${result.imported} 个${type.label}文件" +
            if (result.skipped > 0) "，跳过 ${result.skipped} 个同名文件" else ""
    }

    fun importModpack(uri: Uri) = task {
        val result = modpackImporter.import(uri)
        // Selecting the imported instance here lets task's final refresh keep it selected.
        mutable.update { it.copy(selectedId = result.instance.id) }
        buildString {
            append("已导入整合包 ${result.instance.name}，写入 ${result.extracted} 个文件")
            if (result.referencedDownloads > 0) {
                append("；其中 ${result.referencedDownloads} 个在线文件需在安装运行核心后补全")
            }
        }
    }

    fun migrate(sourceId: String, targetId: String, types: Set<ContentType>, selectedMods: Set<String>? = null) = task {
        val result = migrator.copy(sourceId, targetId, types, selectedMods)
        buildString {
            append("已复制 ${result.copied} 个文件")
            if (result.dependenciesAdded > 0) {
                append("，自动补齐 ${result.dependenciesAdded} 个前置 Mod")
            }
            if (result.skipped > 0) append("，跳过 ${result.skipped} 个已存在文件")
        }
    }

    fun toggleFavorite(id: String) = task {
        // first throws if the id is not in state; the message uses the old flag, so a previously
        // favorite instance reports un-favoriting.
        val instance = mutable.value.instances.first { it.id == id }
        repository.setFavorite(id, !instance.favorite)
        "${if (instance.favorite) "已取消收藏 " else "已收藏 "}${instance.name}"
    }

    fun deleteSelected() = task {
        // selected throws when nothing is selected, and task turns that into a failure message.
        val instance = selected()
        check(repository.remove(instance.id)) { "无法删除实例" }
        "已删除实例 ${instance.name}"
    }

    fun deleteContent(type: ContentType, name: String) = task {
        val instance = selected()
        check(repository.deleteContent(instance.id, type, name)) { "无法删除 $name" }
        "已移除 $name"
    }

    fun prepareSelected() = task {
        val instance = selected()
        // Each progress callback overwrites the message; a progress of 0.42 shows "42%". The final
        // result then replaces it.
        when (val result = runtime.prepare(instance) { progress, detail ->
            mutable.update { it.copy(
                message = "${(progress * 100).toInt()}% · $detail"
            ) }
        }) {
            is RuntimeState.Error -> result.message
            else -> "运行环境已准备"
        }
    }

    fun launchSelected() = task {
        runtime.launch(selected()).fold(
            onSuccess = { "游戏进程已结束" },
            onFailure = { "无法启动：${it.message}" }
        )
    }

    fun clearCache() = task {
        val directory = getApplication<Application>().cacheDir
        // The size is measured before deletion, so the message reports the amount that was
        // present.
        val before = cacheSize()
        directory.listFiles()?.forEach { it.deleteRecursively() }
        "已清理 ${formatBytes(before)} 缓存"
    }

    fun dismissUpdate() {
        mutable.update { it.copy(update = null) }
    }

    fun dismissReleaseNotes() {
        preferences.edit { putString("seenRelease", currentVersion) }
        mutable.update { it.copy(releaseNotes = null) }
    }

    private fun checkUpdates(): Job = viewModelScope.launch(Dispatchers.IO) {
        // An exception or a null result leaves the state untouched.
        val update = runCatching { updateChecker.check(currentVersion) }.getOrNull()
        if (update != null) mutable.update { it.copy(update = update) }
    }

    /**
     * Throws NoSuchElementException when selectedId is null or no longer listed.
     */
    private fun selected() =
        mutable.value.instances.first { it.id == mutable.value.selectedId }

    private fun cacheSize(): Long {
        val directory = getApplication<Application>().cacheDir
        return directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /**
     * Thresholds use 1024, so 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; the number follows
     * the default locale.
     */
    fun formatBytes(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

    /**
     * busy is set before the work starts and cleared together with the result message, and refresh
     * then runs back in viewModelScope's dispatcher.
     */
    private fun task(block: suspend () -> String) = viewModelScope.launch {
        mutable.update { it.copy(busy = true) }
        val message = runCatching {
            withContext(Dispatchers.IO) { block() }
        }.getOrElse { "操作失败：${it.message}" }
        mutable.update { it.copy(busy = false, message = message) }
        refresh()
    }

}
