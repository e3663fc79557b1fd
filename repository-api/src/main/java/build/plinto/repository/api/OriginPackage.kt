package build.plinto.repository.api

import kotlinx.serialization.Serializable

/** A package with its [PackageOrigin] and its versions. */
@Serializable
data class OriginPackage(
    val name: String,
    val origin: PackageOrigin,
    val versions: List<String>,
)
