/*
 * Records the outcome of building one project: its identity, status, optional duration, output
 * paths, and name-to-version maps of dependencies and pins used.
 */
package build.plinto.engine

import build.plinto.repository.api.PackageOrigin
import java.nio.file.Path

/**
 * Every field from error onward defaults to null or empty, so callers set only those that apply.
 */
data class ProjectResult(
    val name: String,
    val version: String,
    val build: String,
    val status: ProjectStatus,
    val durationMs: Long?,
    val outputs: List<Path>,
    val dependencies: Map<String, String>,
    val pinsUsed: Map<String, String>,
    val error: String? = null,
    val platforms: Map<Path, String> = emptyMap(),
    /** Where the package came from, if known. */
    val origin: PackageOrigin? = null,
    val deployables: List<Deployable> = emptyList(),
    val pointersUsed: Map<String, String> = emptyMap(),
)
