/*
 * Serializable package record: name, version strings, optional targets map, and default group
 * "main".
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

@Serializable
data class PackageVersions(
    val name: String,
    val versions: List<String>,
    val targets: Map<String, String> = emptyMap(),
    val defaultGroup: String = "main",
)
