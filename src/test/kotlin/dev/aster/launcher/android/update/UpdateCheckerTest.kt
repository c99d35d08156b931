/*
 * Unit tests of UpdateChecker against StandIn.file("api/launcher-update.json"), which each test
 * rewrites and @After deletes.
 */
package dev.aster.launcher.android.update

import dev.aster.launcher.android.StandIn
import dev.aster.launcher.android.release
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckerTest {
    private val checker = UpdateChecker()
    private val json = StandIn.file("api/launcher-update.json")

    @After fun clear() {
        json.delete()
    }

    @Test fun versionsCompareByNumericParts() {
        // Parts compare as numbers, so 1.10 is newer than 1.9, and a -beta suffix makes no
        // difference.
        assertTrue(checker.compareVersions("1.10", "1.9") > 0)
        assertEquals(0, checker.compareVersions("2.0-beta", "2.0"))
        json.writeText(release("0.2.0"))
        // check returns null when the published version equals the current one, and returns the
        // release when it is newer.
        assertNull(checker.check("0.2.0"))
        json.writeText(release("0.2.1"))
        assertEquals("0.2.1", checker.check("0.2.0")?.version)
    }

    @Test fun refusesAnotherUrlOrABadChecksum() {
        json.writeText(release("0.3.0", url = "https://launcher.example/downloads/other.apk"))
        // Both refusals throw IllegalArgumentException and differ only in message: one for a
        // different download address, one for a changed sha256.
        assertEquals("更新地址无效", assertThrows(IllegalArgumentException::class.java) { checker.check("0.2.0") }.message)
        json.writeText(release("0.3.0", sha256 = "F".repeat(64)))
        assertEquals("更新校验值无效", assertThrows(IllegalArgumentException::class.java) { checker.check("0.2.0") }.message)
    }
}
