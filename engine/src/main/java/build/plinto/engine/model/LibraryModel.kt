/*
 * Describes a library artifact with a nullable group and separate lists of class and source paths.
 */
package build.plinto.engine.model

import java.nio.file.Path

data class LibraryModel(
    val id: String, val group: String?, val artifact: String, val version: String,
    val classes: List<Path>, val sources: List<Path>,
)
