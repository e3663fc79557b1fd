package build.plinto.repository.api

import kotlinx.serialization.Serializable

/** Copy of the file at [from]. */
@Serializable
data class FileCopy(val from: String)
