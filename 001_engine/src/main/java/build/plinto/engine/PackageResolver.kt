package build.plinto.engine

import build.plinto.plugin.ResolvedArtifact

/** "group:artifact" for a coordinate, e.g. "org.sqlite:sqlite-jdbc". */
val ResolvedArtifact.module: String get() = "$group:$artifact"
