/*
 * Serializable holder for a single Long, base, which may be null.
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

@Serializable
public data class MergeBase(
  public val base: Long?,
)
