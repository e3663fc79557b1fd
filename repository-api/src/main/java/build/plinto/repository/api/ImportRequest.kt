/*
 * Serializable payload describing one import, where only kind and coordinates must be supplied.
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults, so versionGroup becomes main and adopt becomes false.
 */
@Serializable
data class ImportRequest(
    val kind: String,
    val coordinates: String,
    val names: Map<String, String> = emptyMap() ,
    val versionGroup: String = "main",
    val features: List<String> = emptyList() ,
    val platforms: List<String> = emptyList() ,
    val point: List<String> = emptyList() ,
    val adopt: Boolean = false,
)
