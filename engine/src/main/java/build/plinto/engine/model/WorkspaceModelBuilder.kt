/*
 * Turns a workspace configuration into an IDE-neutral model of its projects, their workspace
 * module links and their resolved libraries. Planning walks the unreleased projects depth first,
 * sharing one path-keyed node map and one in-progress name stack, so that each project's workspace
 * dependencies come before it in the resulting list. Full building walks that list in order,
 * loading each project's build system plugin and resolving its dependencies. Each result is stored
 * as a local library that later projects in the list pick up. After all projects, sources may be
 * downloaded, and package libraries get display names. Previewing stops after planning and touches
 * no repository.
 */
package build.plinto.engine.model

import build.plinto.config.Conf
import build.plinto.config.ConfException
import build.plinto.config.Dependency
import build.plinto.config.Position
import build.plinto.config.ProjectConfig
import build.plinto.config.WorkspaceConfig
import build.plinto.engine.ConfigFailure
import build.plinto.engine.EngineSettings
import build.plinto.engine.LocalDependencies
import build.plinto.engine.LocalLibrary
import build.plinto.engine.MavenResolver
import build.plinto.engine.OnlyPackages
import build.plinto.engine.PackageResolution
import build.plinto.engine.PackageResolver
import build.plinto.engine.PackageSettings
import build.plinto.engine.PluginLoader
import build.plinto.engine.ProjectDependencies
import build.plinto.engine.RepositoryAccess
import build.plinto.engine.SessionLogger
import build.plinto.engine.Workspace
import build.plinto.engine.model.DependencyScope.COMPILE
import build.plinto.engine.model.DependencyScope.PROVIDED
import build.plinto.engine.model.DependencyScope.RUNTIME
import build.plinto.engine.model.DependencyScope.TEST
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.plugin.BuildSettings
import build.plinto.plugin.BuildSystem
import build.plinto.plugin.IdeModel
import build.plinto.plugin.ProjectContext
import build.plinto.plugin.ResolvedArtifact
import build.plinto.plugin.ResolvedPackage
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.mergeLine
import java.io.IOException
import java.nio.file.Path

/**
 * Builds the IDE-neutral [WorkspaceModel] for a workspace: its projects,
 * their IDE models and resolved libraries.
 */
