package build.plinto.plugin

import java.nio.file.Path

/**
 * A library a build uses: a workspace project's release (with its [projectDir]) or a package, its [files] and
 * [directories], the [libraries] it uses by name, and its modules by ecosystem.
 */
data class ResolvedLibrary(
    val name: String,
    val version: String,
    val projectDir: Path?,
    val files: List<Path>,
    val directories: List<Path>,
    val libraries: List<String>,
    val modules: Map<String, List<ModuleDependency>>,
)
