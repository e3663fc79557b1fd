/*
 * Plans which workspace projects to build and in what order, then builds each one with the build
 * system its configuration names and records a ProjectResult for it. planVisit walks the
 * dependencies depth first and adds each project after the ones it needs. build then records every
 * planned project as skipped and runs buildProject over the plan, either in a loop or on a fixed
 * thread pool. buildProject loads the plugin, runs the phases and the build, can pack and release
 * the project, and replaces the project's record. The results map is shared between worker threads
 * and is read and written only under the session's lock. run sets runTarget before it builds, so
 * that buildProject can capture the command, package name and libraries that run later reads.
 */
package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.config.Dependency
import build.plinto.config.ProjectConfig
import build.plinto.config.WorkspaceConfig
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildOptions
import build.plinto.plugin.BuildSystem
import build.plinto.plugin.ImplicitPackage
import build.plinto.plugin.Phase
import build.plinto.plugin.ResolvedPackage
import build.plinto.plugin.RunCommand
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.Platform
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * A build session over a workspace (or a lone project). It plans the order in
 * which projects must be built, builds them (sequentially or in parallel) and
 * records each project's result.
 */
class BuildSession(
  workspaceConfig: WorkspaceConfig?,
  private val options: BuildOptions,
  private val settings: EngineSettings,
  private val logger: SessionLogger,
  private val parallelism: Int = 1,
  private val versionOverrides: Map<String, String> = emptyMap(),
  pins: Map<String, String> = emptyMap(),
  groupFile: Path? = null,
  private val packaging: Boolean = false,
  private val fromCentral: Boolean = false,
  exactPins: Boolean = false,
) {
  private val workspace = Workspace(workspaceConfig, versionOverrides)

  /**
   * Library outputs already published to the release; none without a workspace.
   */
  private val releases by lazy {
    if (workspaceConfig != null) {
      WorkspaceReleases(
        WorkspaceReleases.dir(workspaceConfig),
        workspace.projects.keys,
      )
    } else {
      null
    }
  }

  private val repository =
    RepositoryAccess(workspaceConfig, settings, logger, pins, groupFile, exactPins)

  /**
   * Keyed by normalized project directory. build records every planned project before any of them
   * runs, and replacing a key keeps its place in a LinkedHashMap. The report therefore lists
   * projects in plan order whatever order they finish in.
   */
  private val results = LinkedHashMap<Path, ProjectResult>()

  val report: List<ProjectResult>
    /**
     * Copied under the same lock that record takes, because worker threads of a parallel build
     * write results while this is read.
     */
    @Synchronized get() = results.values.toList()

  val builtCount: Int
    /**
     * Counts only SUCCEEDED entries: projects that failed, or that are still recorded as skipped,
     * are left out.
     */
    @Synchronized get() = results.values.count { r -> r.status == ProjectStatus.SUCCEEDED }

  /** The target of [run] and the arguments it runs with. */
  private var runTarget: Path? = null
  /**
   * Set only by run. They are read on whichever thread builds the project whose directory equals
   * runTarget.
   */
  private var runArgs: List<String> = emptyList()

  /** The command the run target produced, or the reason the build system has none. */
  private var runCommand: RunCommand? = null
  /**
   * Exactly one of these is set when the run target builds: runCommand if the build system
   * returned a command, otherwise notRunnable.
   */
  private var notRunnable: String? = null

  /** The run target's package name and every library it needs, linked for the run. */
  private var runName: String? = null
  private var runLibraries: List<String> = emptyList()

  /**
   * Builds the targets and the workspace dependencies planned with them, each
   * exactly once, in dependency order. Every planned project is recorded as
   * skipped until it is built.
   */
  fun build(targets: List<Path>) {
    val planned = plan(targets, everyDependency = false)
    // Each name given to --set-version must be a project in this plan. For example, overrides for
    // a and b with only a planned leave {b}, and the build fails before anything is recorded or
    // built.
    val unplanned = versionOverrides.keys - planned.map { it.project.name }.toSet()
    if (unplanned.isNotEmpty()) {
      throw BuildFailure(
        "--set-version: no project named " + unplanned.joinToString() + " is built",
      )
    }
    // Recorded with no start time, so their elapsed time is null. A project that is never reached
    // because an earlier one failed or was interrupted keeps this status in the report.
    planned.forEach { record(it, ProjectStatus.SKIPPED, null, emptyList(), null) }
    // A parallelism of zero or below also builds one project at a time.
    if (parallelism <= 1) {
      buildSequentially(planned)
    } else {
      buildInParallel(planned)
    }
  }

  /**
   * The planned directories, in dependency order, that some planned project
   * depends on. Nothing here builds anything.
   */
  fun needed(targets: List<Path>): List<Path> {
    // Plans every unreleased workspace dependency, so the result covers everything that would have
    // to be built first.
    val planned = plan(targets, everyDependency = true)
    // The directories that any planned project names as a main, test or build dependency. These
    // names come only from workspace projects, so getValue finds each of them.
    val neededDirs = planned
      .flatMap { it.main + it.test + it.build }
      .map { dependency -> workspace.projects.getValue(dependency.name).dir.toAbsolutePath().normalize() }
      .toSet()
    // Filtering the plan keeps dependency order. It also drops targets that nothing depends on,
    // and released dependencies, which have no node of their own.
    return planned.map { it.dir }.filter { it in neededDirs }
  }

  /**
   * Builds target with its dependencies (exactly as build does) and returns
   * the command its build system runs it with.
   */
  fun run(target: Path, args: List<String>): RunCommand {
    // Normalized the same way planVisit normalizes node.dir, so buildProject's equality check can
    // match the target.
    runTarget = target.toAbsolutePath().normalize()
    runArgs = args
    build(listOf(target))
    // runCommand is still null if the target failed to be recorded as runnable or was never built.
    // The message prefers the build system's reason.
    val command =
      runCommand
        ?: throw BuildFailure(notRunnable ?: "$runTarget was not built")
    // The configuration folder is handed to the process through an environment variable only if
    // the build collected one.
    val configuration = runTarget!!.resolve("build").resolve(ConfigurationFolder.DIR)
    val environment =
      if (Files.isDirectory(configuration)) {
        command.environment + (ConfigurationFolder.VARIABLE to configuration.toString())
      } else {
        command.environment
      }
    val releases = releases
    if (releases == null) {
      return RunCommand(command.command, command.directory, environment)
    }
    // runName is set whenever runCommand is, so it is present here. The target's main library
    // closure is linked into its run directory, which replaces the command's own directory.
    releases.link(runName!!, runLibraries).forEach { w -> logger.warn(w) }
    val dir = releases.runDir(runName!!)
    return RunCommand(command.command, dir, environment)
  }

  /**
   * The dependency order of the targets: every target with the workspace
   * dependencies it plans and what must finish first. With `everyDependency`
   * every unreleased workspace dependency is planned; otherwise only those
   * that are themselves targets of a release.
   */
  private fun plan(
    targets: List<Path>,
    everyDependency: Boolean = false,
  ): List<Node> {
    val targetDirs = targets.map { target -> target.toAbsolutePath().normalize() }.toSet()
    val nodes = LinkedHashMap<Path, Node>()
    val order = ArrayList<Node>()
    // A stack of the project names being visited; planVisit uses it to spot cycles.
    val inProgress = ArrayList<String>()
    // The repository is only asked for packages the first time a dependency outside the workspace
    // needs proxy lookup. If it cannot be reached, proxies are simply not followed.
    val proxies =
      lazy {
        try {
          repository.packages
        } catch (_: BuildFailure) {
          null
        }
      }
    targets.forEach { planVisit(nodes, inProgress, order, proxies, everyDependency, targetDirs, it, null) }
    // Each node is appended only after the nodes it needs, so this post-order list builds
    // dependencies first.
    return order
  }

  private fun buildSequentially(order: List<Node>) {
    // The first project failure propagates out of the loop, and every later project stays recorded
    // as skipped.
    order.forEach { buildProject(it, logger) }
  }

  private fun buildInParallel(order: List<Node>) {
    // Nodes whose build has completed. A node becomes ready once everything in its after list is
    // here.
    val done = LinkedHashSet<Node>()
    val pool = Executors.newFixedThreadPool(parallelism)
    val completion = ExecutorCompletionService<Node>(pool)
    val pending = ArrayList(order)
    val running = LinkedHashMap<Future<Node>, Node>()
    var failure: Throwable? = null
    try {
      while (pending.isNotEmpty() || running.isNotEmpty()) {
        // After the first failure, nothing new is submitted: what was
        // already running is waited out before the failure is thrown.
        if (failure == null) {
          // Ready nodes are taken in plan order, up to the free slots. With parallelism 3 and one
          // project running, at most two are submitted.
          pending
            .filter { node -> node.after.all { it in done } }
            .take(parallelism - running.size)
            .forEach { node ->
              pending.remove(node)
              val projectLogger = PrefixedLogger(logger, "[" + node.project.name + "] ")
              // Each task returns its node, so a completed future tells which project finished.
              running[completion.submit { buildProject(node, projectLogger); node }] = node
            }
        }
        // Nothing running and nothing submitted means new work has stopped after a failure.
        // Pending projects stay skipped.
        if (running.isEmpty()) {
          break
        }
        // Blocks until any submitted project ends, in whatever order they finish.
        val finished = completion.take()
        running.remove(finished)
        try {
          // A failed project never enters done, so the projects that depend on it are never
          // submitted.
          done.add(finished.get())
        } catch (e: ExecutionException) {
          if (failure == null) {
            // Only the first failure is kept and thrown. Later ones are already recorded by
            // buildProject.
            failure = e.cause ?: e
          }
        }
      }
    } finally {
      // Interrupts any task still running if the loop is left by an exception.
      pool.shutdownNow()
    }
    if (failure != null) {
      throw failure
    }
  }

  /**
   * Whether version satisfies dependency: asked of the repository when it is
   * reachable, of the dependency itself otherwise.
   */
  private fun takes(dependency: Dependency.Package, version: String): Boolean {
    // If the repository cannot be reached, the check falls back to the dependency's own version
    // rule.
    val packages = try { repository.packages } catch (_: BuildFailure) { null }
    return if (packages != null) {
      packages.takes(dependency, version)
    } else {
      dependency.matches(version)
    }
  }

  /**
   * The released workspace libraries behind the node's main, test and build
   * dependencies.
   */
  private fun localDependencies(node: Node): LocalDependencies {
    // Every main, test and build workspace dependency must resolve to a release. The first one
    // that does not stops the build with a BuildFailure.
    val project = node.project
    return LocalDependencies(
      node.main.map { localLibrary(project, it) },
      node.test.map { localLibrary(project, it) },
      workspace.projects.keys,
      build = node.build.map { localLibrary(project, it) },
    )
  }

  /**
   * The workspace's release of a dependency on a workspace project, when its
   * version is one the dependency takes and it registered outputs.
   */
  private fun localLibrary(project: ProjectConfig, dependency: Dependency.Package): LocalLibrary {
    val name = dependency.name
    // Without a workspace there are no releases, so this always ends in the "no release" failure
    // below.
    val library = releases?.load(name)
    if (library != null) {
      // The version compared is the released one, not the version of the project's current source.
      if (!takes(dependency, library.version)) {
        throw BuildFailure(
          project.name + " needs " + name + " " + dependency.version + ", but the workspace's release of " + name + " is " + library.version + ": release " + name + " again",
        )
      }
      if (library.outputs.isEmpty()) {
        throw BuildFailure(
          project.name + " depends on " + name + ", but its build system (" + workspace.projects.getValue(name).config.build + ") registered no outputs to depend on",
        )
      }
      return library
    }
    throw BuildFailure(
      project.name + " needs the workspace project " + name + ", which has no release in the workspace: `plinto release` it first (or `plinto release -a` for the whole workspace)",
    )
  }

  /**
   * Loads the project's build system and builds the project with it, packing
   * and releasing it when asked, and records the outcome.
   */
  private fun buildProject(node: Node, projectLogger: SessionLogger) {
    // Measured from here, so failures report the time spent up to the error.
    val started = System.nanoTime()
    val dir = node.dir
    val project = node.project
    val because = node.neededBy?.let { " (needed by $it)" } ?: ""
    projectLogger.lifecycle((if (options.release) "Releasing" else "Building")
      + " " + project.name + " " + project.version
      + " with " + project.build + because)
    try {
      // Packages taken from central only produce warnings. Otherwise OnlyPackages.check is left to
      // throw, which fails the project.
      if (fromCentral) {
        OnlyPackages.reproduced(project).forEach { message -> projectLogger.warn(message) }
      } else {
        OnlyPackages.check(project)
      }
      if (options.release) {
        UntrackedFiles.warning(project.name, dir)?.let { w -> projectLogger.warn(w) }
      }
      // Resolved before the plugin is loaded, so a missing or mismatched release fails the project
      // before its build system runs.
      val local = localDependencies(node)
      MavenResolver(settings.mavenCache, MavenResolver.repositories(settings.mavenMirror), fromCentral).use { resolver ->
        val packages: () -> PackageResolver = { repository.packages }
        // Build libraries come from the local build dependencies. Packaging code is only requested
        // when this run both packs and releases.
        PluginLoader(resolver, packages, projectLogger, settings.mavenRedirect).load(project, local.build, packaging && options.release).use { loaded ->
          val buildSystem = loaded.buildSystem
          val implicit = buildSystem.implicitDependencies(project)
          val implicitPackages = buildSystem.implicitPackages(project)
          val dependencies = ProjectDependencies(project, resolver, packages, implicit, local, settings.mavenRedirect, implicitPackages)
          // For each resolution rule whose package was actually picked, logs the rule next to the
          // versions the project ends up with, joined by "and".
          if (project.dependencyResolution.isNotEmpty()) {
            dependencies.checkResolutions(loaded.resolution)
            val picked = loaded.resolution.resolved + dependencies.allPackages.resolved
            project.dependencyResolution
              .filter { r -> r.name in picked }
              .forEach { r ->
                projectLogger.info(
                  "dependency-resolution: " + r.name + " " + r.version
                    + ", where " + project.name + " uses " + r.name + " " + picked.getValue(r.name).joinToString(" and "),
                )
              }
          }
          val buildSettings =
            PackageSettings.load(dir, project.build, loaded.buildSystemName, loaded.buildPackages[project.build]?.jars ?: emptyList())
          // Build libraries are passed as a lambda, so they are only computed if the build system
          // asks for them.
          val context =
            DefaultBuildContext(
              dir,
              options,
              projectLogger,
              loaded.buildPackages,
              dependencies,
              settings,
              buildSettings,
              { dependencies.buildLibraries(local.build, loaded.resolution) },
            )
          // Projects with an origin skip configuration collection.
          if (project.origin == null) {
            collectConfiguration(dir, context, project, dependencies, projectLogger)
          }
          val extensions = loaded.extensions()
          if (extensions.isNotEmpty()) {
            projectLogger.info("extensions: " + extensions.joinToString { e -> e.provider })
          }
          val phases = PhaseRunner(extensions, loaded.buildSystemName, announcedPhases(buildSystem), context, projectLogger)
          // Set before any phase runs so the build system can reach the phase runner through the
          // context.
          context.phases = phases
          val thread = Thread.currentThread()
          val previous = thread.contextClassLoader
          // The build system's own class loader is the context loader while it builds. The finally
          // block below restores the previous one even when the build throws.
          thread.contextClassLoader = buildSystem::class.java.classLoader
          var deployables: List<Deployable> = emptyList()
          try {
            // The phase check runs before the build and finish runs after it. A failure in any of
            // the three skips packing and the run capture.
            phases.check()
            buildSystem.build(context)
            phases.finish()
            if (packaging && options.release) {
              deployables = pack(project, loaded, context, local, projectLogger)
            }
            if (dir == runTarget) {
              runName = project.name
              // The names of every library reachable from the main dependencies, which run links
              // beside the target.
              runLibraries = LocalLibrary.closure(local.main).map { it.name }
              val command = buildSystem.run(context, runArgs)
              // Copied, so that the command outlives the build system's own lists.
              runCommand =
                command?.let { c -> RunCommand(ArrayList(c.command), c.directory, HashMap(c.environment)) }
              if (runCommand == null) {
                notRunnable = notRunnable(project)
              }
            }
          } finally {
            thread.contextClassLoader = previous
          }
          dependencies.allPackages.warnings.forEach { projectLogger.warn(it) }
          val published = publishedDependencies(project, implicit, implicitPackages)
          if (options.release) {
            // The release step is wrapped by the phase runner, so extensions can act around it.
            phases.release { release(project, context.outputs, context.platforms, published, local, projectLogger) }
          }
          projectLogger.lifecycle("BUILD SUCCESSFUL in " + elapsed(started))
          // The default packager counts as used only when it made deployables.
          val usedBuildPackages =
            loaded.buildPackages.filterKeys { key ->
              !(key == loaded.defaultPackager && deployables.isEmpty())
            }

          // A pin from the plugin loader wins over the version that was resolved. The package name
          // is the key in both maps.
          fun pinsOf(
            packages: Map<String, ResolvedPackage>,
          ): Map<String, String> =
            packages.mapValues { (name, pack) -> loaded.pins[name] ?: pack.version }

          // Map addition lets later maps win on the same key. A workspace library's released
          // version overrides a pin of the same name from a build package or from dependencies.
          val pinsUsed =
            pinsOf(usedBuildPackages) +
              dependencies.pinsUsed +
              (local.main + local.test).associate { library ->
                library.name to library.version
              }
          val pointersUsed =
            loaded.pointerLines.filterKeys { usedBuildPackages.containsKey(it) } +
              dependencies.pointersUsed
          record(
            node,
            ProjectStatus.SUCCEEDED,
            started,
            context.outputs,
            published,
            pinsUsed,
            platforms = context.platforms,
            deployables = deployables,
            pointersUsed = pointersUsed,
          )
        }
      }
    } catch (e: ConfException) {
      // The position from plinto.conf goes into the record. The failure is thrown again as a
      // ConfigFailure naming the file.
      record(node, ProjectStatus.FAILED, started, emptyList(), null, error = "plinto.conf:" + e.position + ": " + e.reason)
      throw ConfigFailure(dir.resolve("plinto.conf"), e)
    } catch (e: BuildFailure) {
      record(node, ProjectStatus.FAILED, started, emptyList(), null, error = e.message)
      projectLogger.error("error: " + e.message)
      projectLogger.error("BUILD FAILED: " + project.name + because + " in " + elapsed(started))
      // The reason has already been logged, so what propagates only names the project. The
      // parallel loop stops submitting new work when it sees it.
      throw ProjectFailed(project.name)
    } catch (e: InterruptedException) {
      // An interrupted build is stopped, not failed: it stays recorded as skipped.
      throw e
    } catch (e: Exception) {
      // Any other exception is recorded by its toString, since it may carry no message.
      record(node, ProjectStatus.FAILED, started, emptyList(), null, error = e.toString())
      projectLogger.error("error: " + e)
      projectLogger.error("BUILD FAILED: " + project.name + because + " in " + elapsed(started))
      throw ProjectFailed(project.name)
    }
  }

  /**
   * Warns about configuration files named after no package the project uses
   * or builds with, and collects the project's configuration folder into its
   * outputs.
   */
  private fun collectConfiguration(dir: Path, context: DefaultBuildContext, project: ProjectConfig, dependencies: ProjectDependencies, projectLogger: SessionLogger) {
    // The configuration releases the project's dependencies bring.
    val packages = dependencies.configurationReleases()
    val builds =
      project.buildDependencies
        .filterIsInstance<Dependency.Package>()
        .map { it.name }
        .toSet()
    // A configuration file may be named after a configuration package, a build dependency, or the
    // project itself.
    val known = packages.map { it.name }.toSet() + builds + project.name
    val path = dir.resolve(ConfigurationFolder.DIR)
    // Only files directly in the folder are checked, and only those with the configuration
    // extension. Files in subfolders are never warned about.
    ConfigurationFolder.files(path)
      .keys
      .filter { name -> '/' !in name && name.endsWith(ConfigurationFolder.EXTENSION) && name.removeSuffix(ConfigurationFolder.EXTENSION) !in known }
      .forEach { name -> projectLogger.warn("configuration/$name is named after no package ${project.name} uses or builds with: nothing reads it") }
    // When collect returns null, the method returns without logging the configuration step.
    val collected =
      ConfigurationFolder.collect(
        dir,
        context.outputDir,
        project.name,
        project.version,
        packages,
        builds,
      ) ?: return
    projectLogger.step("configuration")
    // A package counts as carried only if collect wrote a folder for it under packages.
    val carried = packages.filter { p -> Files.exists(collected.resolve("packages").resolve(p.name)) }
    projectLogger.info(
      dir.relativize(collected).toString() + ": " + project.name
        + carried.joinToString("") { p -> ", " + p.name + " " + p.version },
    )
  }

  /**
   * Stages the project's outputs into the workspace's releases.
   */
  private fun release(
    project: ProjectConfig,
    outputs: List<Path>,
    platforms: Map<Path, String>,
    published: Map<String, String>,
    local: LocalDependencies,
    projectLogger: SessionLogger,
  ) {
    projectLogger.step("release")
    val releases = releases
    if (releases == null) {
      // Without a workspace nothing is staged, and the release is not treated as a failure.
      projectLogger.info("no workspace to release into: the release stays in the project's build folder")
      return
    }
    val origin = project.origin?.let { PackageOrigin(it.kind, it.id) }
    // Only main library versions are staged as dependencies; test libraries are left out.
    val dependencies =
      local.main.associate { library -> library.name to library.version }
    releases
      .stage(
        project.name,
        project.version,
        outputs,
        published,
        dependencies,
        platforms,
        origin,
        project.build,
      )
      .forEach { w -> projectLogger.warn(w) }
    projectLogger.info("released into " + releases.dir.resolve(project.name))
  }

  /**
   * Packs the built project with its packager. Nothing is packed when the
   * build system says nothing about how the project runs, or when there is no
   * packager.
   */
  private fun pack(
    project: ProjectConfig,
    loaded: LoadedBuildSystem,
    context: DefaultBuildContext,
    local: LocalDependencies,
    projectLogger: SessionLogger,
  ): List<Deployable> {
    // A build system from before plugin API 0.8.0 has no launch.
    val launch =
      try {
        // A LinkageError means the loaded build system has no launch method, and it is treated the
        // same as one that returned null.
        loaded.buildSystem.launch(context)
      } catch (_: LinkageError) {
        null
      }
    if (launch == null) {
      // Not knowing how the project runs is only an error when a packager was asked for
      // explicitly.
      if (project.packager != null) {
        throw BuildFailure(
          "packager = " + project.packager + ", but " + project.build +
            " doesn't say how " + project.name + " runs: it builds a library, or is a version from before plugin API 0.8.0",
        )
      }
      return emptyList()
    }
    // Without a packager the method returns an empty list from inside run. The project still
    // succeeds, with a warning.
    val packager =
      loaded.packager
        ?: run {
          projectLogger.warn(project.name + " is not packaged: " + loaded.noPackager)
          return emptyList()
        }
    projectLogger.step("package")
    // Only file names are passed on, as a set, so two outputs with the same name in different
    // folders count once.
    val outputs = context.outputs.map { path -> path.fileName.toString() }.toSet()
    val platform = Platform.current().toString()
    val buildNames = local.build.map { it.name }.toSet()
    val packageContext =
      DefaultPackageContext(context, launch, platform, outputs, buildNames) { repository.packages }
    val thread = Thread.currentThread()
    val previous = thread.contextClassLoader
    // The packager runs with its own class loader as the context loader, as the build system did.
    thread.contextClassLoader = packager::class.java.classLoader
    try {
      packager.pack(packageContext)
    } finally {
      thread.contextClassLoader = previous
    }
    val deployables = packageContext.deployables
    // A packager that ran but made nothing fails the project.
    if (deployables.isEmpty()) {
      throw BuildFailure("packager " + packager.id + " made no deployable of " + project.name)
    }
    deployables.forEach { d -> projectLogger.info(d.format + " " + (d.platform ?: "for any platform") + ": " + d.file) }
    return deployables
  }

  /**
   * The phases the build system announces; none when it is too old to know
   * of phases.
   */
  private fun announcedPhases(buildSystem: BuildSystem): List<Phase> {
    return try {
      // Copied so that the build system's list is not shared with the phase runner. A LinkageError
      // means an older build system, which announces no phases.
      ArrayList(buildSystem.phases())
    } catch (_: LinkageError) {
      emptyList()
    }
  }

  /** Why the run target's build system gave no command to run it with. */
  private fun notRunnable(project: ProjectConfig): String {
    // For a build ending in -lib that sets main-class, the hint names the service counterpart:
    // java-lib suggests java-service.
    val hint =
      if (project.raw.string("main-class") != null && project.build.endsWith("-lib")) {
        "; it sets main-class, so make it a service: build = " + project.build.removeSuffix("-lib") + "-service"
      } else {
        ""
      }
    return (project.name + " is built by " + project.build + ", which doesn't run projects (a library); services such as "
      + "java-service, kotlin-service, go-service and rust-service do" + hint)
  }

  /**
   * The dependencies published with a release: the declared ones, then the
   * build system's implicit Maven dependencies and main packages where not
   * declared already.
   */
  private fun publishedDependencies(project: ProjectConfig, implicit: List<String>, implicitPackages: List<ImplicitPackage>): Map<String, String> {
    // Keeps the order of declaration. Package, Maven and module dependencies use different key
    // shapes in the same map.
    val declared = LinkedHashMap<String, String>()
    for (dependency in project.dependencies) {
      when (dependency) {
        is Dependency.Package -> declared[dependency.name] = dependency.version
        is Dependency.Maven -> declared["Maven-" + dependency.group + ":" + dependency.artifact] = dependency.version
        is Dependency.Module -> declared[dependency.key] = dependency.value
      }
    }
    for (coordinates in implicit) {
      // Coordinates are split at the last colon: g:a:1.2 becomes the key Maven-g:a with version
      // 1.2. putIfAbsent leaves a declared version in place.
      declared.putIfAbsent("Maven-" + coordinates.substringBeforeLast(':'), coordinates.substringAfterLast(':'))
    }
    // Only implicit packages marked main are published, and never over a declared entry of the
    // same name.
    implicitPackages.filter { it.main }.forEach { declared.putIfAbsent(it.name, it.version) }
    return declared
  }

  /**
   * Called from the build thread and from pool workers, so writes to results are serialized with
   * the readers above.
   */
  @Synchronized
  private fun record(
    node: Node,
    status: ProjectStatus,
    started: Long?,
    outputs: List<Path>,
    dependencies: Map<String, String>?,
    pinsUsed: Map<String, String> = emptyMap(),
    error: String? = null,
    platforms: Map<Path, String> = emptyMap(),
    deployables: List<Deployable> = emptyList(),
    pointersUsed: Map<String, String> = emptyMap(),
  ) {
    // Milliseconds since start, or null for projects recorded before they begin.
    val elapsed = started?.let { (System.nanoTime() - it) / 1_000_000 }
    val origin = node.project.origin?.let { PackageOrigin(it.kind, it.id) }
    // Each call replaces the project's earlier entry. The last status recorded is the one
    // reported.
    results[node.dir] =
      ProjectResult(
        node.project.name,
        node.project.version,
        node.project.build,
        status,
        elapsed,
        outputs,
        dependencies ?: emptyMap(),
        pinsUsed,
        error,
        platforms,
        origin,
        deployables,
        pointersUsed,
      )
  }

  /**
   * A planned project: its workspace dependencies (main, test and build) and
   * the nodes that must be built before it.
   */
  private class Node(val dir: Path, val project: ProjectConfig, val neededBy: String?) {
    /**
     * Only workspace dependencies are kept here. Test entries exclude names that are already main
     * entries.
     */
    val main = ArrayList<Dependency.Package>()
    val test = ArrayList<Dependency.Package>()
    val build = ArrayList<Dependency.Package>()
    /**
     * Planned nodes this one waits for in a parallel build. The same node may appear more than
     * once, which does not affect the readiness check.
     */
    val after = ArrayList<Node>()
  }

  /**
   * Plans the project at projectDir once, after the workspace projects it
   * needs built first; a cycle between workspace projects fails the plan.
   */
  private fun planVisit(
    nodes: MutableMap<Path, Node>,
    inProgress: MutableList<String>,
    order: MutableList<Node>,
    proxies: Lazy<PackageResolver?>,
    everyDependency: Boolean,
    targetDir: Set<Path>,
    projectDir: Path,
    neededBy: String?,
  ): Node {
    val dir = projectDir.toAbsolutePath().normalize()
    // A project already planned is reused, so shared dependencies are built once. A project still
    // being visited is not in nodes yet, so reaching it again falls through to the cycle check.
    nodes[dir]?.let { return it }
    val project = workspace.load(dir)
    if (project.name in inProgress) {
      // The cycle runs from the first occurrence of the repeated name: with a, b, c in progress,
      // revisiting b reports b → c → b.
      val cycle = inProgress.drop(inProgress.indexOf(project.name)) + project.name
      throw BuildFailure("dependency cycle between workspace projects: " + cycle.joinToString(" \u2192 "))
    }
    inProgress.add(project.name)
    try {
      val node = Node(dir, project, neededBy)
      // The workspace projects other than this one, which proxy lookup may reach.
      val others = workspace.projects.keys - project.name
      fun allowedLocalDependencies(dependencies: List<Dependency>): List<Dependency.Package> {
        // A dependency outside the workspace may reach workspace projects
        // through proxies; those count as its workspace dependencies.
        val reached =
          dependencies.filterIsInstance<Dependency.Package>().flatMap { declared ->
            val candidates =
              if (declared.name !in workspace.projects && others.isNotEmpty()) {
                val resolver = proxies.value
                (resolver?.throughProxies(declared, project.name, others) ?: emptyList())
                  .map { it to " (through ${declared.name} ${declared.version})" }
              } else {
                listOf(declared to "")
              }
            candidates.mapNotNull { (dependency, through) ->
              val local = workspace.projects[dependency.name] ?: return@mapNotNull null
              // A released project is compared by its configured version, and an unreleased one by
              // its freshly loaded project.
              val version = if (local.released) local.config.version else workspace.load(local.dir).version
              if (takes(dependency, version)) {
                // && binds tighter than ||: a dependency is planned when it is unreleased and
                // either every dependency is wanted, or a release is running and it is itself a
                // target.
                if (!local.released && (everyDependency || options.release && local.dir in targetDir)) {
                  node.after.add(planVisit(nodes, inProgress, order, proxies, everyDependency, targetDir, local.dir, project.name))
                }
                dependency
              } else {
                throw BuildFailure(project.name + " needs " + dependency.name + " " + dependency.version + through + ", but the workspace project " + dependency.name + " is " + version)
              }
            }
          }.distinctBy { it.name }
        val imported = workspace.importDependencies(reached.map { it.name })
        imported.forEach { dependency ->
          val local = workspace.projects.getValue(dependency.name)
          // Imported dependencies are planned under the same rule as the ones reached directly.
          if (!local.released && (everyDependency || options.release && local.dir in targetDir)) {
            node.after.add(planVisit(nodes, inProgress, order, proxies, everyDependency, targetDir, local.dir, project.name))
          }
        }
        return reached + imported
      }
      // Projects with an origin get no main or test workspace dependencies; only their build
      // dependencies are planned.
      if (project.origin == null) {
        node.main.addAll(allowedLocalDependencies(project.dependencies))
        // A test dependency that is also a main dependency is kept once, as main.
        val allowedTest = allowedLocalDependencies(project.testDependencies)
        node.test.addAll(allowedTest.filter { t -> node.main.none { it.name == t.name } })
      }
      node.build.addAll(allowedLocalDependencies(project.buildDependencies))
      // Stored and appended only after all its dependencies, which gives the post-order that build
      // follows.
      nodes[dir] = node
      order.add(node)
      return node
    } finally {
      // Popped even when planning fails, so the stack always matches the current path.
      inProgress.removeLast()
    }
  }

  companion object {
    fun elapsed(started: Long): String {
      // Nanoseconds to seconds with one decimal: 1_530_000_000 ns prints as 1.5s.
      val seconds = (System.nanoTime() - started) / 1_000_000_000.0
      return String.format("%.1fs", seconds)
    }
  }
}