class WorkspaceModelBuilder(
    private val config: WorkspaceConfig,
    private val settings: EngineSettings,
    private val logger: SessionLogger,
    private val downloadSources: Boolean = true,
    private val checkCanceled: () -> Unit = {},
) {
    private val workspace = Workspace(config)
    // Absolute and normalized, so the model's root does not depend on the working directory or on
    // `..` segments.
    private val dir: Path = config.dir.toAbsolutePath().normalize()

    // Null when the settings name no repository; the parameter shadows the field of the same name.
    private fun repository(config: WorkspaceConfig): String? =
        settings.repository?.let { EngineSettings.organizationUrl(it, config.organization) }

    /**
     * The workspace's projects and their modules, without resolving any
     * dependency.
     */
    fun preview(): WorkspaceModel {
        // No package resolver is passed, so planning follows no repository proxies and only direct
        // package names link projects.
        val nodes = plan()
        val projects = nodes.map { node ->
            ProjectModel(
                node.project.name, node.project.version, node.project.build, node.dir,
                emptyList(), emptyList(), null, null, emptyList(), modules(node), emptyList(),
            )
        }
        // No libraries and no pins, since nothing was resolved.
        return WorkspaceModel(dir, config.versionGroup, repository(config), projects, emptyList(), emptyMap(), settingsFiles(config))
    }

    /**
     * The full model: every project resolved, with library sources
     * downloaded when [downloadSources] is set.
     */
    fun build(): WorkspaceModel {
        val repository = RepositoryAccess(config, settings, logger)
        // Unlike the planning lambda below, this one lets a repository failure propagate during
        // resolution.
        val packages: () -> PackageResolver = { repository.packages }
        // Planning goes on without proxies when the repository fails.
        val nodes = plan(packages = { try { repository.packages } catch (_: BuildFailure) { null } })
        // Filled in list order; the lookups below rely on plan having placed every dependency node
        // before its dependents.
        val localLibraries = LinkedHashMap<Node, LocalLibrary>()
        // Keyed by library id; putIfAbsent keeps the first project's entry when several projects
        // share a library.
        val libraries = LinkedHashMap<String, LibraryModel>()
        // Sorted so output order is stable; a later project's putAll overwrites an earlier value
        // for the same name.
        val pinsUsed = sortedMapOf<String, String>()
        val pointersUsed = sortedMapOf<String, String>()
        // Every declared line seen per package library id across all projects; packageNames shows
        // a declared line only when exactly one was seen.
        val declared = LinkedHashMap<String, MutableSet<String>>()
        val projects = mutableListOf<ProjectModel>()
        // The resolver stays open through the source download and is closed by use afterwards.
        MavenResolver(
            settings.mavenCache, MavenResolver.repositories(settings.mavenMirror),
        ).use { resolver ->
            for (node in nodes) {
                // Checked once per project.
                checkCanceled()
                val project = node.project
                logger.lifecycle("Resolving ${project.name} ${project.version} with ${project.build}")
                // getValue throws if a dependency had not been resolved yet, which the plan order
                // prevents.
                val main = node.main.map { localLibraries.getValue(it) }
                val test = node.test.map { localLibraries.getValue(it) }
                val local = LocalDependencies(main, test, workspace.projects.keys)
                try {
                    resolve(node, local, resolver, packages)
                } catch (e: ConfException) {
                    // The ConfException is wrapped together with the project's own plinto.conf
                    // path.
                    throw ConfigFailure(node.dir.resolve("plinto.conf"), e)
                } catch (e: BuildFailure) {
                    val message = e.message ?: ""
                    // Prefixes the project name unless the message already starts with it and a
                    // space. For example, "missing x" in project app becomes "app: missing x",
                    // while "app needs y 2" is kept. A null message yields "app: ".
                    throw if (message.startsWith("${project.name} ")) e else BuildFailure("${project.name}: $message")
                }.also { resolved ->
                    localLibraries[node] = resolved.library
                    pinsUsed.putAll(resolved.pinsUsed)
                    pointersUsed.putAll(resolved.pointersUsed)
                    for (it in resolved.libraries) libraries.putIfAbsent(it.id, it)
                    // Collects every distinct line declared for the id, so two projects asking
                    // "1.2" and "1.3" leave a set of two.
                    for ((id, version) in resolved.declared) declared.getOrPut(id) { LinkedHashSet() }.add(version)
                    projects.add(resolved.project)
                }
            }
            // Also checked once more after the last project and before the slower source download.
            checkCanceled()
            if (downloadSources) {
                logger.lifecycle("Downloading sources")
                // Only Maven libraries carry a group.
                val maven = libraries.values.mapNotNull { library ->
                    library.group?.let { ResolvedArtifact(it, library.artifact, library.version, library.classes.single()) }
                }
                // Each returned artifact keeps the jar path of its library, so mavenId rebuilds
                // the same key and getValue finds the entry. The single() above holds because
                // mavenLibrary stores exactly one jar.
                for ((artifact, jar) in resolver.sources(maven)) {
                    val id = mavenId(artifact)
                    libraries[id] = libraries.getValue(id).copy(sources = listOf(jar))
                }
                // Packages fetch their sources from the repository.
                for (library in libraries.values.filter { it.group == null }) {
                    // A failure for one package is only logged, and that library keeps no sources.
                    val jar = try {
                        repository.packages.sources(library.artifact, library.version)
                    } catch (e: BuildFailure) {
                        logger.warn("no sources for ${library.artifact} ${library.version}: ${e.message}")
                        null
                    }
                    jar?.let { libraries[library.id] = library.copy(sources = listOf(it)) }
                }
            }
        }
        // Package library names read in the plinto.conf idiom, with the
        // resolved version parenthesised when it differs — see [packageNames].
        val names = packageNames(libraries.values, declared)
        // Project library references and the library list are renamed through the same map, so
        // they stay consistent. Maven ids are not in the map and stay unchanged.
        return WorkspaceModel(
            dir, config.versionGroup, repository(config),
            projects.map { project -> project.copy(libraries = project.libraries.map { it.copy(library = names[it.library] ?: it.library) }) },
            libraries.values.map { names[it.id]?.let { name -> it.copy(id = name) } ?: it },
            pinsUsed, settingsFiles(config),
            pointersUsed,
        )
    }

    /**
     * IDE library names for the package libraries: `name version`, or
     * `name declared (version)` when the declared line differs from the
     * resolved version.
     */
    private fun packageNames(
        libraries: Collection<LibraryModel>,
        declared: Map<String, Set<String>>,
    ): Map<String, String> = libraries.filter { it.group == null }.associate { library ->
        val shown = declared[library.id]?.singleOrNull() ?: mergeLine(library.version)
        // For example, declared "1.2" and resolved "1.2.3" give "json 1.2 (1.2.3)", while declared
        // "1.2.3" gives "json 1.2.3".
        library.id to if (shown == library.version) "${library.artifact} ${library.version}"
        else "${library.artifact} $shown (${library.version})"
    }

    // Carries one project's results back to build, which merges them into the workspace-wide maps.
    private class Resolved(
        val project: ProjectModel,
        val library: LocalLibrary,
        val libraries: List<LibraryModel>,
        val pinsUsed: Map<String, String>,
        val declared: Map<String, String>,
        val pointersUsed: Map<String, String>,
    )

    /**
     * Resolves one project: its IDE model, its libraries and the library
     * it hands to the workspace projects that depend on it.
     */
    private fun resolve(
        node: Node,
        local: LocalDependencies,
        resolver: MavenResolver,
        packages: () -> PackageResolver,
    ): Resolved {
        val project = node.project
        /**
         * Problem entries only produce warnings; resolution continues.
         */
        OnlyPackages.rawEntries(project).forEach {
            logger.warn("${project.name}: plinto.conf:${it.position}: ${OnlyPackages.problem(it)}")
        }
        /**
         * The loaded plugin is closed when this block ends, so everything read from it is copied
         * before returning.
         */
        return PluginLoader(resolver, packages, logger, settings.mavenRedirect).load(project).use { loaded ->
            val buildSystem = loaded.buildSystem
            // Unloadable settings only warn, and the project proceeds with BuildSettings.NONE.
            val buildSettings = try {
                PackageSettings.load(node.dir, project.build, loaded.buildSystemName, loaded.buildPackages[project.build]?.jars.orEmpty())
            } catch (e: BuildFailure) {
                logger.warn("${project.name}: ${e.message}")
                BuildSettings.NONE
            }
            val context = ModelContext(project, node.dir, logger, loaded.buildPackages, buildSettings)
            // The IDE model is copied inside the block, so the plugin's objects are read while its
            // class loader is the context loader.
            val (implicit, ide) = withContextClassLoader(buildSystem) {
                buildSystem.implicitDependencies(project).toList() to
                    buildSystem.ideModel(context)?.let { copy(it) }
            }
            val implicitPackages = withContextClassLoader(buildSystem) {
                buildSystem.implicitPackages(project).toList()
            }
            if (ide == null) logger.warn("${project.name}: build system ${project.build} describes no IDE model (it predates plugin API 0.2); only its folder is imported")
            // Combines declared, implicit and local workspace dependencies; checkResolutions is
            // run against the plugin loader's resolution before any artifact is read.
            val dependencies = ProjectDependencies(project, resolver, packages, implicit, local, settings.mavenRedirect, implicitPackages)
            dependencies.checkResolutions(loaded.resolution)
            val libraries = mutableListOf<Pair<LibraryModel, DependencyScope>>()
            // Maven scopes are mapped by scope; libraries found in several scopes are collapsed
            // later only if both id and scope match.
            dependencies.artifacts.forEach { libraries.add(mavenLibrary(it.artifact) to scope(it.scope)) }
            // Main packages compile; those only the tests reach are test-scoped.
            packageLibraries(dependencies.mainPackages).forEach { libraries.add(it to COMPILE) }
            // Only packages that the tests reach beyond the main set, so nothing is listed twice
            // as both compile and test.
            packageLibraries(dependencies.allPackages minus dependencies.mainPackages).forEach { libraries.add(it to TEST) }
            val model = ProjectModel(
                project.name, project.version, project.build, node.dir,
                sourceSets = ide?.sourceSets.orEmpty(),
                excludedDirs = ide?.excludedDirs.orEmpty(),
                jdk = ide?.jdk,
                languageLevel = ide?.languageLevel,
                compilerArgs = ide?.compilerArgs.orEmpty(),
                modules = modules(node),
                libraries = libraries.map { LibraryDependency(it.first.id, it.second) }.distinct(),
            )
            // What this project hands on to the workspace projects that
            // depend on it.
            val mavenDeps = (project.dependencies.filterIsInstance<Dependency.Maven>().map { it.coordinates } +
                implicit + local.main.flatMap { it.maven }).distinct()
            // Declared packages not served by a workspace project, implicit main packages the
            // project does not declare itself (given a zero position as they have no conf line),
            // and what its main workspace dependencies hand on.
            val packageDeps = project.dependencies.filterIsInstance<Dependency.Package>()
                .filter { it.name !in local.workspaceProjects } +
                implicitPackages
                    .filter { it.main && project.dependencies.none { dep -> dep is Dependency.Package && dep.name == it.name } }
                    .map { Dependency.Package(it.name, it.version, Position(0, 0)) } +
                local.main.flatMap { it.packages }
            // Module dependencies are passed on, together with those inherited from main workspace
            // dependencies.
            val modules = project.dependencies.filterIsInstance<Dependency.Module>() + local.main.flatMap { it.modules }
            val library = LocalLibrary(
                project.name, project.version, node.dir,
                emptyList(), emptyList(), emptyList(),
                maven = mavenDeps, packages = packageDeps, modules = modules,
                libraries = LocalLibrary.closure(local.main),
                declared = project.dependencies,
                origin = project.origin?.let { PackageOrigin(it.kind, it.id) },
            )
            // Build packages report their pin, or the version they resolved to.
            val pinsUsed = loaded.buildPackages.mapValues { (name, resolved) -> loaded.pins[name] ?: resolved.version } + dependencies.pinsUsed
            // The project's declared lines, for the library names (see
            // [packageNames]).
            val asked = dependencies.allPackages.declared
            // Maps each package library id to the line the project declared, matched by package
            // name; undeclared packages are left out.
            val declared = libraries.map { it.first }
                .filter { it.group == null }
                .mapNotNull { library -> asked[library.artifact]?.let { library.id to it } }
                .toMap()
            // Only pointers of build packages that loaded.
            val pointersUsed = loaded.pointerLines.filterKeys { it in loaded.buildPackages } + dependencies.pointersUsed
            Resolved(model, library, libraries.map { it.first }, pinsUsed, declared, pointersUsed)
        }
    }

    /**
     * The unreleased workspace projects to build, one node per directory,
     * each after the workspace projects it depends on.
     */
    private fun plan(packages: (() -> PackageResolver?)? = null): List<Node> {
        // Keyed by directory, and filled only once a node's dependencies are in, so insertion
        // order is a dependency-first order.
        val nodes = LinkedHashMap<Path, Node>()
        // The projects currently being visited, so a cycle is reported
        // rather than recursing forever.
        val inProgress = mutableListOf<String>()
        // Released projects are never roots, and localDependencies never visits them either.
        for (dir in workspace.projects.values.filter { !it.released }.map { it.dir }) planVisit(nodes, inProgress, packages, dir)
        return nodes.values.toList()
    }

    /**
     * The workspace modules [node] reaches: its main closure as compile,
     * the rest of its test closure as test.
     */
    private fun modules(node: Node): List<ModuleDependency> {
        val main = modulesClosure(node.main)
        // For example, main reaching {a, b} and test reaching {b, c} gives a and b as compile and
        // only c as test.
        val test = modulesClosure(node.test) - main
        return main.map { ModuleDependency(it.project.name, COMPILE) } +
            test.map { ModuleDependency(it.project.name, TEST) }
    }

    // The plugin's collections are copied into lists, so the model does not hold the plugin's own
    // objects.
    private fun copy(ide: IdeModel): CopiedIdeModel {
        val sourceSets = ide.sourceSets.map {
            SourceSetModel(it.name, it.isTest, it.sourceDirs.toList(), it.resourceDirs.toList(), it.outputDir)
        }
        val excludedDirs = ide.excludedDirs.toList()
        // Without a reported version, the JDK home's directory name is used; /opt/jdk-17 would
        // give "jdk-17".
        val jdk = ide.jdkHome?.let { JdkModel(ide.jdkVersion ?: it.fileName.toString(), it) }
        return CopiedIdeModel(sourceSets, excludedDirs, jdk, ide.languageLevel, ide.compilerArgs.toList())
    }

    private fun mavenLibrary(artifact: ResolvedArtifact): LibraryModel = LibraryModel(
        id = mavenId(artifact),
        group = artifact.group,
        artifact = artifact.artifact,
        version = artifact.version,
        classes = listOf(artifact.path),
        sources = emptyList(),
    )

    // Packages with no jars add no library.
    private fun packageLibraries(resolution: PackageResolution): List<LibraryModel> =
        resolution.packages.filter { it.jars.isNotEmpty() }.map(::packageLibrary)

    // The id "name version" is replaced by the display name from packageNames at the end of build.
    private fun packageLibrary(pkg: ResolvedPackage): LibraryModel = LibraryModel(
        id = "${pkg.name} ${pkg.version}",
        group = null,
        artifact = pkg.name,
        version = pkg.version,
        classes = pkg.jars.toList(),
        sources = emptyList(),
    )

    // Any unlisted scope, including "compile", maps to COMPILE.
    private fun scope(mavenScope: String): DependencyScope = when (mavenScope) {
        "provided", "system" -> PROVIDED
        "test" -> TEST
        "runtime" -> RUNTIME
        else -> COMPILE
    }

    /** Runs [action] with the build system's own class loader as the context class loader. */
    private fun <T> withContextClassLoader(buildSystem: BuildSystem, action: () -> T): T {
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        // Plugins that look up classes or services through the context loader then see their own
        // classes.
        thread.contextClassLoader = buildSystem.javaClass.classLoader
        try {
            return action()
        } finally {
            // Restored even when action throws, so the calling thread's loader is never left
            // changed.
            thread.contextClassLoader = previous
        }
    }

    private class CopiedIdeModel(
        val sourceSets: List<SourceSetModel>,
        val excludedDirs: List<Path>,
        val jdk: JdkModel?,
        val languageLevel: String?,
        val compilerArgs: List<String>,
    )

    private class ModelContext(
        override val project: ProjectConfig,
        override val projectDir: Path,
        override val logger: BuildLogger,
        private val buildPackages: Map<String, ResolvedPackage>,
        override val settings: BuildSettings,
    ) : ProjectContext {
        /**
         * Fixed as the project directory's build folder; it is not read from configuration.
         */
        override val outputDir: Path = projectDir.resolve("build")

        override fun buildPackage(name: String): ResolvedPackage? = buildPackages[name]
    }

    // Compared by identity, which works for sets, maps and distinct because planVisit makes
    // exactly one node per directory.
    private class Node(
        val dir: Path,
        val project: ProjectConfig,
    ) {
        /**
         * Direct main workspace dependencies; test holds only those not already in main.
         */
        val main: MutableList<Node> = mutableListOf()
        val test: MutableList<Node> = mutableListOf()
    }

    /**
     * The node for the project in [dir], visited once, after the
     * workspace projects it depends on.
     */
    private fun planVisit(nodes: LinkedHashMap<Path, Node>, inProgress: MutableList<String>, packages: (() -> PackageResolver?)?, dir: Path): Node {
        // A node that is already planned is reused, so shared dependencies are visited only once.
        nodes[dir]?.let { return it }
        val project = workspace.load(dir)
        if (project.name in inProgress) {
            // With a, b, c in progress and a loaded again, the message reads "a → b → c → a".
            val cycle = inProgress.drop(inProgress.indexOf(project.name)) + project.name
            throw BuildFailure("dependency cycle between workspace projects: ${cycle.joinToString(" → ")}")
        }
        inProgress.add(project.name)
        try {
            val node = Node(dir, project)
            val others = workspace.projects.keys - project.name
            // Only projects without an origin take local dependencies.
            if (project.origin == null) {
                node.main.addAll(localDependencies(others, packages, project, nodes, inProgress, project.dependencies))
                // Test edges drop nodes already in main, so modules() does not list a project
                // twice.
                node.test.addAll(localDependencies(others, packages, project, nodes, inProgress, project.testDependencies) - node.main.toSet())
            }
            // Stored only after its dependencies were visited and stored, which yields the
            // dependency-first order.
            nodes[dir] = node
            return node
        } finally {
            // Pops this project's own name, also when a cycle or a version mismatch is thrown
            // deeper down.
            inProgress.removeLast()
        }
    }

    /**
     * The unreleased workspace projects [dependencies] reach, each
     * visited first.
     *
     * @param packages null skips the repository, so proxies are not
     *   followed.
     */
    private fun localDependencies(
        others: Set<String>,
        packages: (() -> PackageResolver?)?,
        project: ProjectConfig,
        nodes: LinkedHashMap<Path, Node>,
        inProgress: MutableList<String>,
        dependencies: List<Dependency>,
    ): List<Node> {
        val reached = dependencies.filterIsInstance<Dependency.Package>().flatMap { declared ->
            // A package that is not a workspace project may reach workspace
            // projects through proxies in the repository.
            val reachable = if (declared.name in workspace.projects || others.isEmpty() || packages == null) {
                listOf(declared to "")
            } else {
                // A null resolver from a failed repository yields no reachable projects through
                // proxies.
                packages()?.throughProxies(declared, project.name, others)
                    ?.map { it to " (through ${declared.name} ${declared.version})" }.orEmpty()
            }
            reachable.mapNotNull { (dependency, through) ->
                val local = workspace.projects[dependency.name]?.takeIf { !it.released }
                    ?: return@mapNotNull null
                // The repository decides whether the workspace version satisfies the requested
                // one, and the dependency's own match applies only when there is no resolver. A
                // mismatch fails planning.
                val takes = packages?.invoke()?.takes(dependency, local.config.version) ?: dependency.matches(local.config.version)
                if (!takes) {
                    throw BuildFailure("${project.name} needs ${dependency.name} ${dependency.version}$through, " +
                        "but the workspace project ${dependency.name} is ${local.config.version}")
                }
                planVisit(nodes, inProgress, packages, local.dir)
            }
        }.distinct()
        // Unreleased workspace projects the reached ones import are visited too.
        val imported = workspace.importDependencies(reached.map { it.project.name })
            .mapNotNull { workspace.projects.getValue(it.name).takeIf { p -> !p.released } }
        // distinct removes nodes that were both reached and imported.
        return (reached + imported.map { planVisit(nodes, inProgress, packages, it.dir) }).distinct()
    }

    /**
     * [roots] and every node reachable from them through main edges.
     */
    private fun modulesClosure(roots: List<Node>): Set<Node> {
        val seen = LinkedHashSet<Node>()
        // Follows only main edges, so a dependency's test dependencies never leak into the
        // closure. The seen set stops repeats.
        fun visit(node: Node) { if (seen.add(node)) node.main.forEach(::visit) }
        roots.forEach(::visit)
        return seen
    }

    companion object {
        /**
         * Lists the workspace file, each project's plinto.conf, and, when the build can be read,
         * that build's file under the project's configuration folder.
         */
        fun settingsFiles(config: WorkspaceConfig): List<Path> = listOf(config.file.toAbsolutePath().normalize()) +
            config.projectDirs.flatMap { dir ->
                val conf = dir.resolve("plinto.conf")
                listOf(conf) + listOfNotNull(build(conf)?.let { dir.resolve("configuration").resolve("$it.config") })
            }

        /**
         * An unreadable or unparsable conf only omits the build's configuration file and does not
         * fail the listing.
         */
        private fun build(conf: Path): String? = try { Conf.parse(conf).string("build") } catch (_: ConfException) { null } catch (_: IOException) { null }

        /** `group:artifact[:classifier]:version`, the classifier read from the jar's file name. */
        fun mavenId(artifact: ResolvedArtifact): String {
            val file = artifact.path.fileName.toString()
            val prefix = "${artifact.artifact}-${artifact.version}-"
            // For artifact foo, version 1.0 and jar foo-1.0-tests.jar, the classifier is "tests".
            // The file foo-1.0.jar lacks the "foo-1.0-" prefix, so it has none.
            val classifier = if (file.startsWith(prefix)) file.removePrefix(prefix).substringBeforeLast('.') else null
            // A null group or classifier is skipped, giving "g:foo:tests:1.0" or "g:foo:1.0".
            return listOfNotNull(artifact.group, artifact.artifact, classifier, artifact.version).joinToString(":")
        }
    }
}
