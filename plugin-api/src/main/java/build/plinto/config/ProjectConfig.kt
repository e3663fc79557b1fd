package build.plinto.config

import build.plinto.repository.api.RepositoryApi
import java.nio.file.Path

/** Where a package comes from when another carrier distributes it: its [kind] and [id] there. */
data class Origin(val kind: String, val id: String)

/**
 * A project's `plinto.conf`: its name, version, build system and packager, its origin, its dependencies by section,
 * and [raw], the whole file for the keys build systems read themselves.
 */
data class ProjectConfig(
    val name: String,
    val packager: String?,
    val version: String,
    val build: String,
    val buildDependencies: List<Dependency>,
    val dependencies: List<Dependency>,
    val testDependencies: List<Dependency>,
    val raw: ConfObject,
    val origin: Origin?,
    val dependencyResolution: List<Dependency.Package> = emptyList(),
) {
    companion object {
        const val FILE = "plinto.conf"

        /** The `plinto.conf` in [dir]; a missing one is a [java.nio.file.NoSuchFileException]. */
        fun load(dir: Path): ProjectConfig {
            // A missing file throws here, before any key is checked.
            val raw = Conf.parse(dir.resolve(FILE))
            val name = required(raw, "name")
            // The `!!` holds, because required() has just found name.
            if (!RepositoryApi.isValidSegment(name)) throw ConfException("$name is no package name", raw.entry("name")!!.keyPosition)
            // Maven and Go or Rust entries fail here, each at its own position.
            val resolution = dependencies(raw, "dependency-resolution").map {
                it as? Dependency.Package ?: throw ConfException("dependency-resolution picks versions of packages only", it.position)
            }
            // origin has to be a section holding both kind and id; a missing one is reported at
            // the origin key.
            val origin = raw.entry("origin")?.let { entry ->
                val section = entry.value as? ConfObject ?: throw ConfException("origin is a section: origin: { kind = …, id = … }", entry.keyPosition)
                Origin(required(section, "kind", entry.keyPosition), required(section, "id", entry.keyPosition))
            }
            return ProjectConfig(
                name, raw.string("packager"), required(raw, "version"), required(raw, "build"),
                dependencies(raw, "build-dependencies"), dependencies(raw, "dependencies"),
                dependencies(raw, "test-dependencies"), raw, origin, resolution,
            )
        }

        /**
         * A key that is absent has no position of its own, so top-level errors point at 1:1.
         */
        private fun required(section: ConfObject, key: String, at: Position = Position(1, 1)): String =
            section.string(key) ?: throw ConfException("$key is missing", at)

        private fun dependencies(raw: ConfObject, key: String): List<Dependency> {
            val entry = raw.entry(key) ?: return emptyList()
            val section = entry.value as? ConfObject ?: throw ConfException("$key is a section: $key: { … }", entry.keyPosition)
            return section.entries.map {
                // A list or a section given as a version fails at its key.
                val version = it.value as? ConfString ?: throw ConfException("${it.key} is one version", it.keyPosition)
                Dependency.parse(it.key, version.value, it.keyPosition)
            }
        }
    }
}
