/*
 * Serializable holder for a single error message string.
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: String)
