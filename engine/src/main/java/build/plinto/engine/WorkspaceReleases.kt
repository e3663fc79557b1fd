package build.plinto.engine

import build.plinto.config.Conf
import build.plinto.config.ConfException
import build.plinto.config.Dependency
import build.plinto.config.Origin
import build.plinto.config.Position
import build.plinto.config.ProjectConfig
import build.plinto.config.WorkspaceConfig
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.FileType
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.Platform
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The release folder that stands between workspace projects, mirrored in
 * `.run`.
 *
 * A project staged here is released in this workspace. Its contents describe
 * that release only, not the current source or build outputs of the project.
 */
@OptIn(ExperimentalPathApi::class)
class WorkspaceReleases(
    /** The release folder. */
    val dir: Path,
    /** The projects named in the workspace file. */
    private val workspaceProjects: Set<String>,
) {
    private val links = WorkspaceLinks(dir)

    /** The folder of one service in `.run`. */
    fun runDir(service: String): Path = links.folder(service)

    /**
     * Stage `name`'s outputs and dependencies, replacing whatever was
     * released before, and relink `.run`. Returns the warnings of relinking.
     *
     * `libraries` maps each workspace library to the version it was built
     * against.
     */
    fun stage(
        name: String,
        version: String,
        outputs: List<Path>,
        dependencies: Map<String, String>,
        libraries: Map<String, String>,
        platforms: Map<Path, String> = emptyMap(),
        origin: PackageOrigin? = null,
        build: String? = null,
    ): List<String> {
        links.check(name)
        // Two outputs may not share a name: both would become one release file.
        val duplicates = outputs
            .groupBy { it.fileName.toString() }
            .filterValues { it.size > 1 }
        // Only the first duplicate name is reported.
        duplicates.keys.firstOrNull()?.let { duplicate ->
            throw BuildFailure("cannot release $name: two outputs are named $duplicate")
        }
        // Only jars and archives can be released.
        outputs.firstOrNull { FileType.of(it.fileName.toString()) == null }?.let { stray ->
            throw BuildFailure(
                "cannot release $name: ${stray.fileName} is not a .jar, .zip, .tar.gz, .tgz or .tar.xz file," +
                    " which releases carry"
            )
        }
        val here = Platform.current().toString()
        // Outputs recorded for another platform; these are copied but never unpacked or searched
        // for executables. Outputs without a recorded platform count as usable here.
        val foreign = platforms.filterValues { it != here }.keys.map { it.fileName.toString() }.toSet()
        Files.createDirectories(dir)
        // Stage privately, then replace the old release and relink while
        // holding the lock.
        val temporary = Files.createTempDirectory(dir, ".$name-")
        return try {
            val releaseFiles = Files.createDirectories(temporary.resolve(FILES))
            outputs.forEach { output ->
                val copy = releaseFiles.resolve(output.fileName.toString())
                // Files.copy without options fails if the target exists, which the duplicate check
                // above rules out.
                Files.copy(output, copy)
                // Archives for this platform are unpacked under their file name;
                // archives of other platforms are staged as opaque files.
                if (FileType.of(copy.fileName.toString()) == FileType.ARCHIVE &&
                    copy.fileName.toString() !in foreign
                ) {
                    Archives.unpack(copy, temporary.resolve(UNPACKED).resolve(copy.fileName.toString()))
                }
            }
            // Only files usable on this platform contribute executables, matching what `usable()`
            // selects when the record is read back.
            val usable = outputs.map { it.fileName.toString() }.filter { it !in foreign }
            val executables = archives(temporary, usable).flatMap { WorkspaceLinks.executables(it) }
            val record = buildJsonObject {
                put("name", name)
                put("version", version)
                // Which build this release came from.
                if (build != null) put("build", build)
                putJsonArray("files") { outputs.forEach { add(it.fileName.toString()) } }
                putJsonObject("dependencies") {
                    dependencies.forEach { (coordinate, version) -> put(coordinate, version) }
                }
                putJsonObject("libraries") { libraries.forEach { (library, built) -> put(library, built) } }
                // Which platform each output was built for, so that consumers
                // can tell what runs here.
                if (platforms.isNotEmpty()) {
                    putJsonObject("platforms") {
                        platforms.forEach { (output, platform) -> put(output.fileName.toString(), platform) }
                    }
                }
                // Where the package came from, when some other carrier
                // distributes it; absent for packages built from source.
                if (origin != null) {
                    putJsonObject("origin") {
                        put("kind", origin.kind)
                        put("id", origin.id)
                    }
                }
                // A release with executables is current for this platform only.
                if (executables.isNotEmpty()) put("platform", Platform.current().toString())
            }
            temporary.resolve(RECORD).writeText(record.toString())

            // The lock covers only the swap and the relink; copying and unpacking happen outside
            // it so other processes are not held up by large outputs.
            locked {
                val target = dir.resolve(name)
                val previous = dir.resolve(".$name-previous-${temporary.fileName}")
                if (Files.exists(target)) {
                    Files.move(target, previous, StandardCopyOption.ATOMIC_MOVE)
                }
                // The old release is moved aside before the new one takes its name, so the target
                // path never holds a half-written release; the aside name carries the temporary
                // folder's unique name so two stagings cannot collide.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE)
                if (Files.exists(previous)) previous.deleteRecursively()
                relink()
            }
        } finally {
            // After a successful move the temporary folder no longer exists, so this only removes
            // a staging left behind by a failure before the move.
            if (Files.exists(temporary)) temporary.deleteRecursively()
        }
    }

    /**
     * Point `service`'s folder in `.run` at the releases of the workspace
     * projects it consumes. Returns the warnings of linking.
     */
    fun link(service: String, dependencies: List<String>): List<String> = locked {
        val warnings = mutableListOf<String>()
        try {
            // Warnings from unreadable releases are gathered first and come before those of the
            // update.
            warnings + links.update(service, layouts(dependencies, warnings))
        } catch (error: IOException) {
            warnings + "the releases could not be linked in ${links.folder(service)}: ${error.message}"
        }
    }

    /** One lock-held relink of the whole `.run` mirror from the current releases. */
    fun link(): List<String> = locked { relink() }

    /** Deletes every release and the links in `.run`; returns what was removed. */
    fun clean(): List<Path> {
        // Nothing was released yet.
        if (!Files.exists(dir)) return emptyList()
        // The lock file is deleted only after the lock is released, which is why it is excluded
        // from the releases removed inside.
        return locked {
            val runLinks = links.clear()
            // `.lock` is held while cleaning and deleted afterwards;
            // `.version-groups` stays.
            val releases = dir.listDirectoryEntries()
                .filter { it.name != RepositoryAccess.VERSION_GROUPS && it.name != LOCK_FILE }
                .sortedBy { it.name }
            for (entry in releases) entry.deleteRecursively()
            runLinks + releases
        }.also { Files.deleteIfExists(dir.resolve(LOCK_FILE)) }
    }

    /**
     * Any IOException aborts the whole relink and turns into a single warning; relinking never
     * fails a stage.
     */
    private fun relink(): List<String> = try {
        links.clearOldLayout()
        links.services().flatMap(::relink)
    } catch (error: IOException) {
        listOf("the releases could not be linked in .run: ${error.message}")
    }

    private fun relink(service: String): List<String> {
        // A service that is no longer a workspace project loses its folder.
        if (service !in workspaceProjects) {
            links.clear(service)
            return emptyList()
        }
        val warnings = mutableListOf<String>()
        return try {
            warnings + links.update(
                service,
                layouts(links.linked(service).filter { it in workspaceProjects }, warnings)
            )
        } catch (error: BuildFailure) {
            warnings + "the folder of $service in .run is not up to date: ${error.message}"
        } catch (error: IOException) {
            warnings + "the releases could not be linked in ${links.folder(service)}: ${error.message}"
        }
    }

    fun load(name: String): LocalLibrary? = load(name, emptyList())

    private fun load(name: String, loading: List<String>): LocalLibrary? {
        // `loading` is the chain of releases being loaded; meeting a name already in it means the
        // libraries form a cycle, for example a → b → a, which would otherwise recurse without
        // end.
        if (name in loading) {
            throw BuildFailure(
                "the releases in this workspace were built against each other: " +
                    "${(loading + name).joinToString(" → ")}; release them again"
            )
        }
        val release = dir.resolve(name)
        val record = release.resolve(RECORD)
        if (!Files.isRegularFile(record)) return null
        val parsed = try {
            Json.parseToJsonElement(record.readText()).jsonObject
        } catch (error: IllegalArgumentException) {
            throw BuildFailure("$record is damaged: release $name again")
        }
        val version = parsed.string("version")
        val files = parsed.getValue("files").jsonArray
            .map { release.resolve(FILES).resolve(it.jsonPrimitive.content) }
        val usable = parsed.usable().map { release.resolve(FILES).resolve(it) }
        val declared = parsed.map("dependencies").map { (coordinate, version) ->
            try {
                // Records carry no source position, so a zero position stands in for it in parse
                // errors.
                Dependency.parse(coordinate, version, Position(0, 0))
            } catch (error: ConfException) {
                throw BuildFailure("$record: ${error.reason}; release $name again")
            }
        }
        // Each library must still be released here in the version this
        // release was built against.
        val libraries = parsed.map("libraries").map { (library, built) ->
            val staged = load(library, loading + name) ?: throw BuildFailure(
                "$name $version was released against $library $built, which is no longer " +
                    "released in this workspace"
            )
            // A version mismatch is an error rather than a warning: the jars and modules of this
            // release were built against the recorded version only.
            if (staged.version != built) {
                throw BuildFailure(
                    "$name $version was released against $library $built, but the workspace's " +
                        "release of $library is now ${staged.version}: release $name again"
                )
            }
            staged
        }
        // The usable jars of this release.
        val jars = usable.filter { FileType.of(it.fileName.toString()) == FileType.JAR }
        // Usable archives are unpacked on first use.
        val fileArchives = archives(release, parsed.usable())
        val modules = declared.filterIsInstance<Dependency.Module>() + libraries.flatMap(LocalLibrary::modules)
        return LocalLibrary(
            name = name,
            version = version,
            dir = null,
            outputs = files,
            directories = fileArchives,
            jars = (jars + libraries.flatMap(LocalLibrary::jars)).distinct(),
            maven = (
                declared.filterIsInstance<Dependency.Maven>().map(Dependency.Maven::coordinates) +
                    libraries.flatMap(LocalLibrary::maven)
                ).distinct(),
            // Packages of workspace projects come through their releases.
            packages = declared.filterIsInstance<Dependency.Package>()
                .filter { it.name !in workspaceProjects } +
                libraries.flatMap(LocalLibrary::packages),
            modules = modules,
            // Every workspace library this release reaches, transitively.
            libraries = LocalLibrary.closure(libraries),
            declared = declared,
            // The source this release came from, when a distributor
            // delivered it; releases built from source carry none.
            origin = parsed["origin"]?.jsonObject?.let {
                PackageOrigin(it.string("kind"), it.string("id"))
            },
        )
    }

    private fun layouts(
        names: List<String>,
        warnings: MutableList<String>,
    ): List<WorkspaceLinks.Layout> = names.distinct().sorted().mapNotNull { name ->
        try {
            layout(name, dir.resolve(name))
        } catch (error: BuildFailure) {
            warnings += "$name is not linked in .run: ${error.message}"
            null
        }
    }

    private fun layout(name: String, release: Path): WorkspaceLinks.Layout? {
        val record = release.resolve(RECORD)
        // A release without a record yields no layout, so the name is silently not linked.
        if (!Files.isRegularFile(record)) return null
        val parsed = try {
            Json.parseToJsonElement(record.readText()).jsonObject
        } catch (error: IllegalArgumentException) {
            throw BuildFailure("$record is damaged: release $name again")
        }
        val archives = archives(release, parsed.usable())
        // A single usable archive is linked itself; otherwise the release's files are.
        val exposed = archives.singleOrNull() ?: release.resolve(FILES)
        return WorkspaceLinks.Layout(
            name,
            exposed,
            archives.flatMap { WorkspaceLinks.executables(it) },
            parsed["platform"]?.jsonPrimitive?.content,
        )
    }

    /** The files of a record that this platform can use. */
    private fun JsonObject.usable(): List<String> {
        val platforms = this["platforms"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
        val here = Platform.current().toString()
        // A file is usable when it has no recorded platform or when its platform matches the
        // current one.
        return getValue("files").jsonArray.map { it.jsonPrimitive.content }
            .filter { platforms[it] == null || platforms[it] == here }
    }

    /** The unpacked contents of the archives among `files`. */
    private fun archives(release: Path, files: List<String>): List<Path> = files
        .filter { FileType.of(it) == FileType.ARCHIVE }
        .map {
            val unpacked = release.resolve(UNPACKED).resolve(it)
            // The unpacked folder is created lazily, so a release staged on another platform,
            // whose archive was left packed, gets unpacked on first use here.
            if (!Files.isDirectory(unpacked)) Archives.unpack(release.resolve(FILES).resolve(it), unpacked)
            Archives.contents(unpacked)
        }

    /**
     * Runs `action` while holding the release folder's file lock, so that two
     * processes cannot mix releases and links.
     */
    private fun <T> locked(action: () -> T): T = synchronized(LOCK) {
        Files.createDirectories(dir)
        val lockFile = dir.resolve(LOCK_FILE)
        FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use { action() }
        }
    }

    private fun JsonObject.string(field: String): String = getValue(field).jsonPrimitive.content

    private fun JsonObject.map(field: String): Map<String, String> =
        getValue(field).jsonObject.mapValues { it.value.jsonPrimitive.content }

    companion object {
        private const val FILES = "files"
        private const val UNPACKED = "unpacked"
        private const val RECORD = "release.json"
        private const val LOCK_FILE = ".lock"

        private val LOCK = Any()

        /**
         * The configuration of a workspace project as the release records it:
         * its version, build, dependencies and origin.
         */
        fun releasedConfig(release: Path, name: String): ProjectConfig {
            val record = release.resolve(RECORD)
            if (!Files.isRegularFile(record)) {
                throw BuildFailure("$name is released in this workspace, but $release has no release")
            }
            val parsed = try {
                Json.parseToJsonElement(record.readText()).jsonObject
            } catch (error: IllegalArgumentException) {
                throw BuildFailure("$record is damaged")
            }
            // Unlike `load`, a missing dependencies object is accepted here and read as no
            // dependencies.
            val dependencies = (parsed["dependencies"]?.jsonObject ?: JsonObject(emptyMap())).map {
                (coordinate, version) ->
                try {
                    Dependency.parse(coordinate, version.jsonPrimitive.content, Position(0, 0))
                } catch (error: ConfException) {
                    throw BuildFailure("$record: ${error.reason}")
                }
            }
            // A release that records no build counts as released.
            val build = parsed["build"]?.jsonPrimitive?.content ?: "released"
            return ProjectConfig(
                name,
                null,
                parsed.getValue("version").jsonPrimitive.content,
                build,
                emptyList(),
                dependencies,
                emptyList(),
                Conf.parse("{}"),
                parsed["origin"]?.jsonObject?.let {
                    Origin(it.getValue("kind").jsonPrimitive.content, it.getValue("id").jsonPrimitive.content)
                },
            )
        }

        /** The release folder a workspace names. */
        fun dir(workspace: WorkspaceConfig): Path = workspace.dependencies
    }
}
