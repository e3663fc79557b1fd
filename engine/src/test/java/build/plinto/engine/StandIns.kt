/*
 * Runs a RepositoryServer over a folder of JSON files, and gives tests engine settings that point
 * at it and a logger that records every line. The constructor publishes the java, archive and
 * build-info plugins from the code locations of their classes, then writes version group main
 * listing them. Tests then add releases with publish and groups with group, and both only write
 * files under data. close stops the server, so tests wrap a StandIns in use. The companion's
 * helpers write text files, zips and small Java projects.
 */
package build.plinto.engine

import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.VersionGroup
import build.plinto.stubs.archive.ArchivePackager
import build.plinto.stubs.info.BuildInfoExtension
import build.plinto.stubs.java.JavaLib
import build.plinto.stubs.repository.RepositoryServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.serialization.encodeToString

/**
 * The stand-in repository on loopback, serving a data folder in [dir] where the stand-in plugins are packages of
 * version group main, and the engine's settings and logger for it.
 */
class StandIns(val dir: Path) : AutoCloseable {
    val data: Path = dir.resolve("repository")
    /**
     * The url below reads the port the server got back from server.address.
     */
    private val server = RepositoryServer(data).start(0)
    val url = "http://127.0.0.1:${server.address.port}"
    /**
     * The engine's home lives under dir/home, and its repository is overridden with this server's
     * url.
     */
    val settings = EngineSettings(dir.resolve("home"), repositoryOverride = url)
    /**
     * Collections.synchronizedList guards each add, so logger calls from several threads would not
     * lose lines.
     */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Each level gets its own prefix, so a test can match warnings with startsWith("warning: ") or
     * find a whole lifecycle or info line as it was logged.
     */
    val logger = object : SessionLogger {
        override fun lifecycle(message: String) { lines += message }
        override fun step(name: String) { lines += "> $name" }
        override fun info(message: String) { lines += message }
        override fun warn(message: String) { lines += "warning: $message" }
        override fun error(message: String) { lines += "error: $message" }
    }

    init {
        publish("java", "1.0-1", jar(JavaLib::class.java))
        publish("archive", "1.0-1", jar(ArchivePackager::class.java))
        publish("build-info", "1.0-1", jar(BuildInfoExtension::class.java))
        group(VersionGroup("main", PLUGINS))
    }

    /**
     * A release is the folder packages/<name>/<version>, with its metadata in package.json and
     * each file copied into files under its own name. publish("lib", "1.0-1") writes only
     * packages/lib/1.0-1/package.json, and two files sharing a name make Files.copy throw.
     */
    fun publish(name: String, version: String, vararg files: Path, metadata: PackageMetadata = PackageMetadata(name, version)) {
        val release = data.resolve("packages/$name/$version")
        write(release.resolve("package.json"), RepositoryApi.json.encodeToString(metadata))
        files.forEach { Files.copy(it, release.resolve("files").createDirectories().resolve(it.fileName)) }
    }

    /**
     * One JSON file per group, named after it, and writing a group again replaces it.
     */
    fun group(group: VersionGroup) = write(data.resolve("version-groups/${group.name}.json"), RepositoryApi.json.encodeToString(group))

    override fun close() = server.stop(0)

    companion object {
        // Pins of group main as written at start; tests add packages to this map for their own
        // groups.
        val PLUGINS = mapOf("java" to listOf("1.0-1"), "archive" to listOf("1.0-1"), "build-info" to listOf("1.0-1"))

        // The jar or class folder the class was loaded from, which publish copies as the plugin's
        // file.
        fun jar(type: Class<*>): Path = Path.of(type.protectionDomain.codeSource.location.toURI())

        // Parent folders are made first, and trimIndent drops a trailing blank line before one
        // newline is added, so "a = 2\n" is written as "a = 2\n".
        fun write(file: Path, text: String): Path = file.also { it.parent.createDirectories(); it.writeText(text.trimIndent() + "\n") }

        /** A zip (or jar) at [file] holding [entries], name to text. */
        fun zip(file: Path, entries: Map<String, String>): Path {
            // Entries go in the map's iteration order, so with mapOf evil.zip holds ok.txt before
            // ../evil.txt; names are written as given.
            ZipOutputStream(Files.newOutputStream(file)).use { zip ->
                entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            }
            return file
        }

        /** A Java project in [dir]: its plinto.conf, and a class [name].Main that prints what [body] gives. */
        fun project(dir: Path, name: String, conf: String, body: String = "\"$name\"", imports: String = ""): Path {
            // The name line always comes first, before the conf text.
            write(dir.resolve("$name/plinto.conf"), "name = $name\n" + conf.trimIndent())
            // body is Java expression text returned by text(); by default it is the quoted name,
            // so project lib run with plinto prints "lib plinto".
            write(
                dir.resolve("$name/src/main/java/$name/Main.java"),
                "package $name;\n$imports\npublic final class Main {\n    public static String text() { return $body; }\n" +
                    "    public static void main(String[] args) { System.out.println(text() + \" \" + String.join(\" \", args)); }\n}",
            )
            return dir.resolve(name)
        }
    }
}
