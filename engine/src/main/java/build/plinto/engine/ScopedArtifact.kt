package build.plinto.engine

import build.plinto.plugin.ResolvedArtifact

/** An artifact paired with the scope it was resolved in. */
data class ScopedArtifact(
    val artifact: ResolvedArtifact,
    val scope: String,
)
