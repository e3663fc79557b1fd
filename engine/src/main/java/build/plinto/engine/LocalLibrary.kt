package build.plinto.engine

import build.plinto.config.Dependency
import build.plinto.repository.api.PackageOrigin
import java.nio.file.Path

/** A library present locally, with its outputs, packages and the libraries it uses. */
public data class LocalLibrary(
    val name: String,
    val version: String,
    val dir: Path?,
    val outputs: List<Path>,
    val directories: List<Path>,
    val jars: List<Path>,
    val maven: List<String>,
    val packages: List<Dependency.Package>,
    val modules: List<Dependency.Module>,
    val libraries: List<LocalLibrary>,
    val declared: List<Dependency>,
    /** Where the library was fetched from, if anywhere. */
    val origin: PackageOrigin? = null,
) {
    /**
     * closure looks only one level down: libraries of used libraries are not added.
     */
    public companion object {
        /** The [direct] libraries and the libraries they use, deduplicated by name, the direct ones first. */
        public fun closure(direct: List<LocalLibrary>): List<LocalLibrary> =
            (direct + direct.flatMap { it.libraries }).distinctBy { it.name }

        /** The ids of the libraries in the closure whose origin is maven. */
        public fun mavenImports(direct: List<LocalLibrary>): Set<String> =
            closure(direct).mapNotNull { it.origin?.takeIf { origin -> origin.kind == "maven" }?.id }.toSet()

        /**
         * The packages the libraries bring, each with the chain that brought it.
         * A package a library lists that one of its declared used libraries also lists
         * is omitted there and reported through that used library instead.
         */
        public fun packagePaths(direct: List<LocalLibrary>): List<LibraryPackage> {
            // Order follows a depth-first walk, parent packages before those of its used
            // libraries.
            val result = mutableListOf<LibraryPackage>()

            fun walk(library: LocalLibrary, through: List<String>) {
                // Each chain entry is "name version", root first; a direct library gets a chain of
                // one entry.
                val chain = through + "${library.name} ${library.version}"

                // The used libraries that library actually declared.
                val used = library.libraries.filter { child ->
                    library.declared.any { it is Dependency.Package && it.name == child.name }
                }
                // Packages of every declared used library, removed from this library's own list
                // below so each one is reported once, through the deeper chain. Equality is that
                // of Dependency.Package.
                val provided = used.flatMap { it.packages }.toSet()

                library.packages
                    .filter { it !in provided }
                    .forEach { result += LibraryPackage(it, chain) }

                // Recursion has no visited set, so a library reached through two parents is walked
                // once per path, and a cycle among used libraries would not end.
                used.forEach { walk(it, chain) }
            }

            direct.forEach { walk(it, emptyList()) }
            return result
        }
    }
}
