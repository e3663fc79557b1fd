package build.plinto.repository.api

/**
 * One side of a group comparison: the pins per package, the main package, the pointer lines and the held versions.
 */
data class GroupContent(val packages: Map<String, List<String>>, val main: String?, val pointers: Map<String, Map<String, String>> = emptyMap(), val held: Map<String, List<String>> = emptyMap()) {

    /** Same main, pins, pointers and held versions. */
    fun sameAs(other: GroupContent): Boolean = main == other.main
        && changesTo(other).isEmpty()
        && pointerChangesTo(other).isEmpty()
        && holds(held) == holds(other.held)

    /**
     * What is wrong with this content, in words: a pointer on a line that isn't a valid pointer line, a pointer
     * to a version the group doesn't pin, a pointer on a line the group already pins, a version held more than
     * once, or a held version the group doesn't pin. Empty means fine.
     */
    fun problems(): List<String> {
        val out = mutableListOf<String>()
        for ((group, entries) in pointers) {
            val pinned = packages[group].orEmpty()
            for ((line, version) in entries) {
                if (!RepositoryApi.isValidPointerLine(line)) {
                    out += "$group $line is not a line to point: letters, digits and dots, such as 25, 4.x or v0, not ending in -<number>"
                    continue
                }
                // The later line check only runs for pointers that target a pinned version, so
                // each pointer gets at most one problem.
                if (version !in pinned) {
                    out += "$group $line points to $version, which the group doesn't pin" + if (pinned.isEmpty()) "" else " (it pins ${pinned.joinToString()})"
                    continue
                }
                // A pin with no recognisable line counts as its own line, so a pointer named like
                // a bare pin also clashes.
                val pinnedOnLine = pinned.firstOrNull { (ReleaseVersions.line(it) ?: it) == line }
                if (pinnedOnLine != null) out += "$group $line is the line of $group $pinnedOnLine in the group, so it can't be a pointer too"
            }
        }
        for ((group, held) in held) {
            // Duplicates are reported once per group, listing every held version, not each
            // repeated one.
            if (held.size != held.distinct().size) out.add("$group holds a version more than once: ${held.joinToString()}")
            for (version in held.filterNot { it in packages[group].orEmpty() }) {
                out.add("$group $version is held, but the group doesn't pin it")
            }
        }
        return out
    }

    /** Which pointer lines changed and how. A pointer isn't a pin, so it isn't part of [changesTo]. */
    fun pointerChangesTo(other: GroupContent): List<PointerChange> =
        pointerLines(pointers, other.pointers).mapNotNull { (group, line) ->
            val ours = pointers[group]?.get(line)
            val theirs = other.pointers[group]?.get(line)
            // A pointer present on one side only shows up with null on the other.
            if (ours == theirs) null else PointerChange(group, line, ours, theirs)
        }

    /** Which packages' pins changed and how; a package may exist on only one side. */
    fun changesTo(other: GroupContent): List<PinChange> =
        (packages.keys + other.packages.keys).sorted().mapNotNull { group ->
            val ours = packages[group]
            val theirs = other.packages[group]
            if (samePins(ours, theirs)) null else PinChange(group, ours, theirs)
        }

    /**
     * The pin sets with these lines applied. It edits the pins, not the holds; [withHeldPinned] then drops
     * any hold whose version left the pins.
     */
    fun withLines(changes: Collection<LineChange>): GroupContent {
        val result = packages.toMutableMap()
        for ((group, changed) in changes.groupBy { it.name }) {
            val lines = linesOf(result[group]).orEmpty().toMutableMap()
            for (change in changed) {
                if (change.theirs == null) {
                    // Changes apply in order, so a later change for the same line wins over an
                    // earlier one.
                    lines.remove(change.line); continue
                }
                lines[change.line] = change.theirs
            }
            // The empty-string line holds unreleased pins; it is left out of the pin list but
            // still keeps the package a member with no released versions.
            val released = lines.filterKeys { it != "" }.values.flatten()
            when {
                released.isNotEmpty() -> result[group] = released
                "" in lines -> result[group] = emptyList()   // no released versions left: still a member
                else -> result.remove(group)
            }
        }
        // Holds are filtered afterwards so a line removed here can't leave a hold on a version no
        // longer pinned.
        return copy(packages = result).withHeldPinned()
    }

    /**
     * The pointer sets with these lines applied; a change without a target removes the line, and a package
     * left without pointers is dropped.
     */
    fun withPointers(changes: Collection<PointerLine>): GroupContent {
        // Inner maps are copied so edits never reach this instance's pointers.
        val result = pointers.mapValuesTo(mutableMapOf()) { it.value.toMutableMap() }
        for (change in changes) {
            val lines = result.getOrPut(change.name) { mutableMapOf() }
            if (change.theirs == null) {
                lines.remove(change.line); continue
            }
            lines[change.line] = change.theirs
        }
        // A package whose last pointer was removed is dropped, so an empty map never differs from
        // an absent one in pointerChangesTo.
        return copy(pointers = result.filterValues { it.isNotEmpty() })
    }

    /** Drops any hold aimed at a version that is no longer in the pins. */
    fun withHeldPinned(): GroupContent {
        val pinned = held.mapValues { (group, versions) ->
            val pins = packages[group].orEmpty()
            versions.filter { it in pins }
        }
        return copy(held = pinned.filterValues { it.isNotEmpty() })
    }

    companion object {
        fun of(group: VersionGroup) = GroupContent(group.packages, group.main, group.pointers, group.held)
        fun of(revision: Revision) = GroupContent(revision.packages, revision.main, revision.pointers, revision.held)

        /**
         * Sorted by group, then by line in version order, so for example 4.x sorts by version
         * rather than as text.
         */
        private val POINTER_LINE_ORDER = compareBy<Pair<String, String>> { it.first }
            .then(compareBy(RepositoryApi.VERSION_ORDER) { it.second })

        /**
         * Pins compare as sets, so order and duplicates don't count as a change; a package missing
         * on one side only equals one missing on the other, while null and an empty list differ.
         */
        fun samePins(a: List<String>?, b: List<String>?): Boolean =
            if (a != null && b != null) a.toSet() == b.toSet() else a == b

        /** The `group line` keys of every pointer in these maps, sorted so a diff reads the same way twice. */
        fun pointerLines(vararg maps: Map<String, Map<String, String>>): List<Pair<String, String>> =
            maps.flatMap { map -> map.flatMap { (group, lines) -> lines.keys.map { group to it } } }
                .distinct()
                .sortedWith(POINTER_LINE_ORDER)

        /** What is being held on, as pairs, so a comparison is about the set and not its order. */
        fun holds(held: Map<String, List<String>>): Set<Pair<String, String>> =
            held.flatMap { (group, versions) -> versions.map { group to it } }.toSet()
    }
}
