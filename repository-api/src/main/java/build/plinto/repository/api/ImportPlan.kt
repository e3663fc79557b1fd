package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * The plan for importing [root] at [version], with one entry per package it involves.
 */
@Serializable
public data class ImportPlan(
    val root: PackageOrigin,
    val version: String,
    val packages: List<PlannedImport>,
) {
    /**
     * A message naming every artifact whose name clashes, one per line,
     * or null when no planned package has a clash.
     */
    public fun clashes(): String? {
        // A package counts as clashing only when its clash is non-null.
        val clashing = packages.filter { it.clash != null }
        if (clashing.isEmpty()) return null
        // Each clash goes on its own indented line after the header, so two clashing packages give
        // the header plus two "\n  id: clash" lines; order follows packages.
        return CLASHES + clashing.joinToString("") { "\n  ${it.origin.id}: ${it.clash}" }
    }

    public companion object {
        const val CLASHES = "names clash; give these artifacts names of their own:"
    }
}
