/*
 * Drives the content page on the real activity under Robolectric. Each test starts with one Fabric
 * instance 甲, created directly on the ViewModel, and then opens the 内容 page. Files are made in a
 * temporary folder and handed to the page by answering the document picker. Results are checked
 * both in the status line and in ViewModel state.
 */
package dev.aster.launcher.android

import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.aster.launcher.android.model.ContentType
import dev.aster.launcher.android.model.Loader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()
    @get:Rule val files = TemporaryFolder()

    @Before fun open() {
        screen.viewModel.create("甲", "1.20.1", Loader.FABRIC)
        screen.open("内容")
    }

    @After fun forget() = forgetApplication()

    /**
     * Writes a file of exactly the given length, so the sizes the UI shows can be predicted.
     */
    private fun file(name: String, bytes: Int) = files.newFile(name).apply { writeBytes(ByteArray(bytes)) }

    private fun import(button: String, vararg picked: File) {
        screen.onNodeWithText(button).performClick()
        screen.pick(*picked)
    }

    /**
     * Same-named imports are skipped, not overwritten: importing a.jar again adds 0 and leaves the
     * Mod list as a.jar, b.jar. A .txt picked as a shader pack fails, with its file name in the
     * message.
     */
    @Test fun importsByKindAndSkipsSameNames() {
        val mod = file("a.jar", 1024)
        import("导入Mod", mod, file("b.jar", 512))
        screen.onNodeWithText("已导入 2 个Mod文件").assertExists()
        import("导入资源包", file("pack.zip", 100))
        screen.onNodeWithText("已导入 1 个资源包文件").assertExists()
        import("导入光影", file("notes.txt", 10))
        screen.onNodeWithText("操作失败：notes.txt 不是有效的光影文件").assertExists()
        import("导入Mod", mod)
        screen.onNodeWithText("已导入 0 个Mod文件，跳过 1 个同名文件").assertExists()
        assertEquals(listOf("a.jar", "b.jar"), screen.viewModel.state.value.content[ContentType.MOD]!!.map { it.name })
    }

    @Test fun listsStatsAndDeletes() {
        // Imports through the ViewModel directly, bypassing the picker, so settle is needed to
        // wait for busy to clear.
        screen.viewModel.importContent(ContentType.SHADER_PACK, listOf(Uri.fromFile(file("light.zip", 1536))))
        screen.settle()
        screen.onNodeWithText("light.zip").assertExists()
        // 1536 bytes shows as 1.5 KB, that is, 1536 / 1024.
        screen.onNodeWithText("1.5 KB").assertExists()
        screen.onNodeWithText("Mod 0 · 资源包 0 · 光影 1 · 共 1.5 KB").assertExists()
        // Every file row has a 删除 button, so this picks the one that shares a row with light.zip.
        screen.onNode(hasText("删除") and hasAnySibling(hasText("light.zip"))).performClick()
        screen.settle()
        screen.onNodeWithText("已移除 light.zip").assertExists()
        screen.onNodeWithText("light.zip").assertDoesNotExist()
        screen.onNodeWithText("Mod 0 · 资源包 0 · 光影 0 · 共 0 B").assertExists()
    }
}
