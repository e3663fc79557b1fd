package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * Metadata describing a single released build of an application.
 *
 * @property id The identifier of this build.
 */
@Serializable
public data class ReleaseBuild(
    val id: String,
    val versionGroup: String,
    val baseRevision: Long? = null,
)
