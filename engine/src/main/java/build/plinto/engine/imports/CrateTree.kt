/*
 * Resolves a Rust crate at one exact version into an ordered list of import nodes by having the
 * toolchain's Cargo write a lockfile for a throwaway crate and then walking that lockfile. collect
 * checks its input, writes a scratch manifest under the cache's imports directory, runs cargo to
 * generate the lockfile, parses it with lockfile, and walks it depth-first from the requested
 * crate. The scratch directory is deleted in a finally block, whether or not resolution succeeds.
 * The cache path is also used as CARGO_HOME, so Cargo's registry data stays there between calls.
 */
package build.plinto.engine.imports

import build.plinto.plugin.BuildFailure
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The `crate` backend: a dependency tree read from the `Cargo.lock`
 * that Cargo generates for one scratch crate declaring the root
 * dependency (requested features included). Lockfile entries without
 * both `name` and `version` are skipped.
 */
class CrateTree(
    private val rust: Path,
    private val cache: Path,
    private val features: List<String> = emptyList(),
) : ImportTree {
    override val kind = "crate"

    override fun naturalName(id: String): String = ImportNames.natural(id)

    override fun collect(coordinates: String): List<ImportNode> {
        val name = coordinates.substringBefore('@')
        val version = coordinates.substringAfter('@', missingDelimiterValue = "")
        // These patterns limit the characters that reach the Cargo.toml text built below, where
        // name and version are inserted verbatim.
        if (!(CRATE.matches(name) && VERSION.matches(version))) {
            throw BuildFailure("'$coordinates' is not <crate>@<version>")
        }
        // Only the first invalid feature is reported.
        features.firstOrNull { !FEATURE.matches(it) }
            ?.let { throw BuildFailure("'$it' is not a feature name") }

        val root = cache.resolve("imports")
            .let { Files.createDirectories(it) }
        // Each call gets its own uniquely named directory, so concurrent calls do not share a
        // manifest or lockfile.
        val scratch = Files.createTempDirectory(root, "plan")
        return try {
            // Only the lockfile is generated, but Cargo still needs a
            // target to exist.
            scratch.resolve("lib.rs").writeText("")
            // The "=" requirement pins the exact version, so Cargo cannot pick a newer compatible
            // release. With features ["derive"], the line ends with `, features = ["derive"] }`.
            scratch.resolve("Cargo.toml").writeText(
                """
                [package]
                name = "$SCRATCH"
                version = "0.0.0"
                edition = "2021"
                publish = false

                [lib]
                path = "lib.rs"

                [dependencies]
                $name = { version = "=$version"${
                    if (features.isEmpty()) ""
                    else ", features = [" + features.joinToString { "\"$it\"" } + "]"
                } }
                """.trimIndent() + "\n",
            )
            cargo(scratch, "could not resolve $coordinates", "generate-lockfile")

            val crates = lockfile(scratch.resolve("Cargo.lock").readText())
                .filter { it.name != SCRATCH }
            // Build metadata is ignored on both sides, so a locked "1.2.3+abc" matches a requested
            // "1.2.3".
            val seed = crates.firstOrNull {
                it.name == name && it.version.substringBefore('+') == version.substringBefore('+')
            } ?: throw BuildFailure("cargo resolved no $coordinates")
            // The key is the pair of name and version because a lockfile can hold several versions
            // of one crate.
            val index = crates.associateBy { it.name to it.version }

            val ordered = LinkedHashSet<Locked>()
            val onPath = mutableSetOf<Locked>()

            // This is a post-order walk, so each dependency lands in ordered before the crates
            // that need it. If A needs B and B needs C, the result is C, B, A. onPath is never
            // cleared, so a cycle returns early instead of recursing forever.
            fun visit(crate: Locked) {
                if (crate in ordered || !onPath.add(crate)) return
                for (dependency in dependencyCrates(index, crates, crate)) visit(dependency)
                ordered += crate
            }
            visit(seed)
            // Dependency pairs are resolved again for each node, and entries that dependencyCrates
            // cannot match are dropped.
            ordered.map { crate ->
                ImportNode(
                    id = crate.name,
                    version = crate.version,
                    dependencies = dependencyCrates(index, crates, crate)
                        .map { it.name to it.version },
                )
            }
        } finally {
            scratch.toFile().deleteRecursively()
        }
    }

    /**
     * Runs the toolchain's Cargo in [dir] with outside Cargo and rustup
     * settings removed from the environment and the toolchain's `bin`
     * first on PATH. A non-zero exit fails with [failure] followed by
     * Cargo's error output.
     */
    private fun cargo(dir: Path, failure: String, vararg args: String) {
        // Both cargo and rustc are taken from this directory rather than from whatever is found on
        // PATH.
        val bin = rust.resolve("bin")
        val process = ProcessBuilder(listOf(bin.resolve(executable("cargo")).toString()) + args.toList())
            .directory(dir.toFile())
            .also { builder ->
                builder.environment().keys.removeIf {
                    // Removing these variables keeps settings from a surrounding Cargo or rustup
                    // session from redirecting this run to another toolchain or configuration.
                    it == "CARGO" || it.startsWith("CARGO_") || it.startsWith("RUSTUP_") ||
                        it in setOf("RUSTC", "RUSTDOC", "RUSTFLAGS", "RUSTC_WRAPPER")
                }
                // Pointing CARGO_HOME at the cache keeps the registry index and downloads in the
                // cache.
                builder.environment()["CARGO_HOME"] = cache.toString()
                builder.environment()["RUSTC"] = bin.resolve(executable("rustc")).toString()
                builder.environment()["CARGO_TERM_COLOR"] = "never"
                // On Windows the key may be spelled "Path". Reusing the existing spelling avoids
                // adding a second, conflicting entry.
                val path = builder.environment().keys.firstOrNull { it.equals("PATH", ignoreCase = true) }
                    ?: "PATH"
                // If no PATH is present, listOfNotNull leaves just the toolchain's bin directory.
                builder.environment()[path] = listOfNotNull(
                    bin.toString(),
                    builder.environment()[path],
                ).joinToString(File.pathSeparator)
            }
            .let { builder ->
                try {
                    builder.start()
                } catch (exception: IOException) {
                    throw BuildFailure("could not run Cargo from $rust: ${exception.message}")
                }
            }
        // Standard error is read on another thread while standard output is drained here, so
        // neither pipe can fill up and stall Cargo.
        val errors = CompletableFuture.supplyAsync {
            process.errorStream.bufferedReader().readText()
        }
        process.inputStream.bufferedReader().readText()
        // waitFor is called only after output has been consumed, and then the captured errors are
        // joined.
        if (process.waitFor() != 0) {
            // Blank lines and "Updating" progress lines are removed, so the message carries just
            // Cargo's errors.
            throw BuildFailure(
                failure + ": " + errors.get().lines()
                    .filter { it.isNotBlank() && !it.trimStart().startsWith("Updating") }
                    .joinToString("\n"),
            )
        }
    }

    /** One lockfile entry: (crate name, version, dependency list). */
    data class Locked(
        val name: String,
        val version: String,
        /** (crate name, version qualifier or null for "the only one") */
        val dependencies: List<Pair<String, String?>>,
    )

    /**
     * The crates one crate depends on: pinned versions followed exactly,
     * unpinned names only when a single crate carries them.
     */
    private fun dependencyCrates(
        index: Map<Pair<String, String>, Locked>,
        all: List<Locked>,
        crate: Locked,
    ): List<Locked> = crate.dependencies.mapNotNull { (name, pinned) ->
        if (pinned == null) all.singleOrNull { it.name == name }
        else index[name to pinned]
    }

    companion object {
        /**
         * The lockfile entry with this name is filtered out of the results in collect.
         */
        private const val SCRATCH = "plinto-import-scratch"
        private val CRATE = Regex("[A-Za-z0-9][A-Za-z0-9_-]*")
        /**
         * This accepts forms such as "1.0.0", "1.0.0-rc.1" and "1.0.0-rc.1+build.5".
         */
        private val VERSION = Regex("[0-9]+\\.[0-9]+\\.[0-9]+(-[0-9A-Za-z.-]+)?(\\+[0-9A-Za-z.-]+)?")
        private val FEATURE = Regex("[A-Za-z0-9_][A-Za-z0-9_+./-]*")

        /** Reads the `[[package]]` entries of a `Cargo.lock`. */
        fun lockfile(text: String): List<Locked> {
            // A line-based state machine: fields collect for the current package and are flushed
            // when the next [[package]] header appears or the text ends.
            val crates = mutableListOf<Locked>()
            var name: String? = null
            var version: String? = null
            var dependencies = mutableListOf<Pair<String, String?>>()
            var inList = false
            fun flush() {
                val n = name
                val v = version
                if (n != null && v != null) {
                    crates += Locked(n, v, dependencies.toList())
                }
                // State is reset so that fields never carry over into the next package.
                name = null; version = null; dependencies = mutableListOf(); inList = false
            }
            for (raw in text.lines()) {
                val line = raw.trim()
                when {
                    line == "[[package]]" -> flush()
                    // A line opening with "]" closes a multi-line dependency list.
                    inList && line.startsWith("]") -> inList = false
                    inList -> {
                        // A line `"serde 1.0.200 (registry+...)",` becomes serde 1.0.200 here, and
                        // the pair below is ("serde", "1.0.200"). A bare "serde" pairs with null.
                        val entry = line.trim(',').removeSurrounding("\"")
                        if (entry.isNotEmpty()) {
                            // "name" | "name version" | "name version (source)"
                            val parts = entry.split(' ')
                            dependencies += parts[0] to parts.getOrNull(1)
                        }
                    }
                    // Quotes are removed only when they sit at both ends of the value.
                    line.startsWith("name = ") -> name = line.removePrefix("name = ").removeSurrounding("\"")
                    line.startsWith("version = ") -> version = line.removePrefix("version = ").removeSurrounding("\"")
                    line.startsWith("dependencies = [") -> {
                        // This handles the single-line form, such as `dependencies = ["a", "b
                        // 1.0.0"]`, which gives ("a", null) and ("b", "1.0.0").
                        val inline = line.removePrefix("dependencies = [")
                        if (inline.endsWith("]")) {
                            inline.removeSuffix("]")
                                .split(',')
                                .map { it.trim().removeSurrounding("\"") }
                                .filter { it.isNotEmpty() }
                                .forEach {
                                    val p = it.split(' ')
                                    dependencies += p[0] to p.getOrNull(1)
                                }
                        } else {
                            // Otherwise the list continues on the following lines, which the
                            // inList branch reads.
                            inList = true
                        }
                    }
                }
            }
            // The last package has no header after it, so it is flushed here.
            flush()
            return crates
        }

        /**
         * Windows executables carry an .exe suffix, which has to be part of the path given to the
         * process builder.
         */
        private fun executable(name: String) =
            if (System.getProperty("os.name").startsWith("Windows")) "$name.exe" else name
    }
}
