package build.plinto.repository.api

/** Describes one side the way it reads in a merge conflict: the releases it pins for that package,
 * "no release" when it lists the package without any release, and "not in the group" when that side
 * has no entry for the package. */
internal fun describeVersions(versions: List<String>?): String = when {
    versions == null -> "not in the group"
    versions.isEmpty() -> "no release"
    else -> versions.joinToString(" and ")
}

/** The line a release merges within: the line [ReleaseVersions] reports, or else everything before
 * the last dot. */
fun mergeLine(version: String): String = ReleaseVersions.line(version) ?: version.substringBeforeLast('.')

/** A package's releases grouped by line; null when the group does not pin it at all. */
internal fun linesOf(versions: List<String>?): Map<String, List<String>>? = when {
    versions == null -> null
    // A package listed without releases becomes a single line keyed by the empty string, so it
    // still takes part in line-by-line comparison instead of looking absent.
    versions.isEmpty() -> mapOf("" to emptyList())
    else -> versions.groupBy(::mergeLine)
}

/**
 * A three-way merge of [base], [ours] and [theirs]. Packages, the main package and pointers are merged
 * item by item: an item only one side changed takes that side's value, an item both sides changed the
 * same way takes that value, and an item the two sides changed differently is reported as a conflict
 * and takes theirs. Pointers and holds left without their package release are dropped and reported.
 */
fun threeWay(base: GroupContent, ours: GroupContent, theirs: GroupContent): ThreeWay {
    val conflicts = mutableListOf<Conflict>()

    val packages = linkedMapOf<String, List<String>>()
    for (name in (theirs.packages.keys + ours.packages.keys + base.packages.keys).distinct()) {
        val b = base.packages[name]
        val o = ours.packages[name]
        val t = theirs.packages[name]
        val merged = when {
            // Checks run in this order so that when ours left the pins as in base, theirs wins
            // even if theirs also equals ours; a null result means the package is removed.
            GroupContent.samePins(o, b) -> t
            GroupContent.samePins(t, b) -> o
            GroupContent.samePins(o, t) -> o
            else -> {
                conflicts += Conflict(
                    name = name,
                    base = describeVersions(b), ours = describeVersions(o), theirs = describeVersions(t)
                )
                t
            }
        }
        if (merged != null) packages[name] = merged
    }

    val main = when {
        // Comparing ours to base first means an unchanged ours always yields theirs, including
        // theirs being null.
        ours.main == base.main -> theirs.main
        theirs.main == base.main || ours.main == theirs.main -> ours.main
        else -> {
            conflicts += Conflict(
                name = Conflict.MAIN,
                base = base.main ?: "none", ours = ours.main ?: "none", theirs = theirs.main ?: "none"
            )
            theirs.main
        }
    }

    // Same rule, one level down: each pointer line is merged on its own.
    val pointers = linkedMapOf<String, MutableMap<String, String>>()
    // Lines are taken from all three sides, so a line only base has is still visited and can come
    // out removed.
    for ((name, line) in GroupContent.pointerLines(theirs.pointers, ours.pointers, base.pointers)) {
        val b = base.pointers[name]?.get(line)
        val o = ours.pointers[name]?.get(line)
        val t = theirs.pointers[name]?.get(line)
        val merged = when {
            o == b -> t
            t == b || o == t -> o
            else -> {
                conflicts += Conflict(
                    name = "$name $line",
                    base = b ?: "no pointer", ours = o ?: "no pointer", theirs = t ?: "no pointer"
                )
                t
            }
        }
        // A null result removes the pointer line; the inner map is created only for lines that
        // survive.
        if (merged != null) pointers.getOrPut(name) { linkedMapOf() }[line] = merged
    }

    // A pointer to a release the merged group no longer pins is dropped, and reported unless its line
    // already conflicted.
    for ((name, line) in GroupContent.pointerLines(pointers)) {
        val target = pointers.getValue(name).getValue(line)
        val planned = packages[name] ?: emptyList()
        // Both sides can point to a release that exists in neither the merged package list nor
        // base, for example when theirs removed the release ours kept pointing to; such a pointer
        // must not survive the merge.
        if (target !in planned) {
            pointers.getValue(name).remove(line)
            // A line that already conflicted has a report naming it, so it is not reported a
            // second time.
            if (conflicts.none { it.name == "$name $line" }) {
                val o = ours.pointers[name]?.get(line)
                val t = theirs.pointers[name]?.get(line)
                // Whether ours still pinned the target tells which side dropped the release: if
                // ours had it, theirs removed it meanwhile; otherwise this change removed it.
                val wasHeldMeanwhile = target in (ours.packages[name] ?: emptyList())
                val why = if (wasHeldMeanwhile)
                    "points to $target here, which the group no longer pins meanwhile"
                else
                    "points to $target meanwhile, which this change removes"
                conflicts += Conflict(
                    name = "$name $line",
                    base = base.pointers[name]?.get(line) ?: "no pointer", ours = o ?: "no pointer",
                    theirs = t ?: "no pointer",
                    why = why
                )
            }
        }
    }

    val (b, o, t) = listOf(base, ours, theirs).map { GroupContent.holds(it.held) }
    // A hold follows ours where ours changed it relative to base, and theirs otherwise.
    val held = (b + o + t)
        .filter { if ((it in o) == (it in b)) it in t else it in o }

    // A hold whose release the merged group no longer pins is dropped and reported.
    for ((name, version) in held.filter { (name, version) -> version !in (packages[name] ?: emptyList()) }) {
        val why = if ((name to version) in o) "held here, but no longer in the group meanwhile"
        else "held meanwhile, which this change removes"
        // A hold has no per-side value to show, so the sides are left empty and only the reason is
        // given.
        conflicts += Conflict(name = "$name $version", base = "", ours = "", theirs = "", why = why)
    }

    val kept = held
        .filter { (name, version) -> version in (packages[name] ?: emptyList()) }
        .groupBy({ it.first }) { it.second }

    // A package whose pointers were all dropped keeps no empty map.
    val pointersFinal = pointers.filterValues { it.isNotEmpty() }

    return ThreeWay(
        GroupContent(packages = packages, main = main, pointers = pointersFinal, held = kept),
        conflicts
    )
}

