package build.plinto.engine

import build.plinto.plugin.BuildContext
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.Launch
import build.plinto.plugin.PackageContext
import build.plinto.plugin.ResolvedPackage
import build.plinto.repository.api.RepositoryApi
import java.nio.file.Files
import java.nio.file.Path

/**
 * The packaging-side view over a finished build: everything of
 * [BuildContext] is delegated to [context], and files handed back from
 * a packager are registered as [Deployable]s, carrying the format and
 * platform the packager declared.
 *
 * [buildPackage] with a platform other than this one looks the package
 * up through [packages], at the version the build resolved, unless the
 * name is in [local].
 *
 * The resolver is a supplier so it is only created when a
 * platform-crossing lookup needs it.
 */
internal class DefaultPackageContext(
  private val context: BuildContext,
  override val launch: Launch,
  override val platform: String,
  /** File names of the project's outputs. */
  private val outputs: Set<String>,
  /** Package names always answered by [context], whatever the platform. */
  private val local: Set<String>,
  private val packages: () -> PackageResolver,
) : PackageContext, BuildContext by context {
  /**
   * Keyed by file name alone, so two paths in different directories with the same name collide.
   */
  private val registered = LinkedHashMap<String, Deployable>()

  val deployables: List<Deployable> get() = registered.values.toList()

  /**
   * Adds a deployable for the provided [file]. The [file] can be an absolute path or
   * a path relative to the project directory.
   *
   * @param file The path to the deployable file
   * @param format The format of the deployable
   * @param platform The target platform, or null for platform-independent deployables
   */
  override fun addDeployable(file: Path, format: String, platform: String?) {
    // An absolute file is kept as given, and a relative one is taken from the project directory.
    val path = projectDir.resolve(file).toAbsolutePath().normalize()
    val name = path.fileName.toString()
    // The file must already exist when it is registered. Checks run in order, so a missing file
    // fails before any name or format check.
    if (!Files.isRegularFile(path)) {
      throw BuildFailure("deployable $path is not a file")
    }
    // The file name must be valid in the repository.
    if (!RepositoryApi.isValidFileName(name)) {
      throw BuildFailure("deployable file name '$name' cannot be released")
    }
    // The format and an explicit platform must be valid path segments.
    if (!RepositoryApi.isValidSegment(format)) {
      throw BuildFailure("invalid format '$format' for deployable $name")
    }
    if (platform != null && !RepositoryApi.isValidSegment(platform)) {
      throw BuildFailure("invalid platform '$platform' for deployable $name")
    }
    // A release holds each name once, so a deployable may not share an
    // output's name.
    if (name in outputs) {
      throw BuildFailure(
        "deployable $name has the name of one of the project's outputs: " +
          "a release holds each name once",
      )
    }
    // A second deployable with the same name fails rather than replacing the first, even if its
    // format or platform differs.
    if (name in registered) {
      throw BuildFailure("two deployables are named $name")
    }
    registered[name] = Deployable(path, format, platform)
  }

  /**
   * Returns the build package [name] for [platform], or null when the
   * build does not have it. For another platform, names outside [local]
   * are looked up through [packages] at the version the build resolved.
   */
  override fun buildPackage(name: String, platform: String): ResolvedPackage? {
    // A name the build lacks gives null for every platform, and the resolver is never consulted.
    val here = context.buildPackage(name) ?: return null
    // The same platform and local names return the build's own package without calling packages(),
    // so no resolver is created.
    if (platform == this.platform || name in local) return here
    // The version always comes from this build's package, so another platform gets the same
    // version rather than one of its own. The resolver supplier is called on each crossing lookup.
    return packages().forPlatform(name, here.version, platform)
  }
}
