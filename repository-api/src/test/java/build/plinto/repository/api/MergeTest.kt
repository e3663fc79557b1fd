/*
 * Exercises the merges of a version group's content: threeWay joins two edits of one base and
 * reports conflicts, and mergeLines sorts changes per release line into incoming, conflicting and
 * held-back ones, which withLines and withPointers then apply. The last tests check one content's
 * problems and its changes to another. Each builds a base, an ours and a theirs, or one crafted
 * group, and compares the result with exact descriptions.
 */
package build.plinto.repository.api

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MergeTest {
    @Test
    fun `a three-way merge takes each side's changes`() {
        // GroupContent takes packages, main, pointers and held in that order; the later ones
        // default to empty.
        val base = GroupContent(mapOf("a" to listOf("1-1"), "b" to listOf("2-1")), "a")
        // Ours and theirs change different things, so the merge keeps both sides' changes with no
        // conflict.
        val ours = base.copy(packages = base.packages + ("a" to listOf("1-2")))
        val theirs = base.copy(packages = base.packages + ("c" to listOf("3-1")), main = "b")
        val merged = threeWay(base, ours, theirs)
        assertEquals(emptyList<Conflict>(), merged.conflicts)
        assertEquals(GroupContent(mapOf("a" to listOf("1-2"), "b" to listOf("2-1"), "c" to listOf("3-1")), "b"), merged.content)
    }

    @Test
    fun `a three-way merge reports pins, main and pointers both sides changed, and takes theirs`() {
        val base = GroupContent(mapOf("a" to listOf("1-1", "2-1")), "a", mapOf("a" to mapOf("stable" to "1-1")))
        val ours = GroupContent(mapOf("a" to listOf("1-2", "2-1")), "x", mapOf("a" to mapOf("stable" to "1-2")))
        val theirs = GroupContent(mapOf("a" to listOf("1-3", "2-1")), "y", mapOf("a" to mapOf("stable" to "2-1")))
        val merged = threeWay(base, ours, theirs)
        assertEquals(
            listOf(
                "a: 1-1 and 2-1 → 1-2 and 2-1 here, → 1-3 and 2-1 meanwhile",
                "main package: a → x here, → y meanwhile",
                "a stable: 1-1 → 1-2 here, → 2-1 meanwhile",
            ),
            merged.conflicts.map { it.toString() },
        )
        assertEquals(theirs, merged.content)
    }

    @Test
    fun `a pointer and a hold left without their release are dropped and reported`() {
        // Ours points lts at 1-1 and holds it while theirs stops pinning 1-1; the merge drops both
        // and reports each.
        val base = GroupContent(mapOf("a" to listOf("1-1", "1-2")), null)
        val ours = base.copy(pointers = mapOf("a" to mapOf("lts" to "1-1")), held = mapOf("a" to listOf("1-1")))
        val theirs = base.copy(packages = mapOf("a" to listOf("1-2")))
        val merged = threeWay(base, ours, theirs)
        assertEquals(
            listOf("a lts: points to 1-1 here, which the group no longer pins meanwhile", "a 1-1: held here, but no longer in the group meanwhile"),
            merged.conflicts.map { it.toString() },
        )
        assertEquals(GroupContent(mapOf("a" to listOf("1-2")), null), merged.content)
    }

    @Test
    fun `merging lines sorts incoming lines, conflicts, held back lines and pointers, which then apply`() {
        val base = GroupContent(
            mapOf("a" to listOf("1.0-1", "2.0-1"), "b" to listOf("1-1"), "c" to listOf("5-1")), "m", mapOf("a" to mapOf("lts" to "1.0-1")),
        )
        // Ours changes only a's 2.0 line and holds c at 5-1; theirs moves every line, a's lts
        // pointer and main.
        val ours = base.copy(packages = base.packages + ("a" to listOf("1.0-1", "2.0-2")), held = mapOf("c" to listOf("5-1")))
        val theirs = base.copy(
            packages = mapOf("a" to listOf("1.0-2", "2.0-3"), "b" to listOf("1-2"), "c" to listOf("5-2")), main = "n",
            pointers = mapOf("a" to mapOf("lts" to "1.0-2")),
        )
        val merge = mergeLines(base, ours, theirs)
        // A line that ours left as the base had it is incoming from theirs, as a 1.0 and b 1 are.
        assertEquals(listOf("a 1.0.x: 1.0-1 here, 1.0-2 there (1.0-1 before)", "b 1.x: 1-1 here, 1-2 there (1-1 before)"), merge.incoming.map { it.describe() })
        // a 2.0 moved on both sides, from 2.0-1 to 2.0-2 and to 2.0-3, so it is a conflict.
        assertEquals(listOf("a 2.0.x: 2.0-2 here, 2.0-3 there (2.0-1 before)"), merge.conflicts.map { it.describe() })
        // c 5 is unchanged here but held, so theirs' 5-2 is held back rather than incoming.
        assertEquals(listOf("c 5.x: 5-1 here, 5-2 there (5-1 before)"), merge.heldBack.map { it.describe() })
        assertEquals(listOf("a lts: → 1.0-1 here, → 1.0-2 there (→ 1.0-1 before)"), merge.pointersIncoming.map { it.describe() })
        // Main changed only there, so it is incoming and no conflict.
        assertEquals(MainChange("m", "m", "n"), merge.mainIncoming)
        assertEquals(null, merge.mainConflict)

        // Applying the incoming lines to ours gives a 1.0-2 beside ours' own 2.0-2, moves b, and
        // leaves c and its hold alone.
        val applied = ours.withLines(merge.incoming).withPointers(merge.pointersIncoming)
        assertEquals(mapOf("a" to listOf("1.0-2", "2.0-2"), "b" to listOf("1-2"), "c" to listOf("5-1")), applied.packages)
        assertEquals(mapOf("a" to mapOf("lts" to "1.0-2")), applied.pointers)
        assertEquals(mapOf("c" to listOf("5-1")), applied.held)
        // Three equal sides leave nothing to merge.
        assertTrue(mergeLines(base, base, base).isEmpty)
    }

    @Test
    fun `lines and pointers apply to a group's pins`() {
        val group = GroupContent(mapOf("x" to emptyList(), "y" to listOf("3-1")), null, mapOf("y" to mapOf("lts" to "3-1")), mapOf("y" to listOf("3-1")))
        val applied = group.withLines(listOf(LineChange("x", "1", null, null, listOf("1-1")), LineChange("y", "3", listOf("3-1"), listOf("3-1"), null)))
        assertEquals(mapOf("x" to listOf("1-1")), applied.packages)
        assertEquals(emptyMap<String, List<String>>(), applied.held)
        // A pointer line with no target removes lts, and y's then empty pointer map is dropped
        // too.
        assertEquals(emptyMap<String, Map<String, String>>(), applied.withPointers(listOf(PointerLine("y", "lts", "3-1", "3-1", null))).pointers)
        // Removing y's line leaves x listed with its empty pin list.
        assertEquals(mapOf("x" to emptyList<String>()), group.withLines(listOf(LineChange("y", "3", null, null, null))).packages)
    }

    @Test
    fun `a group's content tells its problems and its changes`() {
        // The pointers and holds are built so each kind of problem shows once; 4.x pointing to
        // 1.0-1 is the one valid pointer.
        val group = GroupContent(
            mapOf("a" to listOf("1.0-1"), "b" to listOf("2-1")), null,
            mapOf("a" to mapOf("1.0-1" to "1.0-1", "lts" to "9-9", "1.0" to "1.0-1", "4.x" to "1.0-1")),
            mapOf("a" to listOf("1.0-1", "1.0-1"), "b" to listOf("7")),
        )
        // The problems come in the order of the pointers as given, then the holds.
        assertEquals(
            listOf(
                "a 1.0-1 is not a line to point: letters, digits and dots, such as 25, 4.x or v0, not ending in -<number>",
                "a lts points to 9-9, which the group doesn't pin (it pins 1.0-1)",
                "a 1.0 is the line of a 1.0-1 in the group, so it can't be a pointer too",
                "a holds a version more than once: 1.0-1, 1.0-1",
                "b 7 is held, but the group doesn't pin it",
            ),
            group.problems(),
        )
        val other = GroupContent(mapOf("a" to listOf("1.0-2"), "c" to listOf("3-1")), null, mapOf("a" to mapOf("4.x" to "1.0-2", "v0" to "1.0-2")))
        // Pin changes are described per package in name order: changed, removed, added.
        assertEquals(listOf("a 1.0-1 → 1.0-2", "b removed (2-1)", "c added (3-1)"), group.changesTo(other).map { it.describe() })
        // Pointer changes come sorted by package, then line name, so 1.0 precedes 1.0-1, 4.x, lts
        // and v0.
        assertEquals(
            listOf("a 1.0 removed (→ 1.0-1)", "a 1.0-1 removed (→ 1.0-1)", "a 4.x → 1.0-2 (was 1.0-1)", "a lts removed (→ 9-9)", "a v0 added (→ 1.0-2)"),
            group.pointerChangesTo(other).map { it.describe() },
        )
        // sameAs ignores package order and a pin repeated in a list.
        assertTrue(group.sameAs(group.copy(packages = mapOf("b" to listOf("2-1", "2-1"), "a" to listOf("1.0-1")))))
    }
}
