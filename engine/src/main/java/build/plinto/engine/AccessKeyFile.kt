package build.plinto.engine

import build.plinto.config.Conf
import build.plinto.config.ConfEdits
import build.plinto.config.ConfException
import build.plinto.config.ConfString
import build.plinto.repository.api.AccessKey
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.time.format.DateTimeFormatter
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The file an access key is kept in.
 *
 * The format is parsed with `build.plinto.config`:
 *
 *     user = someone
 *     ssh-key = ~/.ssh/id_ed25519.pub
 *     expires = <instant>
 *     key = <signature>
 *
 * A missing file, or one that cannot be read or parsed, makes the readers
 * return null.
 */
object AccessKeyFile {
    /** The `key` value, or null when the file is missing, unreadable, or has none. */
    fun read(file: Path): String? {
        if (!Files.isRegularFile(file)) return null
        return try {
            // A blank or whitespace-only key counts as none, so callers get null rather than an
            // empty string.
            Conf.parse(file.readText()).string("key")?.trim()?.takeIf { it.isNotEmpty() }
        } catch (e: ConfException) {
            null
        } catch (e: IOException) {
            null
        }
    }

    /** Organizations last written into this login file, or null when the file or the list is missing. */
    fun organizations(file: Path): List<String>? {
        if (!Files.isRegularFile(file)) return null
        return try {
            Conf.parse(file.readText())
                .list("organizations")
                ?.items
                ?.mapNotNull { value -> (value as? ConfString)?.value }
        } catch (e: ConfException) {
            null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Write [key], creating the parent folder. The file is owner-only and is
     * written to a temporary sibling that is then moved into place.
     */
    fun write(file: Path, key: AccessKey, organizations: List<String>? = organizations(file)) {
        Files.createDirectories(file.parent)

        // Created owner-only from the start, so the key is never readable by others, even before
        // the move.
        val temp = Files.createTempFile(
            file.parent,
            ".access-key-",
            ".part",
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
        )
        try {
            val content = buildString {
                append(
                    """
                    # plinto access key, made by `plinto login` from your SSH key.
                    # The CLI renews it when less than 12 hours are left. Delete this file to log out.
                    user = ${key.user}
                    ssh-key = ${key.sshKey}
                    expires = ${DateTimeFormatter.ISO_INSTANT.format(key.expires)}
                    key = ${key.text}

                    """.trimIndent(),
                )
                // A null list writes no organizations line, so the file then reads back as null;
                // an empty list writes "[]".
                organizations?.let { names ->
                    append("organizations = [")
                    // Each name goes through ConfEdits.format so that quotes or commas in a name
                    // cannot break the list when parsed.
                    append(names.joinToString(", ") { name -> ConfEdits.format(name) })
                    append("]\n")
                }
            }
            temp.writeText(content)
            // The reader sees either the old file or the whole new one, never a partial write.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp path is gone and this does nothing; it only clears
            // a partial file left by a failed write.
            Files.deleteIfExists(temp)
        }
    }
}
