package build.plinto.plugin

import java.nio.file.Path

/** A resolved Maven artifact, or a package's jar under its coordinates, and its file. */
data class ResolvedArtifact(val group: String, val artifact: String, val version: String, val path: Path)
