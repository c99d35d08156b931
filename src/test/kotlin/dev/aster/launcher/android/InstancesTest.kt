/*
 * Exercises the instances page: the creation form, selecting, favourites, confirmed deletes and
 * modpack import. Each test opens the 实例 page first. Results are read from ViewModel state or from
 * files under the activity's filesDir. Instances are created through the form when validation and
 * messages matter, and directly on the ViewModel when only the cards do.
 */
package dev.aster.launcher.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.aster.launcher.android.model.Loader
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstancesTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()
    @get:Rule val files = TemporaryFolder()

    @Before fun open() = screen.open("实例")

    @After fun forget() = forgetApplication()

    private fun state() = screen.viewModel.state.value

    /**
     * Every card carries the same button labels, so the button is found by its label plus an
     * ancestor that holds the instance name.
     */
    private fun cardButton(label: String, instance: String) =
        screen.onNode(hasText(label) and hasAnyAncestor(hasText(instance)))

    /**
     * Replaces both fields so that text from an earlier call does not carry over. The loader chip
     * stays as last chosen.
     */
    private fun create(name: String, version: String = "1.21.1") {
        screen.onNodeWithText("实例名称").performTextReplacement(name)
        screen.onNodeWithText("游戏版本").performTextReplacement(version)
        screen.onNodeWithText("创建实例").performClick()
    }

    /**
     * A blank name and a version with a space are each refused with their own message. A valid
     * create clears the error, selects the new instance and keeps the Fabric chip choice.
     */
    @Test fun createRefusesBadInputAndSelectsTheNewInstance() {
        create("  ")
        screen.onNodeWithText("请输入实例名称").assertExists()
        create("甲", "1.20 beta")
        screen.onNodeWithText("游戏版本无效").assertExists()
        screen.onNodeWithText("Fabric").performClick()
        create("甲", "1.20.1")
        screen.onNodeWithText("1.20.1 · Fabric").assertExists()
        screen.onNodeWithText("当前实例").assertExists()
        screen.onNodeWithText("游戏版本无效").assertDoesNotExist()
        assertEquals(state().instances.single().id, state().selectedId)
        assertEquals(Loader.FABRIC, state().instances.single().loader)
    }

    /**
     * Tapping the name text goes through the card's select callback and must move selectedId to 甲.
     */
    @Test fun tappingACardSelectsIt() {
        create("甲")
        create("乙")
        screen.onNodeWithText("甲").performClick()
        assertEquals("甲", state().instances.first { it.id == state().selectedId }.name)
    }

    /**
     * After 甲 is favourited it is listed first, and unfavouriting it leaves every favourite flag
     * false.
     */
    @Test fun favouriteMovesFirstAndBack() {
        screen.viewModel.create("甲", "1.21.1", Loader.VANILLA)
        screen.viewModel.create("乙", "1.21.1", Loader.VANILLA)
        screen.waitForIdle()
        cardButton("收藏", "甲").performClick()
        screen.settle()
        assertEquals(listOf("甲", "乙"), state().instances.map { it.name })
        screen.onNodeWithText("已收藏 甲").assertExists()
        cardButton("取消收藏", "甲").performClick()
        screen.settle()
        screen.onNodeWithText("已取消收藏 甲").assertExists()
        assertEquals(listOf(false, false), state().instances.map { it.favorite })
    }

    /**
     * The first 删除 only opens the dialog, and 取消 keeps both instances. Only 确认删除 removes 甲.
     */
    @Test fun deleteAsksFirst() {
        screen.viewModel.create("甲", "1.21.1", Loader.VANILLA)
        screen.viewModel.create("乙", "1.21.1", Loader.VANILLA)
        screen.waitForIdle()
        cardButton("删除", "甲").performClick()
        screen.onNodeWithText("取消").performClick()
        assertEquals(2, state().instances.size)
        cardButton("删除", "甲").performClick()
        screen.onNodeWithText("确认删除").performClick()
        screen.settle()
        screen.onNodeWithText("已删除实例 甲").assertExists()
        assertEquals(listOf("乙"), state().instances.map { it.name })
    }

    @Test fun importsModpacks() {
        val library = StandIn.file("files/library.jar").apply { writeText("library") }
        // The SHA-1 is computed from the served file's own bytes, so the downloaded library passes
        // the hash check.
        val sha1 = MessageDigest.getInstance("SHA-1").digest(library.readBytes()).joinToString("") { "%02x".format(it) }
        // Builds one download entry: a target path, the sha1 and a single download address.
        fun download(path: String) = JSONObject().put("path", path).put("hashes", JSONObject().put("sha1", sha1))
            .put("downloads", JSONArray().put("https://launcher.example/files/library.jar"))
        // Builds a pack index with a name, Minecraft 1.20.1, Fabric loader 0.16.0 and one file to
        // download.
        fun modrinth(name: String, path: String) = JSONObject().put("name", name)
            .put("dependencies", JSONObject().put("minecraft", "1.20.1").put("fabric-loader", "0.16.0"))
            .put("files", JSONArray().put(download(path))).toString()
        fun import(pack: File) {
            screen.onNodeWithText("导入整合包").performClick()
            screen.pick(pack)
        }

        import(zip(files.newFile("甲.mrpack"), "modrinth.index.json" to modrinth("整合包甲", "mods/library.jar"),
            "overrides/mods/own.jar" to "own", "overrides/config/own.txt" to "config"))
        // The 3 files are the downloaded library plus the two override files.
        screen.onNodeWithText("已导入整合包 整合包甲，写入 3 个文件").assertExists()
        val first = state().instances.single { it.id == state().selectedId }
        assertEquals(listOf("整合包甲", "1.20.1", Loader.FABRIC, "0.16.0"), listOf(first.name, first.gameVersion, first.loader, first.loaderVersion))
        // An instance's files live under library/instances/<id> in filesDir.
        val folder = File(screen.activity.filesDir, "library/instances/${first.id}")
        assertEquals("library", File(folder, "mods/library.jar").readText())

        // This manifest.json pack has two empty file entries and a forge-43.2.0 loader. The
        // message counts those two as online files still to complete, and only the one override is
        // written.
        val manifest = JSONObject().put("name", "整合包乙").put("files", JSONArray().put(JSONObject()).put(JSONObject()))
            .put("minecraft", JSONObject().put("version", "1.19.2").put("modLoaders", JSONArray().put(JSONObject().put("id", "forge-43.2.0"))))
        import(zip(files.newFile("乙.zip"), "manifest.json" to manifest.toString(), "overrides/config/b.txt" to "b"))
        screen.onNodeWithText("已导入整合包 整合包乙，写入 1 个文件；其中 2 个在线文件需在安装运行核心后补全").assertExists()
        assertEquals(Loader.FORGE, state().instances.single { it.id == state().selectedId }.loader)

        import(zip(files.newFile("丙.mrpack"), "modrinth.index.json" to modrinth("整合包丙", "../x.jar")))
        screen.onNodeWithText("操作失败：整合包下载路径无效：../x.jar").assertExists()
        // The failed import leaves no extra instance and no extra folder behind.
        assertEquals(setOf("整合包甲", "整合包乙"), state().instances.map { it.name }.toSet())
        assertTrue(File(screen.activity.filesDir, "library/instances").list()!!.size == 2)
    }
}
