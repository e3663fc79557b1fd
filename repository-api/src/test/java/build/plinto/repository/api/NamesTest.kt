/*
 * These tests check the repository API's pure helpers against literal expected values. The helpers
 * split a request path into an organization and the rest, print and parse access keys, number
 * releases within a version line, check names against their grammars, order versions, and hash an
 * engine's file tree. Only the last test touches a disk: a JUnit temp folder and an in-memory
 * Jimfs file system with Windows rules. The tests share no state.
 */
package build.plinto.repository.api

import com.google.common.jimfs.Configuration
import com.google.common.jimfs.Jimfs
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NamesTest {
    @Test
    fun `a path names its organization first unless that is a route`() {
        // The set of route names is passed in, so "builds" stands for any first segment that is a
        // route rather than an organization.
        val routes = setOf("builds")
        assertEquals(Organizations.Addressed("vicio", listOf("repos")), Organizations.addressed(listOf("vicio", "repos"), routes))
        assertEquals(Organizations.Addressed(null, listOf("builds", "x")), Organizations.addressed(listOf("builds", "x"), routes))
        // A lone capitalised segment gets no organization; these cases do not show whether the
        // capital or the missing rest decides it.
        assertEquals(Organizations.Addressed(null, listOf("Vicio")), Organizations.addressed(listOf("Vicio"), routes))
        // An empty path gives no organization and an empty rest rather than throwing.
        assertEquals(Organizations.Addressed(null, emptyList()), Organizations.addressed(emptyList(), routes))
    }

    @Test
    fun `access keys parse back, users with dots too, and malformed ones don't`() {
        // The user holds a dot, the expiry a half second, the fingerprint '+', '/' and ':', and
        // the signature '-' and '_', to test the field splitting.
        val key = AccessKey("some.one", Instant.parse("2026-12-12T10:00:00.5Z"), "SHA256:ab+/c", "s-i_g")
        // The expiry prints as compact UTC to the second, so the half second is dropped from the
        // text.
        assertEquals("plinto1.some.one.20261212T100000Z.SHA256:ab+/c.s-i_g", key.text)
        // Parsing trims the surrounding spaces, and it gives back a key whose expiry is cut to
        // whole seconds, not the original.
        assertEquals(key.copy(expires = Instant.parse("2026-12-12T10:00:00Z")), AccessKey.parse(" ${key.text} "))
        // These cases are rejected in turn for a wrong prefix, a missing user, a space in the
        // user, a dashed date, an MD5 fingerprint and an '=' in the signature. Each gives null
        // rather than an exception.
        for (text in listOf(
            "plinto2.one.20261212T100000Z.SHA256:ab.sig", "plinto1.20261212T100000Z.SHA256:ab.sig",
            "plinto1.a b.20261212T100000Z.SHA256:ab.sig", "plinto1.one.2026-12-12.SHA256:ab.sig",
            "plinto1.one.20261212T100000Z.MD5:ab.sig", "plinto1.one.20261212T100000Z.SHA256:ab.si=g",
        )) assertEquals(null, AccessKey.parse(text), text)
    }

    @Test
    fun `release versions count their releases per line`() {
        // The text splits at its last dash, so "1.0-beta-3" becomes line "1.0-beta" with count 3.
        assertEquals("1.0-beta" to 3L, ReleaseVersions.parse("1.0-beta-3"))
        assertEquals(null, ReleaseVersions.parse("1.0"))
        // A count beyond the range of a Long gives null instead of an overflow error.
        assertEquals(null, ReleaseVersions.parse("1-99999999999999999999"))
        // The highest count in line "1.0" is 3, so the next release is 1.0-4. The gap at 2 is not
        // filled, and bare "1.0" adds nothing.
        assertEquals("1.0-4", ReleaseVersions.next("1.0", listOf("1.0-1", "1.0-3", "1.0")))
        assertEquals("2-1", ReleaseVersions.next("2", emptyList()))
        // The line must equal the whole part before the dash, so "1" is not the line of 1.0-2.
        assertTrue(ReleaseVersions.inLine("1.0", "1.0-2") && !ReleaseVersions.inLine("1", "1.0-2"))
    }

    @Test
    fun `names are checked by their grammars, and versions sort by lines`() {
        assertEquals(listOf(true, false, false), listOf("a.b_c-1", "a..b", ".a").map(RepositoryApi::isValidSegment))
        assertEquals(listOf(true, false), listOf("1.0+build.5", "1.0 beta").map(RepositoryApi::isValidVersion))
        assertEquals(listOf(true, false), listOf("team/main", "team//main").map(RepositoryApi::isValidGroupName))
        // "25-1" reads like a release and "a-" ends in a dash, and both are refused as pointer
        // lines.
        assertEquals(listOf(true, true, false, false), listOf("4.x", "v0", "25-1", "a-").map(RepositoryApi::isValidPointerLine))
        assertEquals(
            listOf(true, false, true, false, true, false, true, false),
            listOf("Maven-g:a", "Maven-g:a:1", "Go-github.com/x/y", "Go-a..b", "Rust-serde_json", "Rust-1x", "lib", "a/b")
                .map(RepositoryApi::isValidDependencyKey),
        )
        // Parts compare as numbers, so 1.9 comes before 1.10 and 1.2-3 before 1.2-10.
        assertEquals(
            listOf("1.2.5", "1.2-3", "1.2-10", "1.9", "1.10"),
            listOf("1.10", "1.2-10", "1.9", "1.2-3", "1.2.5").sortedWith(RepositoryApi.VERSION_ORDER),
        )
        // Leading zeros do not count, so 01.2 and 1.2 compare equal.
        assertEquals(0, RepositoryApi.VERSION_ORDER.compare("01.2", "1.2"))
        // Here, as with 1.2.5 before 1.2-3 above, the version that goes on with a dash after the
        // shared start sorts later.
        assertTrue(RepositoryApi.VERSION_ORDER.compare("1-2", "1.5-1") > 0)
    }

    @Test
    fun `an engine's version follows its files`(@TempDir dir: Path) {
        // Each call builds a separate tree under its own name, with the same jar path and an empty
        // folder.
        fun tree(name: String, text: String): Path = dir.resolve(name).also {
            it.resolve("lib").createDirectories()
            it.resolve("lib/engine.jar").writeText(text)
            it.resolve("empty").createDirectories()
        }
        val version = BuildEngine.versionOf(tree("a", "one"))
        assertTrue(Regex("[0-9a-f]{16}").matches(version))
        // Tree b differs from a only in its root's name, so the root's name and place do not enter
        // the hash.
        assertEquals(version, BuildEngine.versionOf(tree("b", "one")))
        Files.delete(dir.resolve("b/empty"))
        // Deleting the empty folder keeps the version, so empty folders add nothing to it.
        assertEquals(version, BuildEngine.versionOf(dir.resolve("b")))
        assertNotEquals(version, BuildEngine.versionOf(tree("c", "two")))
        // A file system with Windows' separator and case rules hashes the same tree alike.
        val windows = Jimfs.newFileSystem(Configuration.windows()).getPath("C:\\engine")
        // An uppercase name, a lowercase one and a nested path make both the order of names and
        // the separator matter.
        for (name in listOf("B", "a", "lib/x")) {
            dir.resolve("d/$name").createParentDirectories().writeText(name)
            windows.resolve(name).createParentDirectories().writeText(name)
        }
        assertEquals(BuildEngine.versionOf(dir.resolve("d")), BuildEngine.versionOf(windows))
    }
}
