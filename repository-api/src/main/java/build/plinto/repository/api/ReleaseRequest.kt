package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * The payload that creates a release: its resolved dependencies (coordinate → locked
 * coordinate+version), its files, and the [source] it was built from, if any.
 */
@Serializable
data class ReleaseRequest(
    val dependencies: Map<String, String> = emptyMap(),
    val files: List<PackageFile> = emptyList(),
    val source: PackageSource? = null,
    /** The release's origin identity. */
    val origin: PackageOrigin? = null,
    /** The deployables this release carries. */
    val deployables: List<PackageDeployable> = emptyList(),
    /** The source build's target label. */
    val target: String? = null,
    /** The commit the release was built from. */
    val commit: String? = null,
)
