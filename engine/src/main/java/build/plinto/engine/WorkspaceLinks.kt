package build.plinto.engine

import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.Platform
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteIfExists
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.readSymbolicLink

/**
 * Lays out the links a workspace runs its services through. Each service gets a folder
 * `.run/<service name>` holding a link to every released binary it depends on, and the
 * executables of those binaries in `.run/<service name>/bin/<executables>`.
 */
class WorkspaceLinks(
    private val releases: Path,
) {

    /** The single folder release links live in, right beside the releases. */
    val root: Path = releases.parent.resolve(RUN)

    /** The platform this workspace runs on, which a linked release must have been released on. */
    private val platform = Platform.current().toString()

    /** This service's folder of links, which sits inside [root]. */
    fun folder(service: String): Path = root.resolve(service)

    /**
     * A link layout for a single released binary a service depends on. This is what gets
     * linked within .run/<service>
     *
     * @property name the name it is linked under in .run/<service>
     * @property contents the folder its link points to
     * @property executables a list of executables to be linked into .run/<service>/bin
     * @property platform the platform it was released on; null to link it on any platform
     */
    class Layout(
        val name: String,
        val contents: Path,
        val executables: List<Path>,
        val platform: String?,
    )

    /**
     * Refuses to release a project whose name cannot be linked in .run, such as bin, which
     * would conflict with the linked executable folder.
     */
    fun check(name: String) {
        reserved(name)?.let { throw BuildFailure("cannot release $name: $it") }
    }

    /**
     * Makes [service]'s folder of links match [layouts], leaving anything in there that is
     * not one of plinto's links. Returns a warning for each layout left unlinked. The folder:
     * ```
     * .run/
     * +-- <service>/
     *     +-- bin/     (its executables)
     *     +-- <released binary>/
     * ```
     */
    fun update(service: String, layouts: List<Layout>): List<String> {
        reserved(service)?.let { throw BuildFailure("cannot run $service: $it") }

        // Links a former layout left directly in .run are removed first, so they cannot be taken
        // for a service folder.
        clearOldLayout()
        val folder = folder(service)
        // Following a link here would write plinto's links into whatever folder it points at.
        if (folder.isSymbolicLink()) throw BuildFailure(
            "$folder is a link, not the folder $service runs in: move it"
        )
        folder.createDirectories()

        // A name the links cannot hold, one released on another platform, or one already in
        // the way, is left out and reported rather than failing the whole folder
        val warnings = mutableListOf<String>()
        val keep = mutableMapOf<String, Path>()
        val inBin = mutableMapOf<String, Pair<String, Path>>()
        // Sorting by name makes the layout named first win when two names compete, and makes the
        // warnings come out in a stable order.
        for (layout in layouts.sortedBy { it.name }) {
            val problem = reserved(layout.name)
                ?: layout.platform
                    ?.takeUnless { it == platform }
                    ?.let { "it was released on $it and this is $platform: release it again here" }
                ?: folder.resolve(layout.name).let { inTheWay(it)?.let { blocker ->
                    "$blocker is in the way of plinto's link there; move it"
                } }
            if (problem != null) {
                warnings += "${layout.name} is not linked in .run/$service: $problem"
            } else {
                keep[layout.name] = layout.contents
                for (executable in layout.executables) {
                    // Two layouts giving bin the same executable name fail the whole update, since
                    // only one link of that name fits in bin.
                    val serves = inBin[executable.name]?.first
                    if (serves != null) throw BuildFailure(
                        "$service depends on $serves and ${layout.name}, which both release " +
                            "bin/${executable.name}: its folder in $RUN holds one executable " +
                            "of a name"
                    )
                    inBin[executable.name] = layout.name to executable
                }
            }
        }

        val bin = folder.resolve(BIN)
        // The bin links are relative to bin itself, so an executable at releases/a/bin/x becomes
        // ../../../releases/a/bin/x.
        writeBin(folder, keep = inBin.mapValues { (_, held) -> bin.relativize(held.second) })

        // Only plinto's links are removed when no longer wanted; files or folders put here by hand
        // are kept.
        folder.listDirectoryEntries()
            .filter { it.name !in keep && it.plintos() }
            .forEach { it.deleteIfExists() }
        // Links are written after stale ones are removed, and each one replaces its path
        // atomically.
        for ((name, to) in keep) link(at = folder.resolve(name), to = to)
        return warnings
    }

    /**
     * The services with a folder in .run: directories, not links, under a name that is not
     * reserved and with a bin folder of their own.
     */
    fun services(): List<String> =
        if (!root.isDirectory(LinkOption.NOFOLLOW_LINKS)) emptyList() else root
            .listDirectoryEntries()
            .filter {
                // Reserved names are skipped so the old layout's bin folder is never taken for a
                // service.
                reserved(it.name) == null
                    && it.isDirectory(LinkOption.NOFOLLOW_LINKS)
                    && it.resolve(BIN).isDirectory(LinkOption.NOFOLLOW_LINKS)
            }
            .map { it.name }
            .sorted()

    /** The names linked into [service]'s folder, sorted; none when the service has no folder. */
    fun linked(service: String): List<String> =
        if (!folder(service).isDirectory(LinkOption.NOFOLLOW_LINKS)) emptyList()
        else folder(service).listDirectoryEntries()
            .filter { it.name != BIN && it.plintos() }
            .map { it.name }
            .sorted()

    /**
     * Removes the bin folder and the links plinto put within [service]'s folder, leaving
     * anything else there, the folder too when that is all that was ours. The paths removed
     * are returned.
     */
    fun clear(service: String): List<Path> {
        val folder = folder(service)
        if (!folder.isDirectory(LinkOption.NOFOLLOW_LINKS)) return emptyList()

        val held = folder.listDirectoryEntries()
        val ours = held.filter { it.name == BIN || it.plintos() }.sortedBy { it.name }
        // The folder goes only when every entry in it was ours, so nothing put there by hand is
        // lost.
        if (ours.size == held.size) {
            folder.deleteRecursively()
            return listOf(folder)
        }

        ours.forEach { it.deleteRecursively() }
        return ours
    }

    /**
     * Removes every service's links, taking .run with them when nothing else was put there.
     * The paths removed are returned.
     */
    fun clear(): List<Path> {
        if (!root.isDirectory()) return emptyList()
        // The old layout is cleared first so that only service folders remain to be cleared one by
        // one.
        val removed = clearOldLayout() + services().flatMap { clear(it) }
        // .run is removed only when it is left empty, which leaves anything else put there in
        // place.
        if (root.listDirectoryEntries().isEmpty()) {
            root.deleteRecursively()
            return listOf(root)
        }
        return removed
    }

    /**
     * Removes what the layout before this one left directly in .run: a bin folder and
     * plinto's links. Anything else there is left alone. The paths removed are returned.
     */
    fun clearOldLayout(): List<Path> {
        if (!root.isDirectory(LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // Only a real bin folder counts as the old layout's; a link named bin is removed only if
        // it points into the releases.
        val old = root.listDirectoryEntries()
            .filter { it.name == BIN && it.isDirectory(LinkOption.NOFOLLOW_LINKS) || it.plintos() }
            .sortedBy { it.name }
        old.forEach { it.deleteRecursively() }
        return old
    }

    /**
     * Replaces the folder the executables are linked into, by writing the new set beside the
     * old then moving it into place, so the folder is never seen half written.
     *
     * If this set matches what is already there, the folder is left as it is.
     */
    private fun writeBin(folder: Path, keep: Map<String, Path>) {
        val current = folder.resolve(BIN)
        if (current.isDirectory()) {
            // Every entry is read as a link; the set is ours, so anything other than a link here
            // was put there by hand.
            val held = current.listDirectoryEntries()
                .associate { it.name to it.readSymbolicLink() }
            // Comparing the maps ignores the order a listing comes back in
            if (held == keep) return
        }

        // The temporary folder sits in the same folder as bin, so the moves below stay on one file
        // system, where an atomic move is possible. Its leading dot keeps reserved() from ever
        // matching a project name to it.
        val fresh = createTempDirectory(folder, ".$BIN-")
        try {
            for ((name, to) in keep) fresh.resolve(name).createSymbolicLinkPointingTo(to)
            val spare = folder.resolve(".$BIN-previous-${fresh.name}")
            if (current.exists(LinkOption.NOFOLLOW_LINKS)) {
                current.moveTo(spare, StandardCopyOption.ATOMIC_MOVE)
            }
            fresh.moveTo(current, StandardCopyOption.ATOMIC_MOVE)
            // The old bin folder is deleted only after the new one is in place, so the path is
            // missing just for the instant between the two moves and never holds a partial set.
            if (spare.exists(LinkOption.NOFOLLOW_LINKS)) spare.deleteRecursively()
        } finally {
            // On success fresh has been moved to current and no longer exists; only a failure
            // before the move leaves it to be removed here.
            if (fresh.exists()) fresh.deleteRecursively()
        }
    }

    /**
     * Makes [at] a relative symbolic link to [to], unless it already is one. The new link is
     * made beside it and moved over it atomically, so a path that already held one is never
     * seen missing.
     */
    private fun link(at: Path, to: Path) {
        // The link is relative to its own folder, so moving the whole tree keeps it valid;
        // releases/a seen from .run/svc becomes ../../releases/a.
        val from = at.parent.relativize(to)
        // A link already pointing at the same relative target is left untouched, so an unchanged
        // layout rewrites nothing.
        if (at.isSymbolicLink() && at.readSymbolicLink() == from) return

        val fresh = at.resolveSibling(".${at.name}-link")
        // A leftover temporary link from an interrupted run would make creating the link fail, so
        // it is removed first.
        fresh.deleteIfExists()
        fresh.createSymbolicLinkPointingTo(from)
        fresh.moveTo(at, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /** What stands at [path] that plinto's link cannot replace; null when it is ours or nothing. */
    private fun inTheWay(path: Path): Path? =
        path.takeIf { it.exists(LinkOption.NOFOLLOW_LINKS) && !it.plintos() }

    /** Whether [path] is a symbolic link into the releases folder, which is one plinto made. */
    private fun Path.plintos(): Boolean =
        isSymbolicLink() &&
            parent.resolve(readSymbolicLink()).normalize().startsWith(releases)

    /**
     * States why [name] cannot be linked inside .run, or null when it can. A name of bin
     * would land on the executable folder, while a leading dot or a path separator would
     * not name a plain folder or link there.
     */
    private fun reserved(name: String): String? = when {
        name == BIN ->
            "$BIN is the folder of executables in $RUN: rename the project"

        // Both separators are refused on every platform, so a name resolves to a single entry in
        // .run wherever it runs.
        name.startsWith(".") || '/' in name || '\\' in name ->
            "a project with a folder or a link in $RUN needs a name with no leading dot " +
                "or path separator: rename it"

        else -> null
    }

    companion object {
        /** The folder that collects release links, right beside the releases. */
        const val RUN = ".run"

        /** The folder of a service's executables. */
        const val BIN = "bin"

        /**
         * The executables in the bin folder of [contents]: the regular files there that can
         * be executed, sorted by name; none when there is no bin folder.
         */
        fun executables(contents: Path): List<Path> {
            // A contents folder without bin gives no executables rather than failing.
            val bin = contents.resolve(BIN).takeIf { it.isDirectory() }
                ?: return emptyList()

            return bin
                .listDirectoryEntries()
                .filter { it.isRegularFile() && it.isExecutable() }
                .sortedBy { it.name }
        }
    }
}
