/*
 * These tests check how payloads cross the wire through the shared RepositoryApi.json. Decoding
 * skips unknown keys and fills in defaults, enums use their serial names, and a group write keeps
 * its string-or-list form. They also check the text rendered for conflicts, line changes, pointer
 * lines, pin changes and import plans. Every case compares against literal JSON or text.
 */
package build.plinto.repository.api

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class WireTest {
    /**
     * The API's own configured Json is used, so these cases test its settings, not those of a
     * default Json.
     */
    private val json = RepositoryApi.json

    @Test
    fun `payloads read with their defaults left out and unknown keys skipped`() {
        // The unknown key "later" is skipped, and the fields left out take their defaults.
        assertEquals(PackageMetadata("a", "1"), json.decodeFromString<PackageMetadata>("""{"name": "a", "version": "1", "later": 1}"""))
        assertEquals("main", json.decodeFromString<PackageVersions>("""{"name": "a", "versions": ["1"]}""").defaultGroup)
        assertEquals(ImportRequest("maven", "g:a:1"), json.decodeFromString<ImportRequest>("""{"kind": "maven", "coordinates": "g:a:1"}"""))
        assertTrue(json.decodeFromString<LineMerge>("""{"incoming": [], "conflicts": []}""").isEmpty)
        // This payload fails with a SerializationException instead of being read with defaults.
        assertThrows<SerializationException> { json.decodeFromString<MainChange>("""{"base": null, "ours": "a"}""") }
        // The default empty sha256 is still written, in spaced, pretty-printed form.
        assertTrue(json.encodeToString(PackageFile("a.jar", FileType.JAR)).contains("\"sha256\": \"\""))
    }

    @Test
    fun `enums travel by their serial names`() {
        // Serial names are lowercase words joined by dashes.
        assertEquals("\"new-version\"", json.encodeToString(ImportStatus.NEW_VERSION))
        assertEquals(FileType.ARCHIVE, json.decodeFromString<FileType>("\"archive\""))
        // The type comes from the file name's ending: "-sources.jar" is told apart from a plain
        // jar, and an unknown ending gives null.
        assertEquals(listOf(FileType.SOURCES, FileType.JAR, FileType.ARCHIVE, null), listOf("a-sources.jar", "a.jar", "a.tgz", "a.txt").map(FileType::of))
    }

    @Test
    fun `a group to write pins one version as a string and merges into the catalog only when asked`() {
        // The three packages hold one, two and no versions, so each form of a list is written.
        val write = VersionGroupWrite("main", mapOf("a" to listOf("1-1"), "b" to listOf("2-1", "3-1"), "c" to emptyList()))
        val text = json.encodeToString(write)
        // One version is written as a bare string, an empty list stays an array, and a false
        // mergedCatalog is left out.
        assertTrue(text.contains(""""a": "1-1"""") && text.contains(""""c": []""") && !text.contains("mergedCatalog"), text)
        assertEquals(write, json.decodeFromString<VersionGroupWrite>(text))
        val merged = write.copy(mergedCatalog = true)
        assertTrue(json.encodeToString(merged).contains(""""mergedCatalog": true"""))
        // The flag survives decoding, so the merged write reads back unequal to the plain one.
        assertFalse(json.decodeFromString<VersionGroupWrite>(json.encodeToString(merged)) == write)
    }

    @Test
    fun `texts describe conflicts and clashes`() {
        // The text reads key, then base → ours "here", then → theirs "meanwhile".
        assertEquals("x: 1 → 2 here, → 3 meanwhile", Conflict("x", "1", "2", "3").toString())
        // A given reason replaces the arrows.
        assertEquals("x: gone", Conflict("x", "1", "2", "3", why = "gone").toString())
        assertEquals("a (no release): no release here, not in the group there (1-1 before)",
            LineChange("a", LineChange.UNRELEASED, listOf("1-1"), emptyList(), null).describe())
        assertEquals("a lts: no pointer here, → 2 there (no pointer before)", PointerLine("a", "lts", null, null, "2").describe())
        assertEquals("a added", PinChange("a", null, null).describe())
        // The package name is the id in uppercase, so clashes can be matched to their ids.
        fun planned(id: String, clash: String?) = PlannedImport(id.uppercase(), PackageOrigin("maven", id), "1", status = ImportStatus.NEW, clash = clash)
        val plan = ImportPlan(PackageOrigin("maven", "g:b"), "1", listOf(planned("g:a", "A is taken"), planned("g:c", null), planned("g:b", "B is taken")))
        // Only the packages with a clash are listed, in plan order, each indented two spaces under
        // the CLASHES heading. The plan's own origin g:b is among them.
        assertEquals("${ImportPlan.CLASHES}\n  g:a: A is taken\n  g:b: B is taken", plan.clashes())
        // A plan with no clashes gives null, not an empty text.
        assertEquals(null, plan.copy(packages = listOf(planned("g:c", null))).clashes())
    }
}
