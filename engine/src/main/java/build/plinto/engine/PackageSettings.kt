package build.plinto.engine

import build.plinto.config.Conf
import build.plinto.config.ConfException
import build.plinto.config.ConfList
import build.plinto.config.ConfObject
import build.plinto.config.ConfString
import build.plinto.config.ConfValue
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildSettings
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.io.path.isRegularFile

/**
 * Every build setting the package reads, with its origin kept. Built from
 * `configuration/<package>.config` in the repository and the defaults the provider shipped
 * into its jar.
 *
 * Settings are flat `key = value` lines: a value is a string, one or several (`[a, b]`); a
 * section is an error. A setting's origin is its file and line.
 */
class PackageSettings private constructor(private val entries: Map<String, Entry>) : BuildSettings {

    private class Entry(val value: ConfValue, val origin: String)

    /** Every key given, by the defaults or by the repository. */
    override val keys: Set<String> get() = entries.keys

    override fun string(key: String): String? {
        val value = entries[key]?.value ?: return null
        // A present key whose value is a list fails here rather than returning null, so null
        // always means the key was never given.
        return (value as? ConfString)?.value ?: fail(key, "is a list, where one value is wanted")
    }

    override fun list(key: String): List<String>? {
        val value = entries[key]?.value ?: return null
        // The cast cannot fail, since read admits a list only when every item is a ConfString.
        return (value as? ConfList)?.items?.map { (it as ConfString).value }
            ?: fail(key, "is one value, where a list such as [a, b] is wanted")
    }

    override fun origin(key: String): String? = entries[key]?.origin

    /** Rejects every setting that is not in [known], naming the known ones. */
    override fun check(known: Collection<String>) {
        val unknown = entries.filterKeys { it !in known }
        if (unknown.isEmpty()) return
        // One line for each unknown setting, each naming its own origin, so all of them are
        // reported in one failure.
        throw BuildFailure(unknown.entries.joinToString("\n") { (key, entry) ->
            "${entry.origin}: $key is no setting; they are ${known.sorted().joinToString()}"
        })
    }

    override fun fail(key: String, reason: String): Nothing {
        // A key with no entry is named bare, without an origin.
        val at = entries[key]?.origin?.let { "$it: $key" } ?: key
        throw BuildFailure("$at $reason")
    }

    companion object {
        /** The folder of build settings in the repository. */
        private const val DIR = "configuration"

        private const val JAR_FOLDER = "META-INF/plinto/configuration/"

        /**
         * Reads the provider's defaults from the first jar that holds them, then the repository's
         * settings; the repository's settings win, per setting.
         */
        fun load(projectDir: Path, name: String, provider: String, jars: Collection<Path>): PackageSettings {
            val entries = linkedMapOf<String, Entry>()
            val file = "$name.config"

            for (jar in jars) {
                val text = jarEntry(jar, "$JAR_FOLDER$file") ?: continue
                // Only the first jar holding the defaults file counts; later jars are never read,
                // so a second provider's copy is ignored.
                entries.putAll(read(text, "the defaults of $provider (${JAR_FOLDER}$file)"))
                break
            }

            val own = projectDir.resolve(DIR).resolve(file)
            if (own.isRegularFile()) {
                val text = try {
                    Files.readString(own)
                } catch (failure: IOException) {
                    throw BuildFailure("$DIR/$file can't be read: ${failure.message}")
                }
                // Read after the defaults, so putAll replaces a default key by key while keeping
                // its first insertion order; defaults for keys the repository leaves out stay.
                entries.putAll(read(text, "$DIR/$file"))
            }

            return PackageSettings(entries)
        }

        private fun read(text: String, where: String): Map<String, Entry> {
            val root = try {
                Conf.parse(text)
            } catch (failure: ConfException) {
                throw BuildFailure("$where:${failure.position.line}:${failure.position.column}: ${failure.reason}")
            }
            val entries = linkedMapOf<String, Entry>()
            for (entry in root.entries) {
                // The origin keeps only the key's line, e.g. "configuration/app.config:7", while
                // parse errors also carry the column.
                val at = "$where:${entry.keyPosition.line}"
                val value = entry.value
                // The when has no else branch, so it lists every kind of ConfValue; a new kind
                // stops this from compiling.
                val flat = when (value) {
                    is ConfString -> true
                    is ConfList -> value.items.all { it is ConfString }
                    is ConfObject -> false
                }
                if (!flat) throw BuildFailure(
                    "$at: ${entry.key}: build settings are flat key = value lines, " +
                            "with values or lists of values",
                )
                // A key repeated within one file keeps its last value and the origin of that last
                // line.
                entries[entry.key] = Entry(value, at)
            }
            return entries
        }

        private fun jarEntry(jar: Path, name: String): String? = try {
            ZipFile(jar.toFile()).use { zip ->
                zip.getEntry(name)?.let { zip.getInputStream(it).use { input -> input.readAllBytes().decodeToString() } }
            }
        } catch (failure: ZipException) {
            null
        } catch (failure: IOException) {
            null
        }

    }
}
