package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * An individual file within a package catalog entry.
 */
@Serializable
data class PackageFile(
    val name: String,
    val type: FileType,
    val platform: String? = null,
    val sha256: String = "",
    val size: Long = 0,
)
