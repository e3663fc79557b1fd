package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * A deployable artifact within a package release.
 */
@Serializable
data class PackageDeployable(
    val name: String,
    val format: String,
    val platform: String? = null,
    val sha256: String = "",
    val size: Long = 0,
)
