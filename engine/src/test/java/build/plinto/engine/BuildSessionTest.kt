/*
 * Runs BuildSession over a three-project workspace that is written fresh for each test. lib and
 * tool are java-lib projects, and app is a java-service that calls lib's code. Each test builds
 * through session(), which loads the workspace config with StandIns' settings and logger, and
 * reads the per-project report as "name STATUS: error". All sessions share the workspace
 * directory, so a release of lib must come before anything that links or packs it.
 */
package build.plinto.engine

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.StandIns.Companion.project
import build.plinto.engine.StandIns.Companion.write
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildOptions
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.exists
import kotlin.io.path.readSymbolicLink
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class BuildSessionTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Recreated before each test and closed after it, so each StandIns lives only as long as that
     * test's temporary directory.
     */
    private lateinit var stand: StandIns
    private lateinit var ws: Path

    @BeforeEach
    fun start() {
        stand = StandIns(dir)
        ws = dir.resolve("ws")
        // All projects share version group main and are listed in the order lib, app, tool.
        write(ws.resolve("plinto-workspace.conf"), "version-group = main\nprojects = [lib, app, tool]")
        project(ws, "lib", "version = 1.0\nbuild = java-lib\nbuild-dependencies: { java = 1.0 }")
        // The last argument is app's code, which reaches into lib, so the build must order lib
        // first and run must link it.
        project(ws, "app", SERVICE, "\"app uses \" + lib.Main.text()")
        project(ws, "tool", "version = 2.0\nbuild = java-lib\nbuild-dependencies: { java = 1.0 }")
    }

    @AfterEach
    fun stop() = stand.close()

    /**
     * By default a session builds one project at a time, without packaging, and refuses Maven
     * Central; each test overrides only what it checks.
     */
    private fun session(options: BuildOptions = BuildOptions(), parallelism: Int = 1, packaging: Boolean = false, fromCentral: Boolean = false, overrides: Map<String, String> = emptyMap()) =
        BuildSession(WorkspaceConfig.load(ws), options, stand.settings, stand.logger, parallelism, overrides, packaging = packaging, fromCentral = fromCentral)

    /**
     * The error follows a colon only when the report entry carries one, so a success reads just
     * "name SUCCEEDED".
     */
    private fun BuildSession.rows() = report.map { "${it.name} ${it.status}${it.error?.let { e -> ": $e" } ?: ""}" }

    @Test
    fun `a build plans workspace projects in dependency order, one at a time and in parallel`() {
        // app is given first, yet the report lists lib first: the session orders projects by
        // dependency, not by the order given.
        val release = session(BuildOptions(release = true))
        release.build(listOf(ws.resolve("app"), ws.resolve("lib")))
        assertEquals(listOf("lib SUCCEEDED", "app SUCCEEDED"), release.rows())
        // app's pins hold its build-dependency packages at 1.0-1 and the workspace project lib at
        // its plain version 1.0.
        assertEquals(mapOf("java" to "1.0-1", "build-info" to "1.0-1", "lib" to "1.0"), release.report[1].pinsUsed)

        // With two workers, app and tool do not depend on each other, and the report keeps the
        // order given.
        val parallel = session(parallelism = 2)
        parallel.build(listOf(ws.resolve("app"), ws.resolve("tool")))
        assertEquals(listOf("app SUCCEEDED", "tool SUCCEEDED"), parallel.rows())
        val json = BuildReport.toJson(parallel.report).toString()
        // The JSON report lists each output file by absolute path.
        assertTrue(json.contains("\"outputs\":[\"${ws.resolve("tool/build/tool-2.0.jar")}\"]"), json)
    }

    @Test
    fun `a build takes Maven artifacts from Maven Central only when reproducing`() {
        project(ws, "tool", "version = 2.0\nbuild = java-lib\nbuild-dependencies: { java = 1.0 }\ndependencies: {\n  Maven-org.slf4j:slf4j-api = 2.0.16\n}",
            "org.slf4j.LoggerFactory.class.getSimpleName()")
        val refused = session()
        // A plain build refuses the entry as a ConfigFailure and still records tool as failed in
        // the report.
        assertThrows<ConfigFailure> { refused.build(listOf(ws.resolve("tool"))) }
        assertTrue(refused.rows().single().startsWith("tool FAILED: plinto.conf:6:3: Maven-org.slf4j:slf4j-api is fetched from Maven Central"))
        // With fromCentral the same entry passes, with a warning instead.
        val reproduced = session(fromCentral = true)
        reproduced.build(listOf(ws.resolve("tool")))
        assertEquals(listOf("tool SUCCEEDED"), reproduced.rows())
        assertTrue("warning: plinto.conf:6:3: Maven-org.slf4j:slf4j-api = 2.0.16, which builds now reject; reproducing, it comes from Maven Central as it did then" in stand.lines)
    }

    @Test
    fun `a build fails over what it can't plan or resolve`() {
        // --set-version overrides must name a project this build includes; only lib is built here.
        assertEquals("--set-version: no project named ghost is built",
            assertThrows<BuildFailure> { session(overrides = mapOf("ghost" to "2")).build(listOf(ws.resolve("lib"))) }.message)
        // lib now depends on app, which depends on lib, so planning finds a cycle.
        project(ws, "lib", "version = 1.0\nbuild = java-lib\ndependencies: { app = 1.0 }")
        assertEquals("dependency cycle between workspace projects: app → lib → app",
            assertThrows<BuildFailure> { session(BuildOptions(release = true)).build(listOf(ws.resolve("app"), ws.resolve("lib"))) }.message)

        // No build-dependency supplies the java-lib build system, so tool fails with ProjectFailed
        // and a report row naming it.
        project(ws, "tool", "version = 2.0\nbuild = java-lib\nbuild-dependencies: { archive = 1.0 }")
        val noBuildSystem = session()
        assertThrows<ProjectFailed> { noBuildSystem.build(listOf(ws.resolve("tool"))) }
        assertEquals(listOf("tool FAILED: no build system 'java-lib' in build-dependencies (none found)"), noBuildSystem.rows())

        // json 2.1 is asked for, but group main has no json at all.
        project(ws, "tool", "version = 2.0\nbuild = java-lib\nbuild-dependencies: { java = 1.0\n  json = 2.1 }")
        val notInGroup = session()
        assertThrows<ProjectFailed> { notInGroup.build(listOf(ws.resolve("tool"))) }
        assertEquals(listOf("tool FAILED: tool needs json 2.1, but version group main has no json"), notInGroup.rows())
    }

    @Test
    fun `a release stages outputs, links them in run and packs the service`() {
        // A release of lib comes first, and app's packaged release in a new session then includes
        // lib-1.0.jar.
        session(BuildOptions(release = true)).build(listOf(ws.resolve("lib")))
        val release = session(BuildOptions(release = true), packaging = true)
        release.build(listOf(ws.resolve("app")))
        val app = release.report.single()
        assertEquals("app SUCCEEDED", release.rows().single())
        // A java-service packs into one name-version zip, with the jars under lib and a launcher
        // under bin.
        val zip = ws.resolve("app/build/app-1.0.zip")
        assertEquals(listOf(Deployable(zip, "zip", null)), app.deployables)
        ZipFile(zip.toFile()).use { archive ->
            assertEquals(listOf("app-1.0/lib/app-1.0.jar", "app-1.0/lib/lib-1.0.jar", "app-1.0/bin/app"), archive.entries().toList().map { it.name })
            // The launcher's class path names the jars without directories and passes its own
            // arguments through to the main class.
            assertTrue(archive.getInputStream(archive.getEntry("app-1.0/bin/app")).readAllBytes().decodeToString()
                .endsWith("exec 'java' '-cp' 'app-1.0.jar:lib-1.0.jar' 'app.Main' \"$@\"\n"))
        }
        // Released jars are staged under dependencies/<project>/files; run links lib from the same
        // layout.
        assertTrue(ws.resolve("dependencies/app/files/app-1.0.jar").exists())
        // build-info's before-package step ran and wrote the name and version into the staged jar.
        assertTrue("> build-info:before-package" in stand.lines)
        ZipFile(ws.resolve("dependencies/app/files/app-1.0.jar").toFile()).use { jar ->
            assertEquals("name=app\nversion=1.0\n", jar.getInputStream(jar.getEntry("build-info.properties")).readAllBytes().decodeToString())
        }
    }

    @Test
    fun `run links the workspace's libraries and gives the service's command, needed what to build first`() {
        // needed lists the workspace projects that the given ones depend on, here lib for app,
        // without building anything.
        assertEquals(listOf(ws.resolve("lib")), session().needed(listOf(ws.resolve("app"))))
        session(BuildOptions(release = true)).build(listOf(ws.resolve("lib")))
        val command = session().run(ws.resolve("app"), listOf("today"))
        assertEquals(ws.resolve(".run/app"), command.directory)
        // The link is relative, so it stays valid if the workspace moves.
        assertEquals(Path.of("../../dependencies/lib/files"), ws.resolve(".run/app/lib").readSymbolicLink())
        // Running the command in its directory shows lib linked on the class path and the argument
        // passed through.
        val process = ProcessBuilder(command.command).directory(command.directory.toFile()).redirectErrorStream(true).start()
        assertEquals("app uses lib today\n", process.inputStream.readAllBytes().decodeToString())
    }

    companion object {
        /**
         * app's config: a java-service with a main class, depending on lib, built with java and
         * build-info.
         */
        const val SERVICE = "version = 1.0\nbuild = java-service\nmain-class = app.Main\ndependencies: { lib = 1.0 }\nbuild-dependencies: {\n  java = 1.0\n  build-info = 1.0\n}"
    }
}
