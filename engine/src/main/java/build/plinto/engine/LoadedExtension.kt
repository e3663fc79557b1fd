package build.plinto.engine

import build.plinto.plugin.BuildExtension
import java.nio.file.Path

/**
 * A loaded [BuildExtension], attributed to the dependency that provides it and, when declared,
 * the name it is bundled under (otherwise null).
 */
class LoadedExtension(val extension: BuildExtension, val provider: String, val name: String? = null, val jars: Set<Path> = emptySet())
