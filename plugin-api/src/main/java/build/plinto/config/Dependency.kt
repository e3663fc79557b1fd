package build.plinto.config

import build.plinto.repository.api.ReleaseVersions
import build.plinto.repository.api.RepositoryApi

/** One dependency line, `key = value`: a plinto package, a Maven artifact, or a Go or Rust module. */
sealed class Dependency {
    abstract val version: String
    abstract val position: Position

    data class Package(val name: String, override val version: String, override val position: Position) : Dependency() {
        /** Whether [version] is this version itself or one of its release builds, as `1.2` is `1.2-3`. */
        fun matches(version: String): Boolean = version == this.version || ReleaseVersions.line(version) == this.version

        /** Whether [version] matches, or only starts with this version, as `1.2` starts `1.2.7-1`. */
        fun accepts(version: String): Boolean = matches(version) || version.startsWith("${this.version}.")
    }

    data class Maven(val group: String, val artifact: String, override val version: String, override val position: Position) :
        Dependency() {
        val coordinates: String get() = "$group:$artifact:$version"
    }

    /**
     * A Go or Rust module, keyed `Go-<module path>` or `Rust-<crate>`; its [value] is the version, then the features
     * to turn on, `no-default-features` turning the default ones off.
     */
    data class Module(
        val ecosystem: String,
        val path: String,
        override val version: String,
        val features: List<String>,
        val defaultFeatures: Boolean,
        val key: String,
        val value: String,
        override val position: Position,
    ) : Dependency()

    companion object {
        /** The dependency [key] = [value] written at [position]. */
        fun parse(key: String, value: String, position: Position): Dependency {
            // The key is checked before the value, so a bad key fails even when its value is
            // empty.
            if (!RepositoryApi.isValidDependencyKey(key)) throw ConfException(
                "$key is no dependency: name a package, Maven-<group>:<artifact>, Go-<module path> or Rust-<crate>",
                position,
            )
            // Words are split on any run of blanks. An empty or blank value has no first word and
            // fails.
            val words = value.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val version = words.firstOrNull() ?: throw ConfException("$key has no version", position)
            return when {
                // `Maven-g:a` gives group g and artifact a. For Maven artifacts and packages, any
                // words after the version are dropped.
                key.startsWith("Maven-") -> key.removePrefix("Maven-").split(':')
                    .let { (group, artifact) -> Maven(group, artifact, version, position) }
                // `Rust-serde = 1.0 derive no-default-features` gives ecosystem Rust, path serde,
                // features [derive] and default features off. Only the first `-` splits the key.
                key.startsWith("Go-") || key.startsWith("Rust-") -> {
                    val features = words.drop(1)
                    Module(
                        key.substringBefore('-'), key.substringAfter('-'), version,
                        features - "no-default-features", "no-default-features" !in features, key, value, position,
                    )
                }
                else -> Package(key, version, position)
            }
        }
    }
}
