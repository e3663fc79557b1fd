/*
 * Checks how the engine gets version groups: the repository's latest, a revision the workspace
 * pins, and the cache once the server is gone. One StandIns holds group main at revision 3,
 * revisions 2 and 3 of main, revision 7 of group other, and lib and json releases with metadata.
 * workspace rewrites the workspace file before each check. Once metadata is fetched, the test
 * checks each release's configured version, the release targets, and the pin changes computed from
 * plain maps. Closing the server last makes the client fall back on cached copies and log a
 * warning.
 */
package build.plinto.engine

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.StandIns.Companion.write
import build.plinto.engine.model.PinChange
import build.plinto.engine.model.VersionGroups
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.Revision
import build.plinto.repository.api.VersionGroup
import java.nio.file.Path
import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class VersionGroupsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * lib has two releases in main and json one; revision 3 carries exactly these pins.
     */
    private val pins = mapOf("lib" to listOf("1.0-1", "1.0-2"), "json" to listOf("2.1-1"))

    private fun workspace(revision: Long?): WorkspaceConfig {
        // With a null revision only the version-group line is written, leaving the workspace
        // unpinned.
        write(dir.resolve("ws/plinto-workspace.conf"), "version-group = main\n" + (revision?.let { "revision = $it" } ?: ""))
        return WorkspaceConfig.load(dir.resolve("ws"))
    }

    /**
     * Revisions are stored as revisions/<id>.json under the data folder.
     */
    private fun StandIns.revision(revision: Revision) =
        write(data.resolve("revisions/${revision.id}.json"), RepositoryApi.json.encodeToString(revision))

    @Test
    fun `version groups come from the repository, at a pinned revision, and from the cache`() {
        val stand = StandIns(dir)
        stand.group(VersionGroup("main", pins, revision = 3))
        stand.revision(Revision(3, "main", pins))
        stand.revision(Revision(2, "main", mapOf("lib" to listOf("1.0-1"))))
        stand.revision(Revision(7, "other", mapOf("lib" to listOf("1.0-1"))))
        stand.publish("lib", "1.0-1")
        // 1.0-2 declares target 1.0-1, which targets reports for lib below.
        stand.publish("lib", "1.0-2", metadata = PackageMetadata("lib", "1.0-2", target = "1.0-1"))
        // json carries a Maven origin, and configured reports its version as 2.1-1 where both lib
        // releases report 1.0.
        stand.publish("json", "2.1-1", metadata = PackageMetadata("json", "2.1-1", origin = PackageOrigin("maven", "org.json:json")))
        val settings = stand.settings

        val unpinned = workspace(null)
        val latest = VersionGroups.latest(unpinned, settings)
        assertEquals(VersionGroup("main", pins, revision = 3), latest)
        assertEquals(pins, VersionGroups.currentPins(unpinned, settings))
        assertEquals(latest, VersionGroups.fetch(unpinned, settings))
        assertEquals(latest, VersionGroups.local(unpinned, settings))

        val pinned = workspace(2)
        val atTwo = VersionGroup("main", mapOf("lib" to listOf("1.0-1")), revision = 2)
        // Pinned to revision 2, fetch and local both give revision 2's pins, lib 1.0-1 alone, not
        // main's latest.
        assertEquals(atTwo, VersionGroups.fetch(pinned, settings))
        assertEquals(atTwo, VersionGroups.local(pinned, settings))

        VersionGroups.fetchMetadata(latest, settings)
        assertEquals(mapOf("lib" to mapOf("1.0-1" to "1.0", "1.0-2" to "1.0"), "json" to mapOf("2.1-1" to "2.1-1")), VersionGroups.configured(latest, settings))
        assertEquals(mapOf("lib" to mapOf("1.0-2" to "1.0-1")), VersionGroups.targets(latest, settings))
        // java is left out, its 1.0-1 being pinned; lib's two pins are joined with " / "; log,
        // which has no pin, shows 5-1, the target its 4 maps to.
        assertEquals(
            listOf(PinChange("lib", "1.0-3", "1.0-1 / 1.0-2"), PinChange("json", "2.0-1", "2.1-1"), PinChange("log", "4", "5-1")),
            VersionGroups.changes(
                mapOf("lib" to "1.0-3", "json" to "2.0-1", "java" to "1.0-1", "log" to "4"),
                pins + ("java" to listOf("1.0-1")), mapOf("log" to "4"), mapOf("log" to mapOf("4" to "5-1")),
            ),
        )

        // Revision 7 exists but was made in group other, so loading packages fails, naming the
        // workspace file, that group and the command to run.
        assertEquals(
            "${dir.resolve("ws/plinto-workspace.conf")}: revision 7 is not one of version group main's (it was made in other); " +
                "`plinto update` pins the workspace to main's latest revision",
            assertThrows<BuildFailure> { RepositoryAccess(workspace(7), settings, stand.logger).packages }.message,
        )

        stand.close()
        // With the server stopped, the client answers from the cache that earlier calls filled,
        // and revision 2 comes back marked cached.
        val client = RepositoryAccess.client(stand.url, settings, stand.logger, unpinned)
        assertEquals(latest, client.versionGroup("main"))
        assertTrue(stand.lines.last().startsWith("warning: repository ${stand.url} unreachable, using the cached version group main"))
        assertEquals(Fetched(Revision(2, "main", mapOf("lib" to listOf("1.0-1"))), cached = true), client.revision(2))
    }
}
