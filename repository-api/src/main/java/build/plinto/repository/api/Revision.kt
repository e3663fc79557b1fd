package build.plinto.repository.api

import kotlinx.serialization.Serializable

/** One published state of the version group [versionGroup], as it was made. */
@Serializable
data class Revision(
    val id: Long,
    val versionGroup: String,
    @Serializable(PinsSerializer::class) val packages: Map<String, List<String>>,
    val main: String? = null,
    val pointers: Map<String, Map<String, String>> = emptyMap(),
    val held: Map<String, List<String>> = emptyMap(),
) {
    /** The group as this revision left it, at this revision. */
    fun group(): VersionGroup = VersionGroup(versionGroup, packages, main, pointers, held, id)
}
