package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * Git origin of a built artifact: the repo the package was mirrored from, the
 * branch, the in-repo package path, and the commit.
 *
 * [builtWith] is the build-input resource provenance (resource → version).
 * It defaults to empty and is omitted from the encoding when empty.
 *
 * [configured] is the declared build configuration, kept separate from
 * [builtWith]. It is null when there is none.
 *
 * [builtThrough] records refs that were tracked past the landed [commit].
 * It defaults to empty and is omitted from the encoding when empty.
 *
 * [engine]/[build] are release-packaging captures: the builder engine and
 * the release build details. Both are optional and omitted when null.
 */
@Serializable
data class PackageSource(
    val git: String,
    val branch: String,
    val path: String,
    val commit: String,
    val builtWith: Map<String, String> = emptyMap(),
    val configured: String? = null,
    val builtThrough: Map<String, String> = emptyMap(),
    val engine: BuildEngine? = null,
    val build: ReleaseBuild? = null,
)
