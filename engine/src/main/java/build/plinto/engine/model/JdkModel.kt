/*
 * Holds a JDK's version and home path; name is rebuilt from version on every read.
 */
package build.plinto.engine.model

import java.nio.file.Path

data class JdkModel(val version: String, val home: Path) {
    val name: String get() = "plinto Java $version"
}
