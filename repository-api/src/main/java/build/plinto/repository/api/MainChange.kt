/*
 * Holds three nullable strings, base, ours and theirs, that kotlinx.serialization can serialize.
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

@Serializable
public data class MainChange(
  public val base: String?,
  public val ours: String?,
  public val theirs: String?,
)
