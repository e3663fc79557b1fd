/*
 * Exercises four engine pieces on files made in a JUnit temporary folder: settings merged from a
 * jar's defaults and a project's configuration folder, the configuration files collected for a
 * project and its packages, archive unpacking, and the symbolic links in a service's run folder.
 * Each test writes its inputs with the StandIns write and zip helpers and calls one engine entry
 * point. It then checks the results, and checks its BuildFailure messages word for word. No
 * repository server is started here.
 */
package build.plinto.engine

import build.plinto.config.Conf
import build.plinto.engine.StandIns.Companion.write
import build.plinto.engine.StandIns.Companion.zip
import build.plinto.plugin.BuildFailure
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.exists
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ReleaseFilesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the project's settings override the provider's defaults`() {
        // The jar's defaults set a to 1 and b to a two-item list, and the project's file sets only
        // a, so a should come from the project and b from the jar.
        val jar = zip(dir.resolve("tool.jar"), mapOf("META-INF/plinto/configuration/tool.config" to "a = 1\nb = [x, y]\n"))
        write(dir.resolve("app/configuration/tool.config"), "a = 2\n")
        // "tool 1.0" is the text the failure message below uses to name the defaults.
        val settings = PackageSettings.load(dir.resolve("app"), "tool", "tool 1.0", listOf(jar))
        assertEquals("2", settings.string("a"))
        assertEquals(listOf("x", "y"), settings.list("b"))
        assertEquals("configuration/tool.config:1", settings.origin("a"))
        assertEquals(
            "the defaults of tool 1.0 (META-INF/plinto/configuration/tool.config):2: b is no setting; they are a",
            assertThrows<BuildFailure> { settings.check(listOf("a")) }.message,
        )
        // a holds a plain value, so asking for it as a list fails at the project's line that set
        // it.
        assertEquals(
            "configuration/tool.config:1: a is one value, where a list such as [a, b] is wanted",
            assertThrows<BuildFailure> { settings.list("a") }.message,
        )
    }

    @Test
    fun `the configuration folder collects the project's files and its packages`() {
        val app = dir.resolve("app")
        write(app.resolve("configuration/app.config"), "port = 80\n")
        write(app.resolve("configuration/java-lib.config"), "release = 17\n")
        // The class entry gives json.jar more than its configuration file; only json.config shows
        // up in the collected folder.
        val json = zip(dir.resolve("json.jar"), mapOf("META-INF/plinto/configuration/json.config" to "pretty = true\n", "json/Json.class" to ""))
        // Release bare has no files, and the expected keys below leave out both bare and the
        // project's java-lib.config, while app.config stays.
        val collected = ConfigurationFolder.collect(
            app, app.resolve("build"), "app", "1.0",
            listOf(ConfigurationFolder.Release("json", "2.0", listOf(json), emptyList()), ConfigurationFolder.Release("bare", "1", emptyList(), emptyList())),
            setOf("java-lib"),
        )!!
        assertEquals(listOf("app.config", "packages.conf", "packages/json/json.config"), ConfigurationFolder.files(collected).keys.toList())
        val index = Conf.parse(collected.resolve("packages.conf"))
        assertEquals("app", index.string("root"))
        // The index lists one string for each package with configuration, name and version joined
        // by a space.
        assertEquals("[ConfString(value=json 2.0)]", index.list("packages")!!.items.toString())
        assertEquals("pretty = true\n", collected.resolve("packages/json/json.config").readText())
    }

    @Test
    fun `an archive entry outside its folder is refused`() {
        // "../evil.txt" names a file one level above the folder it is unpacked into.
        val archive = zip(dir.resolve("evil.zip"), mapOf("ok.txt" to "ok", "../evil.txt" to "evil"))
        assertEquals(
            "could not unpack evil.zip: ../evil.txt is outside the archive's folder",
            assertThrows<BuildFailure> { Archives.unpack(archive, dir.resolve("out/evil")) }.message,
        )
        // The refusal leaves neither the target folder nor a file beside it behind, and that
        // includes the valid ok.txt.
        assertFalse(dir.resolve("out/evil").exists() || dir.resolve("out/evil.txt").exists())
    }

    @Test
    fun `a service's folder links its releases and their executables`() {
        val releases = dir.resolve("dependencies")
        // The release's contents sit four levels below dependencies, and this folder is where the
        // link .run/svc/tool points.
        val contents = releases.resolve("tool/unpacked/tool.zip/tool-1.0")
        write(contents.resolve("bin/tool"), "#!/bin/sh\n")
        // Only bin/tool gets execute permission, so executables should list it and not notes.txt;
        // setting POSIX permissions throws on file systems without them.
        Files.setPosixFilePermissions(contents.resolve("bin/tool"), PosixFilePermissions.fromString("rwxr-xr-x"))
        write(contents.resolve("bin/notes.txt"), "not executable\n")
        val links = WorkspaceLinks(releases)
        // Layout far carries the platform name elsewhere-x64, which the single warning repeats,
        // and far gets no link.
        val warnings = links.update(
            "svc",
            listOf(
                WorkspaceLinks.Layout("tool", contents, WorkspaceLinks.executables(contents), null),
                WorkspaceLinks.Layout("far", releases.resolve("far/files"), emptyList(), "elsewhere-x64"),
            ),
        )
        // .run/svc sits beside dependencies under dir, so links are relative: two levels up from
        // .run/svc, three from .run/svc/bin.
        val folder = dir.resolve(".run/svc")
        assertEquals(Path.of("../../dependencies/tool/unpacked/tool.zip/tool-1.0"), folder.resolve("tool").readSymbolicLink())
        assertEquals(Path.of("../../../dependencies/tool/unpacked/tool.zip/tool-1.0/bin/tool"), folder.resolve("bin/tool").readSymbolicLink())
        assertFalse(folder.resolve("bin/notes.txt").exists() || folder.resolve("far").exists())
        // linked reports only tool, the one layout that got a link.
        assertEquals(listOf("tool"), links.linked("svc"))
        assertEquals(1, warnings.size)
        assertEquals(true, warnings.single().startsWith("far is not linked in .run/svc: it was released on elsewhere-x64"))
    }
}
