package build.plinto.plugin

import java.nio.file.Path

/** A package release as downloaded: its jars and its unpacked archives. */
data class ResolvedPackage(val name: String, val version: String, val jars: List<Path>, val directories: List<Path>)
