/*
 * Tests ModMetadataReader, which reads a jar into a ModDescriptor of file name, ids and dependency
 * ids, and ModDependencyResolver, which expands chosen file names with their dependencies.
 */
package dev.aster.launcher.android.data

import dev.aster.launcher.android.zip
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ModRulesTest {
    @get:Rule val files = TemporaryFolder()

    @Test fun readsFabricAndForgeDescriptorsOrFallsBackToTheFileName() {
        val fabric = zip(files.newFile("a.jar"), "fabric.mod.json" to """{"id": "Feature", "depends": {"api": "*", "fabricloader": "*", "minecraft": "*"}}""")
        // Ids are lowercased ("Feature" becomes feature), and fabricloader and minecraft are
        // dropped from depends, leaving only api.
        assertEquals(ModDescriptor("a.jar", setOf("feature"), setOf("api")), ModMetadataReader.read(fabric))
        val toml = """
            [[mods]]
            modId="alpha"
            [[dependencies.alpha]]
            modId="beta"
            mandatory=true
            [[dependencies.alpha]]
            modId="gamma"
            mandatory=false
            [[dependencies.alpha]]
            modId="forge"
            mandatory=true
        """.trimIndent()
        val forge = zip(files.newFile("b.jar"), "META-INF/mods.toml" to toml)
        // Only mandatory entries count and forge is dropped, so alpha keeps beta but not gamma or
        // forge.
        assertEquals(ModDescriptor("b.jar", setOf("alpha"), setOf("beta")), ModMetadataReader.read(forge))
        val broken = files.newFile("Broken Mod.jar").apply { writeText("not a jar") }
        // A file that is not a zip still yields a descriptor, with "Broken Mod.jar" giving the id
        // brokenmod and no dependencies.
        assertEquals(ModDescriptor("Broken Mod.jar", setOf("brokenmod"), emptySet()), ModMetadataReader.read(broken))
    }

    @Test fun followsChainsAndIgnoresUnknownIds() {
        val mods = listOf(
            ModDescriptor("a.jar", setOf("a"), setOf("b", "missing")),
            ModDescriptor("b.jar", setOf("b"), setOf("c")),
            ModDescriptor("c.jar", setOf("c"), emptySet()),
            ModDescriptor("d.jar", setOf("d"), emptySet()),
        )
        // a pulls in b, and b pulls in c; the id missing adds nothing, d stays out, and ghost.jar,
        // which is absent from the list, is kept as given.
        assertEquals(setOf("a.jar", "b.jar", "c.jar", "ghost.jar"), ModDependencyResolver.withDependencies(setOf("a.jar", "ghost.jar"), mods))
    }
}
