/*
 * Sorts file names by suffix into serializable kinds, each written under its lowercase serial
 * name.
 */
package build.plinto.repository.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FileType {
  @SerialName("jar") JAR,
  @SerialName("archive") ARCHIVE,
  @SerialName("sources") SOURCES;

  companion object {
    fun of(name: String) = when {
      // Checked before ".jar", since every such name also ends in ".jar"; unmatched names give
      // null.
      name.endsWith("-sources.jar") -> SOURCES
      name.endsWith(".jar") -> JAR
      name.endsWith(".zip") || name.endsWith(".tar.gz") ||
        name.endsWith(".tgz") || name.endsWith(".tar.xz") -> ARCHIVE
      else -> null
    }
  }
}
