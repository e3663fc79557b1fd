package build.plinto.engine

import build.plinto.config.Dependency

/** Which of a package's versions a dependency selects. */
object VersionSelection {
    /** The [versions] that [dependency] matches: its version itself, or its release builds. */
    fun matching(dependency: Dependency.Package, versions: List<String>): List<String> = versions.filter(dependency::matches)
}
