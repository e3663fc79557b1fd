package build.plinto.engine

import build.plinto.config.ProjectConfig
import build.plinto.plugin.BuildContext
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.plugin.BuildOptions
import build.plinto.plugin.BuildSettings
import build.plinto.plugin.ModuleDependency
import build.plinto.plugin.Phase
import build.plinto.plugin.ResolvedArtifact
import build.plinto.plugin.ResolvedLibrary
import build.plinto.plugin.ResolvedPackage
import build.plinto.plugin.Scope
import build.plinto.repository.api.RepositoryApi
import java.nio.file.Path

/**
 * The [BuildContext] for a build.
 *
 * [buildPackages] answers [buildPackage] by name; classpaths, libraries
 * and modules come from [dependencies], and cache directories from
 * [engineSettings]. [build] supplies the build-time libraries. Outputs
 * register here, and [phases] receives the plugin's `phase` notices.
 */
class DefaultBuildContext(
  override val projectDir: Path,
  override val options: BuildOptions,
  override val logger: BuildLogger,
  private val buildPackages: Map<String, ResolvedPackage>,
  private val dependencies: ProjectDependencies,
  private val engineSettings: EngineSettings,
  override val settings: BuildSettings = BuildSettings.NONE,
  private val build: () -> List<ResolvedLibrary> = { emptyList() },
) : BuildContext {
  // Outputs go under the project's own "build" directory, whatever the options say.
  override val outputDir: Path = projectDir.resolve("build")

  // Keys are normalized absolute paths, so "out/a.jar" and "/proj/out/../out/a.jar" land on one
  // entry. Insertion order is kept, so outputs list in the order they were first registered.
  private val registeredOutputs = LinkedHashMap<Path, String?>()

  override val project: ProjectConfig
    get() = dependencies.project

  override fun classpath(scope: Scope): List<ResolvedArtifact> =
    dependencies.classpath(scope)

  override fun resolve(coordinates: List<String>): List<ResolvedArtifact> =
    dependencies.resolve(coordinates)

  override fun buildPackage(name: String): ResolvedPackage? = buildPackages[name]

  // Null records the output as having no platform, so it is left out of platforms.
  override fun addOutput(file: Path) = addOutput(file, null)

  override fun addOutput(file: Path, platform: String?) {
    // The platform must be a valid repository path segment.
    if (platform != null && !RepositoryApi.isValidSegment(platform)) {
      throw BuildFailure("invalid platform '$platform' for output $file")
    }
    // Registering the same file again keeps its first position but replaces its platform,
    // including with null.
    registeredOutputs[projectDir.resolve(file).toAbsolutePath().normalize()] = platform
  }

  // This is a snapshot copy, so later registrations do not change a list already taken.
  val outputs: List<Path> get() = registeredOutputs.keys.toList()

  /**
   * The platform each output was registered for. Entries with no
   * platform are omitted.
   */
  val platforms: Map<Path, String>
    get() = registeredOutputs.mapNotNull { (file, platform) -> platform?.let { file to it } }.toMap()

  override fun libraries(scope: Scope): List<ResolvedLibrary> =
    dependencies.libraries(scope)

  override fun buildLibraries(): List<ResolvedLibrary> = build()

  override fun modules(ecosystem: String, scope: Scope): List<ModuleDependency> =
    dependencies.modules(ecosystem, scope)

  override fun cacheDir(tool: String): Path = engineSettings.cacheDir(tool)

  /** Receives the plugin's phase notices, when set. */
  var phases: PhaseRunner? = null
  // Notices sent before phases is set are dropped.
  override fun phase(phase: Phase) { phases?.enter(phase) }
}
