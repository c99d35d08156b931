/*
 * Tests migration between two Fabric instances. Setup creates 目标, then 源, and writes three mod
 * jars with fabric.mod.json dependency data plus one resource pack into 源's folder. It then opens
 * the 迁移 page, where 源 is the selected source and 目标 can be picked as target.
 */
package dev.aster.launcher.android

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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrateTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    private val state get() = screen.viewModel.state.value

    /**
     * Resolves an instance's folder by its name, which single requires to be unique.
     */
    private fun folder(name: String) =
        File(screen.activity.filesDir, "library/instances/${state.instances.single { it.name == name }.id}")

    @Before fun open() {
        screen.viewModel.create("目标", "1.20.1", Loader.FABRIC)
        screen.viewModel.create("源", "1.20.1", Loader.FABRIC)
        val source = folder("源")
        fun mod(name: String, id: String, depends: String) =
            zip(File(source, "mods/$name"), "fabric.mod.json" to """{"id": "$id", "depends": {$depends}}""")
        mod("api.jar", "api", """"fabricloader": "*"""")
        // feature depends on api, so choosing feature alone should pull api in.
        mod("feature.jar", "feature", """"api": "*", "minecraft": "1.20.1"""")
        mod("other.jar", "other", "")
        zip(File(source, "resourcepacks/pack.zip"), "pack.mcmeta" to "{}")
        screen.open("迁移")
    }

    @After fun forget() = forgetApplication()

    /**
     * Unticking api.jar and other.jar leaves feature.jar. The copy covers feature.jar, api.jar as
     * its requirement and pack.zip: 3 files, 1 of them added automatically.
     */
    @Test fun copiesChosenModsWithWhatTheyRequire() {
        screen.onNodeWithText("目标").performClick()
        screen.onNodeWithText("Mod").performClick()
        screen.onNodeWithText("资源包").performClick()
        screen.onNodeWithText("api.jar").performClick()
        screen.onNodeWithText("other.jar").performClick()
        screen.onNodeWithText("开始迁移").performClick()
        screen.settle()
        screen.onNodeWithText("已复制 3 个文件，自动补齐 1 个前置 Mod").assertExists()
        assertEquals(listOf("api.jar", "feature.jar"), File(folder("目标"), "mods").list()!!.sorted())
        assertEquals(listOf("pack.zip"), File(folder("目标"), "resourcepacks").list()!!.toList())
    }

    /**
     * With no type chosen, the page still calls migrate and the ViewModel rejects it. Identical
     * source and target are reachable only through the ViewModel, because the page leaves the
     * source out of the target chips.
     */
    @Test fun refusesTheSameInstanceOrNoType() {
        screen.onNodeWithText("目标").performClick()
        screen.onNodeWithText("开始迁移").performClick()
        screen.settle()
        screen.onNodeWithText("操作失败：请至少选择一种内容").assertExists()
        val source = state.selectedId!!
        screen.viewModel.migrate(source, source, setOf(ContentType.MOD))
        screen.settle()
        screen.onNodeWithText("操作失败：源实例和目标实例不能相同").assertExists()
    }
}
