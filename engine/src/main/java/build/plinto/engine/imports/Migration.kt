package build.plinto.engine.imports

import build.plinto.config.Dependency
import build.plinto.engine.RepositoryClient
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.VersionGroup

/**
 * Maps build dependencies onto the packages imported into a version group, or onto the command
 * that imports them when the group has none.
 */
public class Migration(
    imported: Map<PackageOrigin, Pair<String, List<String>>>,
    private val group: String,
) {
    /**
     * The version group's imported packages, keyed by the origin their released metadata records.
     * Versions whose metadata can't be fetched or names no origin are skipped.
     */
    public constructor(client: RepositoryClient, group: VersionGroup) : this(
        group.packages.flatMap { (name, versions) ->
            versions.mapNotNull { version ->
                kotlin.runCatching { client.released(name, version) }.getOrNull()
                    ?.origin
                    ?.let { it to (name to version) }
            }
        }.groupBy({ (origin, _) -> origin }, { (_, pin) -> pin })
            .mapValues { (_, pins) -> pins.first().first to pins.map { it.second } },
        group.name,
    )

    // For each normalized origin, the package importing it and the versions imported.
    private val imported: Map<PackageOrigin, Pair<String, List<String>>> =
        imported.mapKeys { (origin, _) -> origin.normalized() }

    /**
     * The imported package the dependency resolves to, the command importing it when it isn't
     * imported yet, or `null` for a [Dependency.Package].
     */
    public fun of(dependency: Dependency): Migrated? {
        // Go modules map to the go origin kind; every other module ecosystem maps to crate.
        val (origin, version) =
            when (dependency) {
                is Dependency.Maven ->
                    PackageOrigin(MAVEN, "${dependency.group}:${dependency.artifact}") to dependency.version

                is Dependency.Module ->
                    PackageOrigin(
                        if (dependency.ecosystem == "Go") GO else CRATE,
                        dependency.path,
                    ) to dependency.version

                is Dependency.Package -> return null
            }
        // Lookup uses the same crate normalization as the keys, so "serde-json" finds a package
        // imported as "serde_json".
        val (name, versions) =
            imported[origin.normalized()]
                ?: return Migrated.NotImported(importCommand(origin, version, dependency))
        val resolved =
            if (origin.kind == CRATE) {
                // Only a version with the same compatibility class as the requested one counts; a
                // crate imported only at an incompatible version yields the import command
                // instead.
                versions.firstOrNull { CrateVersion.compatibility(it) == CrateVersion.compatibility(version) }
                    ?: return Migrated.NotImported(importCommand(origin, version, dependency))
            } else {
                // Maven and Go origins take the first imported version, whatever version the
                // dependency asks for.
                versions.first()
            }
        return Migrated.Package(name, resolved)
    }

    private fun importCommand(
        origin: PackageOrigin,
        version: String,
        dependency: Dependency,
    ): String {
        // Any kind other than maven or go is built as a crate command, so the crate branch is also
        // the fallback.
        val ecosystem =
            when (origin.kind) {
                MAVEN -> "import maven ${origin.id}:$version --version-group $group"
                // Go versions pass through GoVersion.normalize before being appended after "@".
                GO -> "import go ${origin.id}@${GoVersion.normalize(version)} --version-group $group"
                else -> {
                    // Crates are imported with the dependency's features, if it names any.
                    val features =
                        (dependency as? Dependency.Module)?.features?.takeIf { it.isNotEmpty() }
                            ?.let { " --features ${it.joinToString(",")}" } ?: ""
                    "import crate ${origin.id}@$version --version-group $group$features"
                }
            }
        // Each command line starts with "plinto", e.g. "plinto import maven g:a:1.0
        // --version-group main".
        return "plinto $ecosystem"
    }

    public companion object {
        /** Crate names treat `-` and `_` as the same character. */
        private fun PackageOrigin.normalized(): PackageOrigin =
            if (kind == CRATE) copy(id = id.replace('-', '_')) else this

        /**
         * These are origin kind strings, compared by equality against PackageOrigin.kind.
         */
        private const val MAVEN = "maven"
        private const val GO = "go"
        private const val CRATE = "crate"
    }
}
