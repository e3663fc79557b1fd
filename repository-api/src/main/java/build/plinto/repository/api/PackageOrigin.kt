/*
 * Serializable kind-plus-identifier record of a package's source; KINDS lists the recognised kind
 * strings.
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

@Serializable
data class PackageOrigin(
    val kind: String,        // maven | go | crate | npm | toolchain
    val id: String,
) {
    companion object { val KINDS = listOf("maven","go","crate","npm","toolchain") }
}
