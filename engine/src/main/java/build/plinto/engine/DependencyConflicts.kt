package build.plinto.engine

import build.plinto.repository.api.RepositoryApi

/**
 * The dependency-conflict report: a project can use only one version of each
 * package, so where its dependencies ask for more than one, the dependency
 * trees that ask for each version are shown, followed by a
 * `dependency-resolution` block to pick one version per package.
 */
object DependencyConflicts {

    fun message(
        project: String,
        conflicts: Map<String, Map<String, List<PackageResolver.Ask>>>
    ): String {
        // the release lines to choose between, per package
        val versions = conflicts.mapValues { (_, byRelease) ->
            byRelease.values.map { asks -> asks.map { it.version }.distinct().joinToString("/") }
        }

        val lines = mutableListOf<String>()
        val single = conflicts.size == 1
        if (single) {
            // With exactly one conflict the package is named in the heading and per-package
            // headers are skipped.
            val (name, shown) = versions.entries.single()
            lines += "$project uses $name ${shown.joinToString(" and ")}, but a project can use only one version of a package:"
        } else {
            lines += "$project uses more than one version of ${conflicts.size} packages, but a project can use only one version of each:"
        }
        for ((name, byRelease) in conflicts) {
            if (!single) lines += "$name ${versions.getValue(name).joinToString(" and ")}:"
            // the dependency trees that ask for each line, with the version asked for
            val paths = byRelease.values.flatten()
                .map { it.path + "$name ${it.version}" }
            lines += tree(paths).map { "  $it" }
        }
        lines += "Pick ${if (single) "one" else "one of each"} in $project's plinto.conf (any version the group has):"
        lines += "  dependency-resolution: {"
        // prefer the line the project asks for directly, else the highest release
        val picks = conflicts.map { (name, byRelease) ->
            val own = byRelease.values.firstOrNull { asks -> asks.any { it.path == listOf(project) } }
            // A direct ask from the project wins outright; otherwise the release line whose key
            // sorts highest under VERSION_ORDER is suggested.
            val pick = own ?: byRelease.entries.maxWith(compareBy(RepositoryApi.VERSION_ORDER) { it.key }).value
            // Identity comparison, so a different release line with equal contents is still listed
            // as an alternative.
            val others = byRelease.values.filter { it !== pick }
                .map { it.first().version }.distinct()
            "$name = ${pick.first().version}" to "# or ${others.joinToString(" or ")}"
        }
        // Pads every entry to the longest one so the trailing comments line up in one column.
        val width = picks.maxOf { it.first.length }
        for ((entry, comment) in picks) lines += "    ${entry.padEnd(width)}   $comment"
        lines += "  }"
        return lines.joinToString("\n")
    }

    /** The dependency paths that need one package, as a tree drawn down from its roots. */
    fun tree(paths: List<List<String>>): List<String> {
        class Node(val label: String) {
            val children = LinkedHashMap<String, Node>()
        }
        // The root label comes from the first path only; every path is assumed to start at the
        // same root, and an empty list or empty first path throws.
        val root = Node(paths.first().first())
        for (path in paths) path.drop(1).fold(root) { node, label ->
            node.children.getOrPut(label) { Node(label) }
        }

        val lines = mutableListOf(root.label)
        fun render(node: Node, indent: String) {
            // LinkedHashMap keeps children in first-seen order, so shared path prefixes merge and
            // the tree follows the input order.
            node.children.values.forEachIndexed { i, child ->
                val last = i == node.children.size - 1
                lines += indent + (if (last) "└── " else "├── ") + child.label
                // A last child gets blank indentation below it so no vertical bar continues past
                // the end of its branch.
                render(child, indent + if (last) "    " else "│   ")
            }
        }
        render(root, "")
        return lines
    }
}
