package build.plinto.engine

import java.nio.file.Path

/** A deployable produced by a build: the file, its format, and its platform. */
data class Deployable(val file: Path, val format: String, val platform: String?)