/** How a pointer target reads in a conflict: "no pointer" rather than null. */
internal fun pointed(target: String?): String = target?.let { "→ $it" } ?: "no pointer"

/**
 * Sorts the differences between [ours] and [theirs] relative to [base] line by line: lines only theirs
 * changed are incoming (or held back when ours holds one of its releases), lines both changed
 * differently are conflicts. Releases and pointer targets are compared through [identity].
 */
fun mergeLines(
    base: GroupContent,
    ours: GroupContent,
    theirs: GroupContent,
    identity: (String, String) -> String = { _, version -> version }
): LineMerge {
    /** Compares two sets of pinned releases by their identity rather than their spelling; a missing
     * side is compared literally. */
    fun same(name: String, x: List<String>?, y: List<String>?): Boolean =
        if (x == null || y == null) x == y
        else x.map { identity(name, it) }.sorted() == y.map { identity(name, it) }.sorted()

    // Pointer targets are single releases, compared through the same identity as pinned releases.
    fun same(name: String, x: String?, y: String?): Boolean =
        if (x == null || y == null) x == y else identity(name, x) == identity(name, y)

    val incoming = mutableListOf<LineChange>()
    val conflicts = mutableListOf<LineChange>()
    val heldBack = mutableListOf<LineChange>()
    for (name in (base.packages.keys + ours.packages.keys + theirs.packages.keys).sorted()) {
        val b = linesOf(base.packages[name])
        val o = linesOf(ours.packages[name])
        val t = linesOf(theirs.packages[name])
        // Lines are ordered by release order, so changes for older lines come before newer ones.
        val lines = ((b ?: emptyMap()).keys + (o ?: emptyMap()).keys + (t ?: emptyMap()).keys)
            .sortedWith(RepositoryApi.VERSION_ORDER)
        for (line in lines) {
            val change = LineChange(name, line, b?.get(line), o?.get(line), t?.get(line))
            when {
                same(name, change.ours, change.base) -> if (!same(name, change.theirs, change.base)) {
                    // A line only theirs changed is held back when any release ours pins on that
                    // line is held for the package.
                    if ((change.ours ?: emptyList()).any { it in (ours.held[name] ?: emptyList()) }) heldBack += change
                    else incoming += change
                }
                // Reached only when ours differs from base; a conflict needs theirs to differ from
                // both base and ours, otherwise ours already has the result.
                !same(name, change.theirs, change.base) && !same(name, change.theirs, change.ours) ->
                    conflicts += change
            }
        }
    }

    val pointersIncoming = mutableListOf<PointerLine>()
    val pointerConflicts = mutableListOf<PointerLine>()
    for ((name, line) in GroupContent.pointerLines(base.pointers, ours.pointers, theirs.pointers)) {
        val change = PointerLine(
            name, line,
            base.pointers[name]?.get(line), ours.pointers[name]?.get(line), theirs.pointers[name]?.get(line)
        )
        when {
            same(name, change.ours, change.base) ->
                if (!same(name, change.theirs, change.base)) pointersIncoming += change
            !same(name, change.theirs, change.base) && !same(name, change.theirs, change.ours) ->
                pointerConflicts += change
        }
    }

    val main = MainChange(base.main, ours.main, theirs.main)
    return LineMerge(
        incoming,
        conflicts,
        main.takeIf { ours.main == base.main && theirs.main != base.main },
        main.takeIf { ours.main != base.main && theirs.main != base.main && ours.main != theirs.main },
        pointersIncoming,
        pointerConflicts,
        heldBack
    )
}
