/*
 * Unpacks an archive into a hidden temporary folder beside the destination, then moves it into
 * place atomically, so the destination appears whole or not at all. Names ending in .zip are read
 * in-process, skipping macOS metadata and rejecting entries that resolve outside the folder; any
 * other name goes to the system tar command. Failures surface as BuildFailure, and a leftover
 * temporary folder is removed in the finally block.
 */
package build.plinto.engine

import build.plinto.plugin.BuildFailure
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/**
 * Unpacks zip and tar archives.
 */
object Archives {
    /** macOS metadata files and folder, skipped when unpacking. */
    private const val APPLE_DOUBLE = "._*"
    private const val MAC_FOLDER = "__MACOSX"

    /**
     * Unpack [archive] into [dir] through a temporary sibling folder that is
     * moved into place.
     */
    fun unpack(archive: Path, dir: Path) {
        Files.createDirectories(dir.parent)
        // Same parent as dir, so the atomic move stays on one file system.
        val temp = Files.createTempDirectory(dir.parent, ".unpack-")
        try {
            if (archive.fileName.toString().endsWith(".zip")) {
                unzip(archive, temp)
            } else {
                val process = ProcessBuilder(
                    "tar", "--exclude=$APPLE_DOUBLE", "-xf", archive.toString(), "-C", temp.toString(),
                ).redirectErrorStream(true).start()
                // Output is drained before waitFor so tar cannot block on a full pipe; merged
                // stderr puts tar's errors into the failure message.
                val output = process.inputStream.bufferedReader().readText()
                if (process.waitFor() != 0) {
                    throw BuildFailure("could not unpack ${archive.fileName}: $output")
                }
            }
            // Concurrent unpacks of the same archive converge on one winner.
            try {
                Files.move(temp, dir, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: FileSystemException) {
                // Only a missing dir counts as failure; an existing one means another unpack
                // finished first.
                if (!Files.exists(dir)) {
                    throw BuildFailure("could not unpack ${archive.fileName}: $e")
                }
                // Another process won the race; its content is kept.
            }
        } finally {
            // After a successful move temp no longer exists; otherwise the partial or losing copy
            // is removed here.
            if (Files.exists(temp)) temp.deleteRecursively()
        }
    }

    private fun unzip(archive: Path, dir: Path) {
        try {
            ZipFile(archive.toFile()).use { zip ->
                for (entry in zip.entries()) {
                    // Dropping empty parts turns "a//b/" into [a, b]; a bare "/" becomes empty and
                    // is skipped.
                    val names = entry.name.split('/').filter { it.isNotEmpty() }
                    if (names.isEmpty() || names.first() == MAC_FOLDER) continue
                    if (names.any { it.startsWith("._") }) continue
                    // normalize collapses "..", so an entry like "../x" lands outside dir and
                    // fails the check below.
                    val target = dir.resolve(names.joinToString("/")).normalize()
                    if (!target.startsWith(dir)) {
                        throw BuildFailure("could not unpack ${archive.fileName}: ${entry.name} is outside the archive's folder")
                    }
                    if (entry.isDirectory) {
                        target.createDirectories()
                    } else {
                        // Parents are created because an archive may list a file without its
                        // folder entry.
                        target.parent.createDirectories()
                        zip.getInputStream(entry).use { input ->
                            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                }
            }
        } catch (e: ZipException) {
            throw BuildFailure("could not unpack ${archive.fileName}: $e")
        }
    }

    /** The single wrapper folder most archives carry, or the folder itself. */
    fun contents(dir: Path): Path =
        dir.listDirectoryEntries()
            .filterNot { it.fileName.toString().startsWith("._") }
            .singleOrNull()
            ?.takeIf { it.isDirectory() }
            ?: dir
}
