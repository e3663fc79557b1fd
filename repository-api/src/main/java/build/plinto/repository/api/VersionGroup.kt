package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * A version group as the repository serves it: the releases it pins per package, its main package, its pointer
 * lines (package → line → release), the releases it holds on to, and the revision it is at.
 */
@Serializable
data class VersionGroup(
    val name: String,
    @Serializable(PinsSerializer::class) val packages: Map<String, List<String>>,
    val main: String? = null,
    val pointers: Map<String, Map<String, String>> = emptyMap(),
    val held: Map<String, List<String>> = emptyMap(),
    val revision: Long? = null,
) {
    /** The releases the group pins of [name]; none when it doesn't list it. */
    fun versions(name: String): List<String> = packages[name].orEmpty()

    /** The release that [name]'s pointer [line] points to, or null when there is no such pointer. */
    fun pointer(name: String, line: String): String? = pointers[name]?.get(line)

    /** The newest release of [name] the group pins, in [RepositoryApi.VERSION_ORDER]; null when it pins none. */
    fun newest(name: String): String? = versions(name).maxWithOrNull(RepositoryApi.VERSION_ORDER)
}
