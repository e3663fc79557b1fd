/*
 * Drives TaskRunner.run end to end against a StandIns server: one project is written into a
 * workspace, then four task files run in turn. Each run writes result.json, and the test parses it
 * and checks it field by field. The verify and release runs succeed. A task naming no package and
 * one with mode deploy fail, with the reason in the result's error field.
 */
package build.plinto.engine

import build.plinto.engine.StandIns.Companion.project
import build.plinto.engine.StandIns.Companion.write
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.VersionGroup
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TaskRunnerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a task builds its workspace's project and writes the outcome`() = StandIns(dir).use { stand ->
        val ws = dir.resolve("ws")
        write(ws.resolve("plinto-workspace.conf"), "version-group = main\nprojects = [lib]")
        project(ws, "lib", "version = 1.0\nbuild = java-lib\nbuild-dependencies: { java = 1.0 }")
        // group.json is version group main as a local file; the release task names it in
        // versionGroup and the log line shows it read from ws/group.json.
        write(ws.resolve("group.json"), RepositoryApi.json.encodeToString(VersionGroup("main", StandIns.PLUGINS)))
        fun run(task: String): Pair<Boolean, JsonObject> {
            val taskFile = write(dir.resolve("task.json"), task)
            val succeeded = TaskRunner.run(taskFile, dir.resolve("result.json"), stand.settings, stand.logger)
            return succeeded to Json.parseToJsonElement(dir.resolve("result.json").readText()).jsonObject
        }
        // A JsonElement's toString is its JSON text, so strings come out quoted, as "\"lib\"", and
        // a missing key or JSON null gives null.
        fun JsonObject.fields(vararg keys: String) = keys.map { this[it].toString() }

        val (verified, verify) = run("""{"package": "lib", "version": "1.0", "mode": "verify", "workspace": "$ws"}""")
        assertTrue(verified)
        assertEquals(listOf("\"lib\"", "\"succeeded\"", "null", "null"), verify.fields("name", "status", "error", "release"))

        val (released, release) = run("""{"package": "lib", "version": "1.0", "mode": "release", "workspace": "$ws", "versionGroup": "group.json", "skipTests": true}""")
        assertTrue(released)
        // A release run reports where the release went, ws/dependencies/lib.
        assertEquals(listOf("\"succeeded\"", "\"${ws.resolve("dependencies/lib")}\""), release.fields("status", "release"))
        assertTrue("Version group main as in ${ws.resolve("group.json")}, with lib 1.0 (--pin)" in stand.lines)

        val (unnamed, noPackage) = run("""{"version": "1.0", "workspace": "$ws"}""")
        assertFalse(unnamed)
        // The error names the task file, and name stays null as the task gives no package.
        assertEquals(listOf("null", "\"failed\"", "\"${dir.resolve("task.json")}: it names no package\""), noPackage.fields("name", "status", "error"))

        val (deployed, deploy) = run("""{"package": "lib", "version": "1.0", "mode": "deploy", "workspace": "$ws"}""")
        assertFalse(deployed)
        // The name still comes back as the task gave it, though the run failed on its mode.
        assertEquals(listOf("\"lib\"", "\"mode is release or verify, not 'deploy'\""), deploy.fields("name", "error"))
    }
}
