package build.plinto.engine.model

import java.nio.file.Path

/**
 * The complete picture of one workspace: its projects and libraries, with the
 * settings files, pins and pointers the model was built from.
 */
data class WorkspaceModel(
    val dir: Path,
    val versionGroup: String?,
    val repository: String?,
    val projects: List<ProjectModel>,
    val libraries: List<LibraryModel>,
    /** Artifact pins this model was built against. */
    val pinsUsed: Map<String, String>,
    /** Settings files of the workspace. */
    val settingsFiles: List<Path>,
    /** Pointers this model was built against; empty when none were given. */
    val pointersUsed: Map<String, String> = emptyMap(),
) {
    /** Distinct JDKs the projects ask for, in first-seen order. */
    val jdks: List<JdkModel>
        get() = projects.mapNotNull { it.jdk }.distinct()
}
