/*
 * Serializable value class carrying one boolean flag, tracksCatalog, compared by value.
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

@Serializable
public data class MainTracking(
  public val tracksCatalog: Boolean,
)
