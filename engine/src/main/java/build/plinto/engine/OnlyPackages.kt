/*
 * Finds dependencies declared as Maven coordinates or as Go or crate modules instead of packages,
 * and turns them into messages. rawEntries collects them from all three dependency lists. check
 * then rejects the config, reproduced emits warnings instead, and fromMavenCentral and broughtBy
 * build BuildFailure texts. All of these share the key, source, fix and command helpers for naming
 * each entry, where it comes from and how to import it.
 */
package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.config.Dependency
import build.plinto.config.ProjectConfig
import build.plinto.plugin.BuildFailure

object OnlyPackages {
    /**
     * Order is main, then test, then build dependencies, and duplicates are kept.
     * Dependency.Package entries are dropped.
     */
    fun rawEntries(project: ProjectConfig): List<Dependency> =
        (project.dependencies + project.testDependencies + project.buildDependencies)
            .filter { it is Dependency.Maven || it is Dependency.Module }

    fun check(project: ProjectConfig) {
        val raws = rawEntries(project)
        // An empty list returns without throwing.
        val first = raws.firstOrNull() ?: return
        // One entry gives the single problem sentence. Two or more give a count header and one
        // indented line per entry. The exception always points at the first entry's position.
        throw ConfException(
            if (raws.size == 1) problem(first)
            else "${raws.size} entries are fetched from outside plinto's packages, " +
                "which builds no longer do:\n" + raws.joinToString("\n") { "  ${key(it)} " +
                "(${it.position}): ${source(it)}; ${fix(it)}" },
            first.position)
    }

    private fun key(dependency: Dependency): String = when (dependency) {
        is Dependency.Package -> dependency.name
        is Dependency.Maven -> "Maven-${dependency.group}:${dependency.artifact}"
        is Dependency.Module -> dependency.key
    }

    private fun source(dependency: Dependency): String =
        if (dependency is Dependency.Module) {
            // Any Module whose ecosystem is not exactly "Go" is reported as coming from crates.io.
            if (dependency.ecosystem == "Go") "the Go proxy" else "crates.io"
        } else {
            "Maven Central"
        }

    private fun fix(dependency: Dependency): String =
        "depend on the package the version group imported it as (plinto migrate rewrites it), " +
            "or import it (${command(dependency)})"

    /**
     * The Module branch repeats the Go check from source, so the import subcommand matches the
     * reported origin.
     */
    private fun command(dependency: Dependency): String =
        when (dependency) {
            is Dependency.Module ->
                if (dependency.ecosystem == "Go") "plinto import go ${dependency.path}@${dependency.version}"
                else "plinto import crate ${dependency.path}@${dependency.version}"
            is Dependency.Maven -> "plinto import maven ${dependency.coordinates}"
            is Dependency.Package -> "plinto import"
        }

    fun problem(dependency: Dependency): String =
        "${key(dependency)} is fetched from ${source(dependency)}, " +
            "which builds no longer do: ${fix(dependency)}"

    /**
     * One diagnostic per raw entry, saying where the entry is still fetched from when
     * reproducing an earlier build.
     */
    fun reproduced(project: ProjectConfig): List<String> =
        rawEntries(project).map { dependency ->
            "plinto.conf:${dependency.position}: ${key(dependency)} = ${dependency.version}, " +
                "which builds now reject; reproducing, it comes from ${source(dependency)} " +
                "as it did then"
        }

    /** The failure for [by] fetching [coordinates] from Maven Central, each with its reason from [why]. */
    fun fromMavenCentral(
        by: String,
        coordinates: Collection<String>,
        why: (String) -> String? = { null },
    ): BuildFailure {
        // A coordinate passed twice, e.g. ["a:b:1", "a:b:1"], is listed once and worded with "it".
        // Coordinates must be non-empty, since all.first() below throws on an empty list.
        val all = coordinates.distinct()
        val listed = all.joinToString {
            // With the default why, which returns null, only the bare coordinate is listed.
            val reason = why(it)
            if (reason != null) "$it ($reason)" else it
        }
        return BuildFailure(
            "$by $listed from Maven Central, which builds no longer do: " +
                "import ${if (all.size == 1) "it" else "each"} " +
                "(plinto import maven ${all.first()}) so the version group " +
                "has ${if (all.size == 1) "its package" else "their packages"}")
    }

    /** The failure for [by] depending on [dependency], which is fetched from outside plinto's packages. */
    fun broughtBy(by: String, dependency: Dependency): BuildFailure =
        BuildFailure(
            "$by depends on ${key(dependency)} = ${dependency.version}, " +
                "which ${source(dependency)} would serve, and builds no longer fetch from there: " +
                "release a $by that depends on packages, or import it (${command(dependency)})")
}
