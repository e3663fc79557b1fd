package build.plinto.engine

import java.nio.file.Path

/**
 * A labelled set of extension jars, kept as absolute, normalized paths.
 */
class ExtensionSource(val label: String, jars: List<Path>, val name: String? = null) {
    /**
     * Duplicate jars, and relative and absolute spellings of one jar, collapse to a single entry.
     */
    val jars: Set<Path> = jars.map { it.toAbsolutePath().normalize() }.toSet()
}
