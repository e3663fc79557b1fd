package build.plinto.engine

import build.plinto.plugin.BuildExtension
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildSystem
import build.plinto.plugin.Packager
import build.plinto.plugin.ResolvedPackage
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.ServiceConfigurationError
import java.util.ServiceLoader

/**
 * A [BuildSystem] as loaded for one engine run: the system, its [packager] (if any), and a loader for the
 * extensions declared by the project's *build-dependencies* (via [extensions]). [close] releases the classloader.
 */
class LoadedBuildSystem internal constructor(
    val buildSystem: BuildSystem,
    /** The build system's build dependencies, fully resolved, keyed by package name. */
    val buildPackages: Map<String, ResolvedPackage>,
    private val classLoader: URLClassLoader,
    /** The selected packager plugin, if any. */
    val packager: Packager? = null,
    /** Why bundling was disabled; null otherwise. */
    val noPackager: String? = null,
    /** The packager resolved from the section's `default` key, if any. */
    val defaultPackager: String? = null,
    /** Dependency name → resolved version. */
    val pins: Map<String, String> = emptyMap(),
    /** Every entry of the lockfile's pointer cache, verbatim. */
    val pointerLines: Map<String, String> = emptyMap(),
    /** What the packagers/build-dependencies resolution produced. */
    val resolution: PackageResolution = PackageResolution(emptyList(), emptyList()),
    private val extensionSources: List<ExtensionSource> = emptyList(),
    /** The build system id bundling keys off; defaults to `buildSystem.id`. */
    val buildSystemName: String = buildSystem.id,
) : AutoCloseable {

    /**
     * Closing invalidates classes not yet loaded from the extension jars, so call extensions() and
     * use its results first.
     */
    override fun close() = classLoader.close()

    /**
     * The [BuildExtension]s of the project's build-dependencies, each attributed to its provider package
     * and its declared name, ordered by the position of their source in the extension sources.
     * Two providers contributing the same extension *id* fail the build.
     */
    fun extensions(): List<LoadedExtension> {
        // Without extension sources no provider could be attributed, so the ServiceLoader scan is
        // skipped entirely.
        if (extensionSources.isEmpty()) return emptyList()
        val loaded = try {
            // Loading through this run's classloader limits discovery to the jars it holds; the
            // returned extensions depend on it staying open until close.
            ServiceLoader.load(BuildExtension::class.java, classLoader).stream()
                .toList()                       // eager: surfaces ServiceConfigurationError / LinkageError here
                .mapNotNull { provider ->
                    // This provider's jar, to pair it with the package that contributed that jar.
                    val jar = Path.of(provider.type().protectionDomain.codeSource.location.toURI())
                        .toAbsolutePath().normalize()
                    // A provider whose jar belongs to no extension source is dropped, so
                    // extensions on the wider classpath are never returned.
                    val source = extensionSources.indexOfFirst { jar in it.jars }
                    if (source < 0) null else source to provider
                }
                .sortedBy { (source, _) -> source }
                .map { (source, provider) ->
                    val src = extensionSources[source]
                    // The extension is instantiated only here, after sorting, so constructor
                    // errors surface inside the try and map to a BuildFailure.
                    LoadedExtension(provider.get(), src.label, src.name, src.jars)
                }
        } catch (e: ServiceConfigurationError) {
            throw BuildFailure("could not load the build extensions of build-dependencies: ${e.message}")
        } catch (e: IncompatibleClassChangeError) {
            throw BuildFailure("a build extension of build-dependencies was built for a newer plinto ($e): run `plinto upgrade`")
        } catch (e: NoClassDefFoundError) {
            throw BuildFailure("a build extension of build-dependencies was built for a newer plinto ($e): run `plinto upgrade`")
        } catch (e: LinkageError) {
            throw BuildFailure("could not load the build extensions of build-dependencies: $e")
        }
        // Only the first duplicated id is reported; ids are compared after loading, so every
        // provider of that id is listed by its package label.
        loaded.groupBy { it.extension.id }.filterValues { it.size > 1 }.entries.firstOrNull()?.let { (id, conflicting) ->
            throw BuildFailure(
                "more than one build-dependency provides extension '$id': ${conflicting.joinToString { it.provider }}",
            )
        }
        return loaded
    }
}
