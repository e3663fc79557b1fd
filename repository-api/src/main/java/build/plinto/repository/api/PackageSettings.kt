/*
 * Serializable package settings, where decoding input that lacks defaultGroup gives "main".
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

@Serializable
data class PackageSettings(
    val defaultGroup: String = "main",
)
