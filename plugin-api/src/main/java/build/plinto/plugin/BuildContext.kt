package build.plinto.plugin

import java.nio.file.Path

/** A running build, as its build system sees it: what it depends on, where outputs go, and the phases it enters. */
interface BuildContext : ProjectContext {
    val options: BuildOptions

    /**
     * The resolved artifacts on [scope]'s classpath.
     */
    fun classpath(scope: Scope): List<ResolvedArtifact>

    /** Resolves Maven [coordinates] the build system itself needs. */
    fun resolve(coordinates: List<String>): List<ResolvedArtifact>

    /** Registers [file] as an output of the build, for every platform. */
    fun addOutput(file: Path)

    /** Registers [file] as an output for [platform]; null is every platform. */
    fun addOutput(file: Path, platform: String?)

    fun libraries(scope: Scope): List<ResolvedLibrary>

    /** The libraries of the build-dependencies. */
    fun buildLibraries(): List<ResolvedLibrary>

    /**
     * Only the modules of [ecosystem], such as Go or Rust, declared for [scope].
     */
    fun modules(ecosystem: String, scope: Scope): List<ModuleDependency>

    /** A cache folder for [tool]. */
    fun cacheDir(tool: String): Path

    /** Announces that the build enters [phase], so the extensions' hooks run. */
    fun phase(phase: Phase)
}
