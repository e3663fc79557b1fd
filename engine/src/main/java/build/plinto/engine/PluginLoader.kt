package build.plinto.engine

import build.plinto.config.Dependency
import build.plinto.config.Position
import build.plinto.config.ProjectConfig
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.plugin.BuildSystem
import build.plinto.plugin.Packager
import build.plinto.plugin.ResolvedArtifact
import build.plinto.plugin.ResolvedPackage
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.ServiceLoader

/** The packager used when none is named. */
internal const val DEFAULT_PACKAGER = "archive"

/**
 * Assembles the BuildSystem a build runs under, from the build-dependency lines
 * the project declares.
 *
 * A package dependency is cut by the workspace when one of its libraries
 * releases that name; otherwise it resolves through the repository. When no
 * packager was named and the versions block pins an archive, that archive is
 * the default the project gets.
 */
class PluginLoader(
    private val resolver: MavenResolver,
    /** Deferred: created only when a package lookup is needed. */
    private val packages: () -> PackageResolver,
    private val logger: BuildLogger,
    /** The single-package-imports-redirect setting: Maven names among a
     *  package's imports redirect to curated repository packages. */
    private val mavenRedirect: Boolean = false
) {
    fun load(
        project: ProjectConfig,
        /** The co-built workspace libraries as classpaths, already compiled. */
        local: List<LocalLibrary> = emptyList(),
        /** A build that packages: the packager provider joins the classpath,
         *  and a project naming no packager gets the pinned archive. */
        packaging: Boolean = false
    ): LoadedBuildSystem {
        logger.step("resolveBuildDependencies")

        val cutNames = local.map { it.name }.toSet()
        val declared = project.buildDependencies.filterIsInstance<Dependency.Package>()
        val defaultPackager = if (packaging && project.packager == null)
            // A declared or workspace-released "archive" already supplies the packager, so no
            // pinned default is added. The default only applies to packaging builds that name no
            // packager.
            if (declared.any { it.name == DEFAULT_PACKAGER } || DEFAULT_PACKAGER in cutNames) null
            else try {
                packages().pinned(DEFAULT_PACKAGER)?.let { Dependency.Package(DEFAULT_PACKAGER, it, Position(0, 0)) }
            } catch (e: BuildFailure) {
                null
            }
        else null

        // The workspace cut wins over the default too: if a workspace library releases "archive",
        // the pinned one never reaches the resolver.
        val packageDependencies = (declared + listOfNotNull(defaultPackager)).filter { it.name !in cutNames }
        val libraryRoots = LocalLibrary.packagePaths(local)
        val maven = project.buildDependencies.filterIsInstance<Dependency.Maven>().map { it.coordinates } +
            local.flatMap { it.maven }
        // Under the redirect setting, packages importing these Maven
        // coordinates join the resolve.
        val imported = if (mavenRedirect && maven.isNotEmpty())
            try {
                packages().imports(maven).filter { it.name !in cutNames }
            } catch (e: BuildFailure) {
                emptyList()
            }
        else emptyList()
        // Skipping the resolve when there is nothing to resolve keeps the deferred PackageResolver
        // from being created at all.
        val resolved = if (packageDependencies.isEmpty() && libraryRoots.isEmpty() && imported.isEmpty())
            PackageResolution(emptyList(), emptyList()) else
            packages().resolve(packageDependencies, project.name, cutNames, imported, libraryRoots, project.dependencyResolution)
        resolved.warnings.forEach(logger::warn)

        // A coordinate one of the resolved packages imports is that package's
        // to fetch, so it is left out here.
        val available = resolved.mavenImports + LocalLibrary.mavenImports(local)
        val artifacts = (maven + resolved.maven).filter {
            // Comparison is by module, so a coordinate "g:a:1.0" is dropped whenever "g:a" is
            // imported by any resolved package or workspace library, whatever the version.
            it.substringBeforeLast(':') !in available
        }
        // Proxy coordinates count only for packages declared here or released
        // by the workspace.
        val declaredCoordinates = project.buildDependencies.filterIsInstance<Dependency.Maven>().map { it.coordinates } +
            resolved.proxies
                .filterKeys { name -> packageDependencies.any { it.name == name } || libraryRoots.any { it.dependency.name == name } }
                .values.flatten()
        val mavenArtifacts = try {
            resolver.resolve(artifacts, declared = declaredCoordinates.filter { it.substringBeforeLast(':') !in available })
                .filter { it.artifact.module !in available }  // modules a package already imports
                .map { it.artifact }
        } catch (e: BuildFailure) {
            // The message is prefixed so the failure names the build-dependencies step; the
            // original exception is not kept as the cause.
            throw BuildFailure("build-dependencies: ${e.message}")
        }
        val mavenJars = mavenArtifacts.map { it.path }

        logger.info(
            "${(local.map { "${it.name} ${it.version} (the workspace's release)" } +
                resolved.packages.map { "${it.name} ${it.version}" }).joinToString().ifEmpty { "no packages" }}, " +
                "${mavenJars.size} Maven artifact(s)"
        )

        // The plugin's jars load under PluginApiClassLoader, parented on the
        // class loader that loaded BuildSystem.
        val classpath = (local.flatMap { it.jars } + resolved.packages.flatMap { it.jars } + mavenJars)
            .distinct().map { it.toUri().toURL() }.toTypedArray()
        // Jars are deduplicated in order, workspace before packages before Maven, so a jar shared
        // by several sources appears once at its earliest position.
        val loader = URLClassLoader(
            "plinto-build-dependencies",
            classpath,
            PluginApiClassLoader(BuildSystem::class.java.classLoader)
        )

        try {
            // Any failure below closes the loader before rethrowing.
            val providers = ServiceLoader.load(BuildSystem::class.java, loader).toList()

            // Only duplicate ids are checked here, so two providers sharing an id fail the load
            // even when neither is the requested build system.
            providers.groupBy { it.id }.filterValues { it.size > 1 }.keys.firstOrNull()?.let {
                throw BuildFailure("more than one build-dependency provides build system '$it'")
            }
            // Lookup is by exact id against project.build; the error lists every id found to help
            // spot a misspelling.
            val provider = providers.find { it.id == project.build }
                ?: throw BuildFailure(
                    "no build system '${project.build}' in build-dependencies" +
                        if (providers.isEmpty()) " (none found)"
                        else " (available: ${providers.joinToString { it.id }})"
                )

            // Resolved packages by name, the workspace's releases taking precedence.
            val packages = resolved.packages.associateBy { it.name } +
                local.associate { it.name to ResolvedPackage(it.name, it.version, it.jars, it.directories) }
            // Pins actually used, with the workspace's releases at their own versions.
            val pins = resolved.pinsUsed + local.associate { it.name to it.version }
            val sources = extensionSources(project, local, resolved, mavenArtifacts)
            val providerName = providerOf(provider, local, resolved)?.let {
                // The id is not repeated when the source name already starts with it, e.g. "gradle
                // 8.1" stays as is while "tools 2.0" becomes "gradle (tools 2.0)".
                if (it.substringBefore(' ') == provider.id) it else "${provider.id} ($it)"
            } ?: provider.id

            if (!packaging)
                return LoadedBuildSystem(provider, packages, loader, pins = pins, pointerLines = resolved.pointerLines, resolution = resolved, extensionSources = sources, buildSystemName = providerName)

            val packagers = ServiceLoader.load(Packager::class.java, loader).toList()
            packagers.groupBy { it.id }.filterValues { it.size > 1 }.keys.firstOrNull()?.let {
                throw BuildFailure("more than one build-dependency provides packager '$it'")
            }
            // With no packager named, "archive" is looked up; a missing archive then yields
            // packagerAbsence rather than a failure, while a named but missing packager always
            // fails.
            val packagerId = project.packager ?: DEFAULT_PACKAGER
            val packager = packagers.find { it.id == packagerId }
            if (packager == null && project.packager != null)
                throw BuildFailure(
                    "no packager '$packagerId' in build-dependencies" +
                        if (packagers.isEmpty()) " (none found)"
                        else " (available: ${packagers.joinToString { it.id }})"
                )
            // No packager found and none named: keep the reason instead of failing.
            val packagerAbsence = if (packager != null) null
                else "no packager: the project names none, and its version group pins no archive"
            // defaultPackager's name is passed only when the pinned archive was added, so callers
            // can tell an implicit packager from a declared one.
            return LoadedBuildSystem(provider, packages, loader, packager, packagerAbsence, defaultPackager?.name, pins, resolved.pointerLines, resolved, sources, providerName)
        } catch (e: Throwable) {
            // The loader owns every jar opened for the build dependencies; on success it passes to
            // LoadedBuildSystem, so only a failure path may close it here.
            loader.close()
            throw e
        }
    }

    /**
     * Where the build system comes from: the first source, workspace before
     * repository, whose jars include the jar the provider's class loaded from.
     * Null when no workspace library or resolved package holds that jar.
     */
    private fun providerOf(
        provider: BuildSystem,
        local: List<LocalLibrary>,
        resolved: PackageResolution
    ): String? {
        // Paths on both sides are made absolute and normalized so differently spelled paths to the
        // same jar still match.
        val jar = Path.of(provider.javaClass.protectionDomain.codeSource.location.toURI())
            .toAbsolutePath().normalize()
        val hasJar = { jars: List<Path> ->
            jar in jars.map { it.toAbsolutePath().normalize() }
        }
        local.firstOrNull { hasJar(it.jars) }?.let { return "${it.name} ${it.version}" }
        // The pinned version is shown when one was used, falling back to the package's own
        // version.
        return resolved.packages.firstOrNull { hasJar(it.jars) }?.let { "${it.name} ${resolved.pinsUsed[it.name] ?: it.version}" }
    }

    /**
     * The sources each build dependency contributes: a workspace library's or
     * package's jars, followed through proxies and package dependencies, or
     * the matching Maven artifacts.
     */
    private fun extensionSources(
        project: ProjectConfig,
        local: List<LocalLibrary>,
        resolution: PackageResolution,
        maven: List<ResolvedArtifact>
    ): List<ExtensionSource> {
        val resolvedByName = resolution.packages.associateBy { it.name }
        val visited = mutableSetOf<String>()

        fun ofPackage(name: String): List<ExtensionSource> {
            // visited stops cycles among package dependencies and proxies, and a package reached
            // twice contributes its sources only once.
            if (!visited.add(name)) return emptyList()
            local.find { it.name == name }?.let {
                return listOf(ExtensionSource("${it.name} ${it.version} (the workspace's release)", it.jars, name))
            }
            // A name neither in the workspace nor resolved contributes nothing.
            val resolvedSelf = resolvedByName[name] ?: return emptyList()
            // A package with its own jars is reported as itself; its proxies and dependencies are
            // not followed further.
            if (resolvedSelf.jars.isNotEmpty())
                return listOf(ExtensionSource("$name ${resolution.pinsUsed[name] ?: resolvedSelf.version}", resolvedSelf.jars, name))
            // No jars of its own: the coordinates it proxies and its package
            // dependencies contribute instead.
            val ofRedirect = (resolution.proxies[name] ?: emptyList()).flatMap { coordinate ->
                importedAs(local, resolution, coordinate)?.let(::ofPackage)
                    ?: ofMaven(maven, coordinate)
            }
            // Only package dependencies are followed; Maven and module dependencies of a jar-less
            // package are left out.
            val ofDependencies = (resolution.dependencies[name] ?: emptyList())
                .filterIsInstance<Dependency.Package>().flatMap { ofPackage(it.name) }
            return ofRedirect + ofDependencies
        }

        // Module dependencies contribute no extension source.
        return project.buildDependencies.flatMap { dependency ->
            when (dependency) {
                is Dependency.Maven -> importedAs(local, resolution, dependency.coordinates)?.let(::ofPackage)
                    ?: ofMaven(maven, dependency.coordinates)
                is Dependency.Package -> ofPackage(dependency.name)
                is Dependency.Module -> emptyList()
            }
        }
    }

    /**
     * The package whose Maven origin is this coordinate's module, looked up
     * in the workspace first, then in the resolution.
     */
    private fun importedAs(
        local: List<LocalLibrary>,
        resolution: PackageResolution,
        coordinates: String
    ): String? {
        val module = coordinates.substringBeforeLast(':')
        // The workspace is searched first, so a workspace library with the same Maven origin
        // shadows a resolved package.
        return local.find { it.origin?.kind == "maven" && it.origin.id == module }?.name
            ?: resolution.origins.entries.find { it.value.kind == "maven" && it.value.id == module }?.key
    }

    private fun ofMaven(maven: List<ResolvedArtifact>, coordinates: String): List<ExtensionSource> {
        // Everything before the last colon is the module, e.g. "g:a:1.0" gives "g:a"; every
        // resolved version of that module matches.
        val module = coordinates.substringBeforeLast(':')
        return maven.filter {
            it.module == module
        }.map { ExtensionSource("Maven-$module ${it.version}", listOf(it.path)) }
    }
}
