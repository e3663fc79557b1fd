package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * Package metadata.
 *
 * Describes a versioned package, its dependencies, files and deployables.
 */
@Serializable
data class PackageMetadata(
    val name: String,
    val version: String,
    val dependencies: Map<String, String> = emptyMap(),
    val files: List<PackageFile> = emptyList(),
    val source: PackageSource? = null,
    // All optional, so input without them still deserializes.
    val origin: PackageOrigin? = null,
    val deployables: List<PackageDeployable> = emptyList(),
    val target: String? = null,
    val releasedAt: String? = null,
    val commit: String? = null
)
