package build.plinto.repository.api

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.serialization.Serializable

/**
 * The build engine a snapshot was built with.
 *
 * @property version the engine's version, as computed by [versionOf]
 * @property commit the source commit of that engine, or null when unknown
 */
@Serializable
data class BuildEngine(
    val version: String,
    val commit: String? = null,
) {
    companion object {
        /**
         * A deterministic version for a build-engine directory: a SHA-256 over
         * every file's relative path and contents, walked in sorted order.
         * The same [dir] contents always yield the same version.
         *
         * @param dir the engine's directory
         * @return the first 16 hex chars of the SHA-256 over [dir]'s contents
         */
        fun versionOf(dir: Path): String {
            val root = dir.toRealPath()
            val digest = MessageDigest.getInstance("SHA-256")
            // The walk is sorted by the "/"-joined relative path, so the hash depends on neither
            // directory listing order nor the platform's separator and case rules. Only regular
            // files count, so empty directories do not affect the version.
            val files = Files.walk(root).use { walk ->
                walk.filter { Files.isRegularFile(it) }
                    .sorted(compareBy { root.relativize(it).joinToString("/") }).toList()
            }
            for (file in files) {
                // Paths are joined with "/" whatever the platform separator, so the same tree
                // hashes alike on every OS.
                digest.update(root.relativize(file).joinToString("/").toByteArray(StandardCharsets.UTF_8))
                digest.update(0) // NUL separator between path and contents
                Files.newInputStream(file).use { input ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    while (input.read(buf).also { n = it } >= 0) digest.update(buf, 0, n)
                }
            }
            // 16 hex chars keep 64 of the 256 digest bits.
            return HexFormat.of().formatHex(digest.digest()).take(16)
        }
    }
}
