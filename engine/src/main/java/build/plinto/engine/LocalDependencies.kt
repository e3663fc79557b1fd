package build.plinto.engine

/**
 * Dependencies that resolve against this build rather than by a name lookup against the catalog.
 */
data class LocalDependencies(
    val main: List<LocalLibrary> = emptyList(),
    val test: List<LocalLibrary> = emptyList(),
    /** Workspace package names. */
    val workspaceProjects: Set<String> = emptySet(),
    /** The local library dependencies of the build plugin. */
    val build: List<LocalLibrary> = emptyList(),
)
