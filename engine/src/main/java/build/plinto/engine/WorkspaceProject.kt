package build.plinto.engine

import build.plinto.config.ProjectConfig
import java.nio.file.Path

/**
 * A released project's dir is the workspace's dependencies directory resolved by the project's
 * name.
 */
data class WorkspaceProject(
    val dir: Path,
    val config: ProjectConfig,
    /** Listed as released in the workspace config rather than hosted in the workspace. */
    val released: Boolean = false,
)
