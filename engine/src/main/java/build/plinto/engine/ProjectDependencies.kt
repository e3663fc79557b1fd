package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.config.Dependency
import build.plinto.config.Position
import build.plinto.config.ProjectConfig
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.ImplicitPackage
import build.plinto.plugin.ModuleDependency
import build.plinto.plugin.ResolvedArtifact
import build.plinto.plugin.ResolvedLibrary
import build.plinto.plugin.Scope
import build.plinto.repository.api.FileType
import java.nio.file.Path

/**
 * A project's dependencies: the Maven coordinates, packages and modules it declares, the local libraries
 * it uses, and the packages resolved from both, answered per scope.
 */
class ProjectDependencies(
	val project: ProjectConfig,
	private val resolver: MavenResolver,
	private val packages: () -> PackageResolver,
	// Maven coordinates added to what the project declares; a declared version of the same module wins.
	private val implicitDependencies: List<String>,
	val local: LocalDependencies,
	/** Whether Maven coordinates are looked up as package imports. */
	private val mavenRedirect: Boolean = false,
	// Packages added on top of what the project declares; only the `main` ones join the main resolution.
	private val implicitPackages: List<ImplicitPackage> = emptyList(),
) {
	/**
	 * A project with an origin contributes no declared dependencies of its own, so both of its
	 * trees start from local libraries and implicit packages alone.
	 */
	private val mainDependencies = if (project.origin == null) project.dependencies else emptyList()
	private val testDependencies = if (project.origin == null) project.testDependencies else emptyList()

	/**
	 * Reading this forces allPackages first, because the managed entries are filtered by what the
	 * whole graph resolves; only here are they enforced.
	 */
	val mainPackages: PackageResolution by lazy {
		// Only the dependency-resolution entries the whole graph resolves are applied to the main tree.
		val managed = if (project.dependencyResolution.isEmpty()) emptyList()
			else project.dependencyResolution.filter { it.name in allPackages.resolved }
		resolvePackages(
			mainDependencies, local.main,
			implicitPackages.filter { it.main }, managed, true,
		)
	}

	val allPackages: PackageResolution by lazy {
		resolvePackages(
			mainDependencies + testDependencies, local.main + local.test,
			implicitPackages, project.dependencyResolution,
		)
	}

	val artifacts: List<ScopedArtifact> by lazy {
		// Coordinates whose module a package import already covers are left to the packages.
		fun List<String>.uncovered(imports: Set<String>): List<String> =
			filter { it.substringBeforeLast(':') !in imports }

		val declaredModules = mavenCoordinates(mainDependencies).map { it.substringBeforeLast(':') }.toSet()
		val ownPackages = (mainDependencies + testDependencies).filterIsInstance<Dependency.Package>().map { it.name }.toSet()
		val mainImports = mainPackages.mavenImports + LocalLibrary.mavenImports(local.main)
		val allImports = allPackages.mavenImports + LocalLibrary.mavenImports(local.main + local.test)
		// An implicit coordinate is dropped when the project declares the same group and artifact,
		// whatever the versions; for example a declared g:a:2 keeps an implicit g:a:1 out.
		val implicitCoords = implicitDependencies.filter { it.substringBeforeLast(':') !in declaredModules }
		val main = (
			mavenCoordinates(mainDependencies) + implicitCoords + local.main.flatMap { it.maven } + mainPackages.maven
		).uncovered(mainImports)
		val test = (
			mavenCoordinates(testDependencies) +
				local.test.flatMap { it.maven } + allPackages.minus(mainPackages).maven
		).uncovered(allImports)
		// Without Maven Central, any coordinate left after package imports fails the build, naming
		// for each one what asks for it.
		if ((main + test).isNotEmpty() && !resolver.central) throw OnlyPackages.fromMavenCentral(
			"${project.name} would take", main + test, this::askedBy,
		)
		// The Maven dependencies of the packages this project declares itself.
		val ownProxies = allPackages.proxies.filterKeys { it in ownPackages }
		// The third list holds the declared coordinates plus the Maven dependencies of the
		// project's own proxy packages, minus those a package import covers.
		val resolved = resolver.resolve(
			main, test,
			(mavenCoordinates(mainDependencies + testDependencies) + ownProxies.values.flatten()).uncovered(allImports),
		)
		// The scope decides which import set filters a result: test-scoped artifacts drop modules
		// any package imports, other scopes only those the main tree imports.
		resolved.filterNot { it.artifact.module in (if (it.scope == "test") allImports else mainImports) }
	}

	val pinsUsed: Map<String, String>
		get() = allPackages.pinsUsed

	val pointersUsed: Map<String, String>
		get() = allPackages.pointerLines

	// Fails on dependency-resolution entries that neither this project's graph nor the build's resolves.
	fun checkResolutions(build: PackageResolution) {
		val entries = project.dependencyResolution
		// An entry counts as used when either this project's graph or the build's resolves its
		// name; only entries used by neither are reported.
		val unused = entries.filterNot { it.name in allPackages.resolved || it.name in build.resolved }
		if (unused.isEmpty()) return
		val key = "dependency-resolution"
		fun why(entry: Dependency.Package): String {
			// The same version declared in both trees counts once, so "in each of its trees"
			// appears only when the two versions differ.
			val uses = listOfNotNull(allPackages.declared[entry.name], build.declared[entry.name]).distinct()
			return when (uses.size) {
				0 -> "${project.name} doesn't use ${entry.name}"
				1 -> "${project.name} uses only ${entry.name} ${uses.single()}"
				else -> "${project.name} uses one version of ${entry.name} in each of its trees " +
					"(${uses.joinToString(" and ")})"
			}
		}
		// A single unused entry gets a one-line message at its own position; several are listed
		// together, and the error points at the first.
		if (unused.size == 1) {
			val entry = unused[0]
			throw ConfException("$key: ${entry.name} = ${entry.version} resolves no conflict, as ${why(entry)}; remove it", entry.position)
		}
		val list = unused.joinToString("\n") { "  ${it.name} = ${it.version} (${it.position}): ${why(it)}" }
		throw ConfException("$key: ${unused.size} entries resolve no conflict; remove them:\n$list", unused[0].position)
	}

	// Resolves Maven coordinates; those a package import covers are taken from the packages instead.
	fun resolve(coordinates: List<String>): List<ResolvedArtifact> {
		val imports = importsOf(coordinates)
		val resolution = if (imports.isEmpty()) null
		else packages().resolve(
			emptyList(), project.name, local.workspaceProjects,
			imports,
		)
		val covered = resolution?.mavenImports ?: emptySet()
		// Coordinates the package resolution adds are filtered by the same covered set as the
		// given ones.
		val rest = (coordinates + (resolution?.maven ?: emptyList())).filterNot { it.substringBeforeLast(':') in covered }
		if (rest.isNotEmpty() && !resolver.central) throw OnlyPackages.fromMavenCentral(
			"${project.build} asks for", rest,
		)
		val maven = if (rest.isEmpty()) emptyList()
			else resolver.resolve(rest).map { it.artifact }.filterNot { it.module in covered }
		// Package jars come first, then the Maven artifacts, so on the classpath a packaged module
		// sits ahead of anything Maven brings.
		return (resolution?.jars ?: emptyList()) + maven
	}

	// The workspace libraries the main graph closes over that have no origin, with their jar outputs,
	// plus the main packages that have no origin; the first release of each name wins.
	internal fun configurationReleases(): List<ConfigurationFolder.Release> {
		val fromLocal = LocalLibrary.closure(local.main).filter { it.origin == null }.map {
			ConfigurationFolder.Release(it.name, it.version, it.outputs.filter { jar -> FileType.of(jar.fileName.toString()) == FileType.JAR }, it.directories)
		}
		val fromPackages = mainPackages.packages.filterNot { it.name in mainPackages.origins }.map { ConfigurationFolder.Release(it.name, it.version, it.jars, it.directories) }
		// Workspace releases come before packages, so when names clash the workspace library is
		// the one kept.
		return (fromLocal + fromPackages).distinctBy { it.name }
	}

	fun classpath(scope: Scope): List<ResolvedArtifact> {
		val kinds = when (scope) {
			// Test runtime is the only scope that takes every kind; provided and system stay out
			// of plain runtime.
			Scope.COMPILE -> setOf("compile", "provided", "system")
			Scope.RUNTIME -> setOf("compile", "runtime")
			Scope.TEST_COMPILE -> setOf("compile", "provided", "system", "test")
			Scope.TEST_RUNTIME -> setOf("compile", "runtime", "provided", "system", "test")
		}
		val main = scope == Scope.COMPILE || scope == Scope.RUNTIME
		val libraries = if (main) local.main else local.main + local.test
		// Output jars of libraries that came from Maven keep their Maven group and artifact.
		val byFile = LocalLibrary.closure(libraries).flatMap { library ->
			val origin = library.origin?.takeIf { it.kind == "maven" }?.id?.split(':') ?: return@flatMap emptyList()
			// The origin id is split on ':' and its first two parts are taken as group and
			// artifact.
			library.jars.filter { it in library.outputs }.map { it to ResolvedArtifact(origin[0], origin[1], library.version, it) }
		}.toMap()
		// A jar not mapped to a Maven origin gets an empty group and version and its file name as
		// artifact.
		val localJars = libraries.flatMap { it.jars }.distinct().map { byFile[it] ?: ResolvedArtifact("", it.fileName.toString(), "", it) }
		val packaged = if (main) mainPackages else allPackages
		val modules = packaged.mavenImports + LocalLibrary.mavenImports(libraries)
		// Maven artifacts of the scope's kinds, minus the modules that packages or local libraries import.
		val remote = artifacts.filter { it.scope in kinds && it.artifact.module !in modules }.map { it.artifact }
		// Order is local jars, then package jars, then remote artifacts.
		return localJars + packaged.jars + remote
	}

	fun libraries(scope: Scope): List<ResolvedLibrary> {
		val main = scope == Scope.COMPILE || scope == Scope.RUNTIME
		return librariesOf(
			LocalLibrary.closure(if (main) local.main else local.main + local.test),
			if (main) mainPackages else allPackages,
		)
	}

	fun buildLibraries(workspace: List<LocalLibrary>, resolution: PackageResolution): List<ResolvedLibrary> =
		librariesOf(LocalLibrary.closure(workspace), resolution)

	// The workspace libraries and the resolved packages that carry jars or directories, each with the
	// libraries and modules it uses.
	private fun librariesOf(
		workspace: List<LocalLibrary>,
		resolution: PackageResolution,
	): List<ResolvedLibrary> {
		// Packages with neither jars nor directories get no library entry of their own.
		val withFiles = resolution.packages.filter { it.jars.isNotEmpty() || it.directories.isNotEmpty() }
		val libraryNames = (workspace.map { it.name } + withFiles.map { it.name }).toSet()
		return workspace.map {
			// Workspace libraries keep their own directory and outputs; packages have no project
			// directory.
			libraryOf(libraryNames, resolution, it.name, it.version, it.dir, it.outputs, it.directories, it.declared)
		} + withFiles.map {
			libraryOf(libraryNames, resolution, it.name, it.version, null, it.jars, it.directories, resolution.dependencies[it.name].orEmpty())
		}
	}

	// The module dependencies of the scope in one ecosystem: declared, from local libraries and from packages.
	// Without Maven Central, a module that a library or package brings is refused.
	fun modules(ecosystem: String, scope: Scope): List<ModuleDependency> {
		val mainOnly = scope == Scope.COMPILE || scope == Scope.RUNTIME
		val declared = if (mainOnly) mainDependencies else mainDependencies + testDependencies
		val libraries = if (mainOnly) local.main else local.main + local.test
		val resolution = if (mainOnly) mainPackages else allPackages
		// The check runs before anything is collected, and the first module of the ecosystem found
		// fails the build; declared modules are never refused here.
		if (!resolver.central) {
			val direct = libraries.flatMap { library -> library.modules.map { "${library.name} ${library.version}" to it } }
			val transitive = resolution.dependencies.flatMap { (name, deps) -> deps.filterIsInstance<Dependency.Module>().map { name to it } }
			(direct + transitive).firstOrNull { it.second.ecosystem == ecosystem }?.let { throw OnlyPackages.broughtBy(it.first, it.second) }
		}
		// Duplicates are removed only after mapping, so equal modules from several sources appear
		// once.
		return (declared.filterIsInstance<Dependency.Module>() + libraries.flatMap { it.modules } + resolution.modules)
			.filter { it.ecosystem == ecosystem }
			.map(::moduleDependency).distinct()
	}

	private fun moduleDependency(module: Dependency.Module) =
		ModuleDependency(module.path, module.version, module.features, module.defaultFeatures)

	private fun resolvePackages(
		dependencies: List<Dependency>,
		libraries: List<LocalLibrary>,
		implicit: List<ImplicitPackage>,
		resolutions: List<Dependency.Package> = emptyList(),
		managedEnforced: Boolean = false,
	): PackageResolution {
		// Workspace projects are built here, not resolved as packages.
		val entries = dependencies.filterIsInstance<Dependency.Package>()
			.filterNot { it.name in local.workspaceProjects }
		// Package paths of the local libraries are resolved even when nothing else is, so a
		// non-empty closure alone triggers a resolution.
		val closure = LocalLibrary.packagePaths(libraries)
		// Implicit packages give way to a package of the same name the project declares.
		val covered = entries.map { it.name }.toSet()
		val solving = mavenCoordinates(dependencies) + implicitDependencies
		val imports = importsOf(solving + libraries.flatMap { it.maven })
		// Imports come ahead of implicit packages, so for a shared name the import survives
		// distinctBy.
		val resolved = (imports + implicit.filterNot { it.name in covered }
			.map { Dependency.Package(it.name, it.version, Position(0, 0)) })
			.filterNot { it.name in local.workspaceProjects }.distinctBy { it.name }
		// With nothing to resolve, the package resolver is never created.
		return if (entries.isEmpty() && closure.isEmpty() && resolved.isEmpty())
			PackageResolution(emptyList(), emptyList())
		else packages().resolve(entries, project.name, local.workspaceProjects, resolved, closure, resolutions, managedEnforced)
	}

	// Names what asks for a Maven module: the packages that depend on it, else the workspace
	// libraries that do, else the build itself.
	internal fun askedBy(coordinates: String): String {
		val module = coordinates.substringBeforeLast(':')
		val packages = allPackages.dependencies.filterValues { deps ->
			deps.any { it is Dependency.Maven && "${it.group}:${it.artifact}" == module }
		}.keys
		val libraries = (local.main + local.test).filter { library ->
			library.maven.any { it.substringBeforeLast(':') == module }
		}.map { it.name }
		return when {
			// Packages are preferred over libraries as the named cause, and only when neither asks
			// is the build blamed.
			packages.isNotEmpty() -> "${packages.joinToString()} ${if (packages.size == 1) "depends" else "depend"} on it"
			libraries.isNotEmpty() -> "the workspace's release of ${libraries.joinToString()} depends on it"
			else -> "${project.build} adds it"
		}
	}

	// The packages that Maven coordinates redirect to; none when redirecting is off or the
	// package resolver can't be had.
	private fun importsOf(coordinates: List<String>): List<Dependency.Package> {
		if (!mavenRedirect || coordinates.isEmpty()) return emptyList()
		// A resolver that fails to load turns redirection off for this call instead of failing the
		// build.
		val resolver = try { packages() } catch (e: BuildFailure) { return emptyList() }
		return resolver.imports(coordinates)
	}

	private fun mavenCoordinates(dependencies: List<Dependency>): List<String> =
		dependencies.filterIsInstance<Dependency.Maven>().map { it.coordinates }

	// The libraries and modules that the given dependencies use; packages that are proxies are
	// followed into their own dependencies, each once.
	private fun usesOf(
		libraryNames: Set<String>,
		resolution: PackageResolution,
		dependencies: List<Dependency>,
		seen: MutableSet<String> = mutableSetOf(),
	): Pair<List<String>, List<Dependency.Module>> {
		val libraries = mutableListOf<String>()
		val modules = mutableListOf<Dependency.Module>()
		for (entry in dependencies) when (entry) {
			is Dependency.Module -> modules.add(entry)
			is Dependency.Maven -> Unit
			is Dependency.Package -> when {
				// A package that is itself a library is recorded and not followed into.
				entry.name in libraryNames -> libraries.add(entry.name)
				// seen.add fails for a proxy already followed, which stops cycles between proxies
				// and visits each once.
				entry.name in resolution.proxies && seen.add(entry.name) -> {
					val (more, theirs) = usesOf(libraryNames, resolution, resolution.dependencies[entry.name].orEmpty(), seen)
					libraries.addAll(more); modules.addAll(theirs)
				}
			}
		}
		return libraries.distinct() to modules.distinct()
	}

	private fun libraryOf(
		libraryNames: Set<String>,
		resolution: PackageResolution,
		name: String,
		version: String,
		projectDir: Path?,
		files: List<Path>,
		directories: List<Path>,
		declared: List<Dependency>,
	): ResolvedLibrary {
		val (libraries, dependencies) = usesOf(libraryNames, resolution, declared)
		return ResolvedLibrary(name, version, projectDir, files, directories, libraries, dependencies.groupBy({ it.ecosystem }, ::moduleDependency))
	}
}
