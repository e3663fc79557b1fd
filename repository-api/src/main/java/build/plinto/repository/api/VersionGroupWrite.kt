package build.plinto.repository.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * A version group to write.
 *
 * @property name   group name.
 * @property packages package name → pinned version-id(s); a single-version pin passes a
 *   one-element list.
 * @property main   main package name; optional.
 * @property build  build/identity string; optional.
 * @property message free-form label; optional.
 * @property from   optional.
 * @property merged optional.
 * @property pointers scope → (alias-name → group ID).
 * @property held   package name → held version-ids.
 * @property mergedCatalog opt-in to merge the group into the catalog. Defaults to `false`
 *   and is only encoded when `true`.
 */
@Serializable
data class VersionGroupWrite(
    val name: String,
    @Serializable(PinsSerializer::class) val packages: Map<String, List<String>>,
    val main: String? = null,
    val build: String? = null,
    val message: String? = null,
    val from: Long? = null,
    val merged: Long? = null,
    val pointers: Map<String, Map<String, String>> = emptyMap(),
    val held: Map<String, List<String>> = emptyMap(),
    @EncodeDefault(EncodeDefault.Mode.NEVER) val mergedCatalog: Boolean = false,
)
