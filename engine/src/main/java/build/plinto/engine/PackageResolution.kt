package build.plinto.engine

import build.plinto.config.Dependency
import build.plinto.plugin.ResolvedArtifact
import build.plinto.plugin.ResolvedPackage
import build.plinto.repository.api.PackageOrigin

/** Everything the package-resolution phase discovered. */
data class PackageResolution(
    val packages: List<ResolvedPackage>,
    val maven: List<String>,
    val proxies: Map<String, List<String>> = emptyMap(),
    val declared: Map<String, String> = emptyMap(),
    val modules: List<Dependency.Module> = emptyList(),
    // Keyed by package name.
    val dependencies: Map<String, List<Dependency>> = emptyMap(),
    // Where each package came from, keyed by package name.
    val origins: Map<String, PackageOrigin> = emptyMap(),
    val warnings: List<String> = emptyList(),
    val pointers: Map<String, String> = emptyMap(),
    val pointerLines: Map<String, String> = emptyMap(),
    val resolved: Map<String, List<String>> = emptyMap(),
) {
    // Every prebuilt artifact. Only Maven origins carry coordinates; for
    // other origins the package name stands in as the artifact.
    val jars: List<ResolvedArtifact>
        get() = packages.flatMap { pkg ->
            val coordinates = origins[pkg.name]
                ?.takeIf { it.kind == MAVEN }?.id?.split(':')
            // Every jar of a package gets the same coordinates; a package with no jars adds
            // nothing.
            pkg.jars.map { jar ->
                ResolvedArtifact(
                    group = coordinates?.get(0).orEmpty(),
                    artifact = coordinates?.get(1) ?: pkg.name,
                    version = pkg.version,
                    path = jar,
                )
            }
        }

    /**
     * Two Maven origins with the same id collapse into one entry.
     */
    val mavenImports: Set<String>
        get() = origins.values.filter { it.kind == MAVEN }.map { it.id }.toSet()

    /**
     * The version each package is pinned at: its pointer if it has one,
     * otherwise its resolved version.
     */
    val pinsUsed: Map<String, String>
        get() = packages.associate { it.name to (pointers[it.name] ?: it.version) }

    /**
     * What this resolution fetched that [other] did not.
     */
    infix fun minus(other: PackageResolution): PackageResolution {
        // Only other's packages are consulted for what is known; its maps play no part in choosing
        // fresh packages.
        val known = other.packages.map { it.name to it.version }.toSet()
        // Packages are matched on name and version together, so a package present in other at a
        // different version counts as fresh.
        val fresh = packages.filter { it.name to it.version !in known }
        // The per-package maps below are trimmed to this name set, so their entries follow only
        // the fresh packages.
        val names = fresh.map { it.name }.toSet()
        // List fields are differenced by value instead of by name, so a module or warning survives
        // only if other lacks an equal one.
        return PackageResolution(
            packages = fresh,
            maven = maven - other.maven.toSet(),
            proxies = proxies.filterKeys { it in names },
            declared = declared.filterKeys { it in names },
            modules = modules - other.modules.toSet(),
            dependencies = dependencies.filterKeys { it in names },
            origins = origins.filterKeys { it in names },
            warnings = warnings - other.warnings.toSet(),
            pointers = pointers.filterKeys { it in names },
            pointerLines = pointerLines.filterKeys { it in names },
            resolved = resolved.filterKeys { it in names },
        )
    }

    companion object {
        // The origin kinds, as matched against PackageOrigin.kind.
        const val MAVEN = "maven"
        const val GO = "go"
        const val CRATE = "crate"
        const val NPM = "npm"
        const val TOOLCHAIN = "toolchain"
    }
}
