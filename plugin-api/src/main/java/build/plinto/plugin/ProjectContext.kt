package build.plinto.plugin

import build.plinto.config.ProjectConfig
import java.nio.file.Path

/** A project as a plugin sees it: its configuration, folders, logger, settings and build packages. */
interface ProjectContext {
    val project: ProjectConfig
    val projectDir: Path

    /** Where the build puts what it makes. */
    val outputDir: Path
    val logger: BuildLogger
    val settings: BuildSettings

    /** The build-dependency package [name], or null when the build has none of that name. */
    fun buildPackage(name: String): ResolvedPackage?
}
