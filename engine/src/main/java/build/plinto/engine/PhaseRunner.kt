package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.plugin.BuildContext
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.plugin.BuildSettings
import build.plinto.plugin.ExtensionContext
import build.plinto.plugin.Hook
import build.plinto.plugin.Phase
import build.plinto.plugin.ProjectContext
import build.plinto.plugin.ResolvedPackage
import build.plinto.plugin.Scope
import build.plinto.plugin.Timing

import java.nio.file.Path

/**
 * Runs the extensions' hooks in the order the build system enters its
 * phases: it reports every phase it enters ([enter]) and ends its run
 * ([finish]). Each hook runs at most once.
 *
 * One instance per session. Extensions' [settings] are read once, on first
 * use.
 */
public class PhaseRunner(
	private val extensions: List<LoadedExtension>,
	/** The build system's name, for messages only. */
	private val buildSystem: String,
	/** The phases the build system announces (see [check]). */
	private val phases: List<Phase>,
	private val context: DefaultBuildContext,
	private val logger: BuildLogger,
) {
	/**
	 * Lazy so settings load only on first use; an extension with no name gets empty settings
	 * without touching disk.
	 */
	private val settings: Map<LoadedExtension, BuildSettings> by lazy {
		extensions.associateWith { loaded ->
			val name = loaded.name ?: return@associateWith BuildSettings.NONE
			try {
				PackageSettings.load(context.projectDir, name, loaded.provider, loaded.jars)
			} catch (e: BuildFailure) {
				// The load failure is re-thrown with the extension's id so the message names which
				// extension's settings were bad.
				throw BuildFailure("${loaded.extension.id}: ${e.message}")
			}
		}
	}

	/** Each extension's declared hooks, collected once. */
	private val hooks: List<Pair<LoadedExtension, List<Hook>>> by lazy {
		extensions.map { loaded ->
			val project = Project(context, settings.getValue(loaded))
			// Copied into a list owned here, so later changes to the extension's own list don't
			// alter what runs.
			loaded to call(loaded, "listing its hooks") { ArrayList(loaded.extension.hooks(project)) }
		}
	}

	/** What already ran, so no hook runs twice. */
	private val ran = mutableSetOf<Pair<LoadedExtension, Hook>>()

	private var current: Phase? = null

	private var finished = false

	/** Fail the build over hooks naming a phase the tool never announces:
	 * those would never run, silently. `release` is the one phase plinto
	 * itself runs. */
	public fun check() {
		for ((loaded, extHooks) in hooks) {
			// Only the first such hook per extension is reported; the build fails on it before the
			// next extension is checked.
			val missing = extHooks.firstOrNull {
				it.phase != Phase.RELEASE && it.phase !in phases

			}
			if (missing != null) {
				throw BuildFailure(
					"${loaded.extension.id} (${loaded.provider}) hooks ${describe(missing)}, " +
						"which $buildSystem doesn't announce" +
						if (phases.isEmpty()) {
							": it announces no phases, as before plugin API 0.10.0, so pin a newer one"
						} else {
							" (it announces ${phases.joinToString { name(it) }})"
						},
				)
			}
		}
	}

	/** The tool enters [phase]. Phases must be announced in build order and
	 * never `release`, which plinto runs itself; anything entered after
	 * [finish] is ignored. */
	public fun enter(phase: Phase) {
		// Re-entering the phase in progress is a no-op, so its `before` hooks never run twice and
		// its `after` hooks don't run early.
		if (finished || phase == current) return

		if (phase == Phase.RELEASE) {
			throw BuildFailure("$buildSystem announced ${name(phase)}, which only plinto runs")
		}

		val previous = current
		if (previous != null) {
			// Phase's natural enum order is the build order, so an announcement that goes
			// backwards fails rather than running hooks out of order.
			if (phase < previous) {
				throw BuildFailure("$buildSystem announced ${name(phase)} after ${name(previous)}")
			}
			// Leaving a phase runs its `after` hooks before the next phase's `before` hooks, so
			// each hook sees the prior phase complete.
			run(Hook(phase = previous, timing = Timing.AFTER))
		}

		current = phase
		run(Hook(phase = phase, timing = Timing.BEFORE))
	}

	/** The tool's run is over: runs the `after` hooks of the phase it was
	 * in, then fails over any hook that never ran. */
	public fun finish() {
		// With no phase ever entered, no `after` hooks run here and every announced-phase hook is
		// reported as missed below.
		current?.let { run(Hook(phase = it, timing = Timing.AFTER)) }
		// Set before the check below so that, even if it throws, later calls to enter are ignored.
		finished = true

		// `release` hooks are run by plinto itself, not announced.
		for ((loaded, extHooks) in hooks) {
			// Only the first missed hook of the first such extension is reported; the rest surface
			// once that one is resolved.
			val missed = extHooks.firstOrNull { it.phase != Phase.RELEASE && (loaded to it) !in ran }
			if (missed != null) {
				throw BuildFailure(
					"${loaded.extension.id} hooks ${describe(missed)} never ran: " +
						"$buildSystem didn't announce ${name(missed.phase)}",
				)
			}
		}
	}

	/**
	 * Run the `release` phase's hooks around [release], which plinto itself
	 * runs: a build system never announces this phase.
	 */
	public fun release(release: () -> Unit) {
		// `release` hooks bypass enter, so they run even after finish and regardless of the phase
		// the tool was last in.
		run(Hook(phase = Phase.RELEASE, timing = Timing.BEFORE))
		release()
		run(Hook(phase = Phase.RELEASE, timing = Timing.AFTER))
	}

	private fun run(hook: Hook) {
		for ((loaded, extHooks) in hooks) {
			if (hook !in extHooks) continue
			// The set records an extension's hook before it runs, so a hook that throws is still
			// counted and never retried.
			if (!ran.add(loaded to hook)) continue

			val id = loaded.extension.id
			logger.step("$id:${step(hook)}")
			val doing = describe(hook)
			call(loaded, doing) {
				loaded.extension.run(hook, Context(context, id, settings.getValue(loaded)))
			}
		}
	}

	// Runs [block] as the extension's code. ConfException is already
	// actionable and passes through; anything else is reported as the
	// extension's failure.
	private fun <T> call(loaded: LoadedExtension, doing: String, block: () -> T): T {
		val id = loaded.extension.id
		// Code on this thread resolving classes by name finds the extension's
		// own classes.
		val thread = Thread.currentThread()
		val previous = thread.contextClassLoader
		// Swapped for the call only and restored in finally, even when the block throws, so the
		// thread never keeps the extension's loader.
		thread.contextClassLoader = loaded.extension.javaClass.classLoader
		return try {
			block()
		} catch (e: BuildFailure) {
			throw BuildFailure("$id: ${e.message}")
		} catch (e: ConfException) {
			throw e
		} catch (e: IncompatibleClassChangeError) {
			// Checked before LinkageError below: a plugin built against a
			// newer plugin API finds a signature this plinto lacks.
			throw BuildFailure(
				"$id (${loaded.provider}) was built for a newer plinto ($e): " +
					"run `plinto upgrade`",
			)
		} catch (e: NoClassDefFoundError) {
			// Also a LinkageError: it gets the upgrade advice rather than the
			// generic message below.
			throw BuildFailure(
				"$id (${loaded.provider}) was built for a newer plinto ($e): " +
					"run `plinto upgrade`",
			)
		} catch (e: LinkageError) {
			throw BuildFailure("$id (${loaded.provider}) failed $doing: $e")
		} catch (e: Exception) {
			// Errors other than LinkageError, such as OutOfMemoryError, are not caught and pass
			// through unwrapped.
			throw BuildFailure("$id failed $doing: $e")
		} finally {
			thread.contextClassLoader = previous
		}
	}

	/** A [ProjectContext] with an extension's own [settings]: everything
	 * else forwards to the build's context. */
	private class Project(
		private val build: DefaultBuildContext,
		override val settings: BuildSettings,
	) : ProjectContext {
		override fun buildPackage(name: String): ResolvedPackage? = build.buildPackage(name)
		override val project get() = build.project
		override val projectDir get() = build.projectDir
		override val outputDir get() = build.outputDir
		override val logger get() = build.logger
	}

	/**
	 * Passed to each hook run; phase is the one member not forwarded, so a hook can't advance the
	 * phase order.
	 */
	private class Context(
		private val build: DefaultBuildContext,
		private val id: String,
		override val settings: BuildSettings,
	) : ExtensionContext, BuildContext {
		val outputs: List<Path> get() = build.outputs

		/** Only build systems announce phases, never an extension's hook. */
		override fun phase(phase: Phase): Nothing =
			throw BuildFailure("$id announced ${name(phase)}: only build systems announce phases")

		override fun classpath(scope: Scope) = build.classpath(scope)
		override fun resolve(coordinates: List<String>) = build.resolve(coordinates)
		override fun addOutput(file: Path) =
			build.addOutput(file)
		override fun addOutput(file: Path, platform: String?) =
			build.addOutput(file, platform)
		override fun libraries(scope: Scope) = build.libraries(scope)
		override fun buildLibraries() = build.buildLibraries()
		override fun modules(ecosystem: String, scope: Scope) = build.modules(ecosystem, scope)
		override fun cacheDir(tool: String) = build.cacheDir(tool)
		override val options get() = build.options
		override val project get() = build.project
		override val projectDir get() = build.projectDir
		override val outputDir get() = build.outputDir
		override val logger get() = build.logger
		override fun buildPackage(name: String): ResolvedPackage? = build.buildPackage(name)
	}

	public companion object {
		/** A phase's lowercase enum name. */
		public fun name(phase: Phase): String = phase.name.lowercase()

		/** A hook as a step name, like "before-compile". */
		public fun step(hook: Hook): String = "${hook.timing.name.lowercase()}-${name(hook.phase)}"

		private fun describe(hook: Hook) = "${hook.timing.name.lowercase()} ${name(hook.phase)}"
	}
}
