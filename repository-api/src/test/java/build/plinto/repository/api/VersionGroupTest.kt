/*
 * The test decodes a version group as a server sends it, checks its accessors and an encode-decode
 * round trip, then merges two diverging edits with threeWay. It then checks the merged packages,
 * the pointers and the reported conflict.
 */
package build.plinto.repository.api

import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VersionGroupTest {
    @Test
    fun `a group served as JSON merges three ways`() {
        // Package a is a single string and b a list, and the group has no pointers key, so both
        // package forms and a missing field are read.
        val served = """{"name": "main", "packages": {"a": "1.0-1", "b": ["2.0-1", "3.0-1"]}, "revision": 4}"""
        val base = RepositoryApi.json.decodeFromString<VersionGroup>(served)
        assertEquals(listOf("2.0-1", "3.0-1"), base.versions("b"))
        // The newest version is the last one listed, 3.0-1.
        assertEquals("3.0-1", base.newest("b"))
        assertEquals(base, RepositoryApi.json.decodeFromString<VersionGroup>(RepositoryApi.json.encodeToString(base)))

        val ours = base.copy(packages = base.packages + ("a" to listOf("1.0-2")))
        // Theirs adds a pointer to a's old release 1.0-1, while ours swapped that release for
        // 1.0-2.
        val theirs = base.copy(packages = base.packages - "b", pointers = mapOf("a" to mapOf("1.x" to "1.0-1")))
        val merged = threeWay(GroupContent.of(base), GroupContent.of(ours), GroupContent.of(theirs))
        // Theirs dropped b and pointed a 1.x at the release ours replaced, so that pointer is dropped and reported.
        assertEquals(mapOf("a" to listOf("1.0-2")), merged.content.packages)
        assertEquals(emptyMap<String, Map<String, String>>(), merged.content.pointers)
        assertEquals(listOf("a 1.x: points to 1.0-1 meanwhile, which this change removes"), merged.conflicts.map { it.toString() })
    }
}
