/*
 * Gathers configuration into one folder under the output directory. The sources are the project's
 * own configuration directory and the configuration that each dependency release carries, either
 * in directories or as jar entries under JAR_FOLDER. collect clears the target and rejects own
 * files that use the reserved index or packages names. It then copies each release's files under
 * packages/<name>, copies the own files and writes an index naming the root project and the
 * releases that contributed files. It returns null when nothing was found. files supplies the
 * sorted relative-path maps that copy consumes.
 */
package build.plinto.engine

import build.plinto.plugin.BuildFailure
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.relativeTo
import kotlin.io.path.walk
import kotlin.io.path.writeText

@OptIn(ExperimentalPathApi::class)
internal object ConfigurationFolder {

	const val DIR = "configuration"

	const val JAR_FOLDER = "META-INF/plinto/configuration/"

	const val PACKAGES = "packages"

	const val INDEX = "packages.conf"

	const val EXTENSION = ".config"

	const val VARIABLE = "PLINTO_CONFIGURATION"

	fun collect(
		projectDir: Path,
		outputDir: Path,
		project: String,
		version: String,
		packages: List<Release>,
		builds: Set<String> = emptySet(),
	): Path? {
		val target = outputDir.resolve(DIR)
		// Clearing earlier output means stale files don't linger, and the Files.exists(folder)
		// check below reflects only this run.
		if (Files.exists(target)) target.deleteRecursively()

		// The whole relative path is compared, so with builds = {"debug"} the file "debug.config"
		// is dropped but "sub/debug.config" is kept.
		val own = files(projectDir.resolve(DIR)).filterKeys { path ->
			builds.none { path == "$it$EXTENSION" }
		}
		own.keys.firstOrNull { it == INDEX || it.startsWith("$PACKAGES/") }?.let { conflict ->
			throw BuildFailure("$DIR/$conflict: the collected configuration folder keeps $INDEX and $PACKAGES/ for itself; rename it")
		}

		// Sorting by name gives the index a stable order; a release is kept only if its
		// directories or jars put at least one file into its folder.
		val carried = packages.sortedBy(Release::name).filter { release ->
			val folder = target.resolve(PACKAGES).resolve(release.name)
			release.directories.forEach { directory ->
				copy(files(directory.resolve(DIR)), folder)
			}
			release.jars.forEach { jar -> extract(jar, folder) }
			Files.exists(folder)
		}
		if (own.isEmpty() && carried.isEmpty()) return null

		copy(own, target)
		// The packages line lists each carried release as "name version", for example ["a 1.0", "b
		// 2.1"].
		target.resolve(INDEX).writeText(
			"# Written by plinto: the configuration of $project $version and of the packages it depends on. Don't edit.\n" +
				"root = $project\n" +
				"packages = [${carried.joinToString(", ") { "\"${it.name} ${it.version}\"" }}]\n"
		)
		return target
	}

	data class Release(
		val name: String,
		val version: String,
		val jars: List<Path>,
		val directories: List<Path>,
	)

	// Regular files below `dir`, keyed by relative path; anything under a hidden name is skipped.
	fun files(dir: Path): Map<String, Path> {
		/**
		 * A missing path or a non-directory yields an empty map instead of an error.
		 */
		if (!Files.isDirectory(dir)) return emptyMap()

		return dir.walk()
			.filter { Files.isRegularFile(it) && it.relativeTo(dir).none { part -> part.toString().startsWith(".") } }
			.associateBy { it.relativeTo(dir).invariantSeparatorsPathString }
			.toSortedMap()
	}

	private fun copy(files: Map<String, Path>, into: Path) {
		for ((path, file) in files) {
			val copy = into.resolve(path)
			Files.createDirectories(copy.parent)
			// REPLACE_EXISTING lets a later source overwrite an earlier one at the same path, such
			// as a jar after a directory of the same release.
			Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING)
		}
	}

	private fun extract(jar: Path, into: Path) {
		try {
			ZipFile(jar.toFile()).use { file ->
				for (entry in file.entries()) {
					if (entry.isDirectory) continue
					val path = entry.name
					if (!path.startsWith(JAR_FOLDER)) continue

					// Empty segments from doubled or trailing slashes are dropped before joining.
					val parts = path.removePrefix(JAR_FOLDER).split('/').filter(String::isNotEmpty)
					if (parts.isEmpty()) continue
					if (parts.any { it.startsWith(".") }) continue

					val target = into.resolve(parts.joinToString("/")).normalize()
					// normalize folds ".." segments, so an entry such as "../x" lands outside into
					// and fails the build.
					if (!target.startsWith(into)) throw BuildFailure("${jar.fileName}: ${entry.name} is outside its configuration folder")

					Files.createDirectories(target.parent)
					file.getInputStream(entry).use { input -> Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING) }
				}
			}
		} catch (_: ZipException) {
			// Not a readable archive: it carries no configuration.
			return
		}
	}
}
