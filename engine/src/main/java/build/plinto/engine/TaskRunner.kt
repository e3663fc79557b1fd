/*
 * Turns a JSON task file into a single pinned build and records the outcome as a JSON result file.
 * run parses and checks the task, then build loads the workspace config, runs a BuildSession on
 * its only project and picks out the package's report row. Parse errors, a bad mode, config errors
 * and build failures each become a result with status failed, made by failed. Every result passes
 * through write, which also yields run's return value.
 */
package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.config.WorkspaceConfig
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildOptions

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

import kotlin.io.path.readText
import kotlin.io.path.writeText

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Runs one build described by a JSON task file and writes its outcome, as JSON, to a result file.
 * [run] returns whether the result's `status` is `succeeded`.
 */
object TaskRunner {
    /**
     * The build a task describes: which [pkg] at which [version], in which [mode] (`release` or
     * `verify`), in which [workspace], with an optional [versionGroup] and whether to [skipTests].
     */
    data class Task(
        val pkg: String,
        val version: String,
        val mode: String = "verify",
        val workspace: String,
        val versionGroup: String? = null,
        val skipTests: Boolean = false,
    )

    fun run(taskFile: Path, resultFile: Path, settings: EngineSettings, logger: SessionLogger): Boolean {
        val request =
            try {
                // Malformed JSON throws SerializationException, a subclass of
                // IllegalArgumentException, and jsonObject throws IllegalArgumentException on a
                // non-object, so both land in the catch below.
                val node = Json.parseToJsonElement(taskFile.readText()).jsonObject
                // Each required field must be a JSON string, so "version": 1 counts as missing.
                // skipTests is set by either the boolean true or the string "true", since both
                // have the content "true".
                Task(
                    pkg = string(node, "package") ?: throw IllegalArgumentException("it names no package"),
                    version = string(node, "version") ?: throw IllegalArgumentException("it names no version"),
                    mode = string(node, "mode") ?: "verify",
                    workspace = string(node, "workspace") ?: throw IllegalArgumentException("it names no workspace"),
                    versionGroup = string(node, "versionGroup"),
                    skipTests = (node["skipTests"] as? JsonPrimitive)?.content == "true",
                )
            } catch (e: IllegalArgumentException) {
                // No task was parsed, so the result's name and version are null and the error
                // names the task file.
                return write(resultFile, failed(task = null, build = null, error = "$taskFile: ${e.message}"))
            }

        /**
         * An absent mode has already defaulted to verify, so only an explicit other string fails
         * here, before the workspace is touched.
         */
        if (request.mode != "release" && request.mode != "verify") {
            return write(resultFile, failed(request, build = null, error = "mode is release or verify, not '${request.mode}'"))
        }

        return write(resultFile, build(request, settings, logger))
    }

    private fun build(task: Task, settings: EngineSettings, logger: SessionLogger): JsonObject {
        // A relative workspace is resolved against the process's working directory and normalized,
        // so error messages show a clean path.
        val root = Path.of(task.workspace).toAbsolutePath().normalize()
        val ws =
            try {
                WorkspaceConfig.load(root)
            } catch (e: ConfException) {
                return failed(task, build = null, error = "${root.resolve("plinto-workspace.conf")}:${e.position}: ${e.reason}")
            } catch (e: NoSuchFileException) {
                return failed(task, build = null, error = "no plinto-workspace.conf in $root")
            }

        // A task builds exactly one project.
        val project =
            ws.projectDirs.singleOrNull()
                ?: return failed(
                    task,
                    build = null,
                    error = "the task's workspace has ${ws.projectDirs.size} projects; a task builds one",
                )

        // The pin forces the task's package to the task's version. A versionGroup is a path
        // relative to the workspace root.
        val session =
            BuildSession(
                workspaceConfig = ws,
                options = BuildOptions(release = task.mode == "release", skipTests = task.skipTests, changed = true),
                settings = settings,
                logger = logger,
                pins = mapOf(task.pkg to task.version),
                groupFile = task.versionGroup?.let { root.resolve(it) },
            )

        // ProjectFailed leaves cause null, so that outcome is read from the report row instead.
        var cause: String? = null
        try {
            session.build(listOf(project))
        } catch (e: ProjectFailed) {
            // The failed project shows up in the session's report.
        } catch (e: ConfigFailure) {
            cause = "${e.file}:${e.cause.position}: ${e.cause.reason}"
        } catch (e: BuildFailure) {
            cause = e.message
        }

        // The row is matched by package name, not by project directory. If no row matches, the
        // result says the package was not built.
        val row = session.report.firstOrNull { it.name == task.pkg }
        if (row == null || cause != null) {
            logger.error("error: ${cause ?: "${task.pkg} was not built"}")
            // row?.build keeps the build identifier when a row exists but an exception supplied a
            // cause.
            return failed(task, row?.build, cause ?: "${task.pkg} was not built")
        }

        // Reusing BuildReport's encoding gives the result the same fields as a report entry.
        // single() expects exactly one project in the array.
        val entry = BuildReport.toJson(listOf(row)).getValue("projects").jsonArray.single().jsonObject
        val artifact = WorkspaceReleases.dir(ws).resolve(task.pkg)
        // A release path is reported only for a succeeded row whose release directory exists.
        val release =
            if (row.status == ProjectStatus.SUCCEEDED && Files.isDirectory(artifact)) JsonPrimitive(artifact.toString()) else JsonNull
        // If the entry already has a "release" key, this value replaces it.
        return JsonObject(entry + ("release" to release))
    }

    /**
     * A failed result for [task], if there is one, naming [build] if one ran and giving [error] as
     * the reason.
     */
    private fun failed(task: Task?, build: String?, error: String?): JsonObject =
        JsonObject(
            mapOf(
                "name" to (task?.pkg?.let(::JsonPrimitive) ?: JsonNull),
                "version" to (task?.version?.let(::JsonPrimitive) ?: JsonNull),
                "build" to (build?.let(::JsonPrimitive) ?: JsonNull),
                "status" to JsonPrimitive("failed"),
                "error" to JsonPrimitive(error ?: "failed"),
                "release" to JsonNull,
            ),
        )

    /**
     * A failed result always returns false. Otherwise the outcome depends on BuildReport writing
     * the exact status text "succeeded".
     */
    private fun write(result: Path, payload: JsonObject): Boolean {
        result.writeText(payload.toString())
        return (payload["status"] as? JsonPrimitive)?.content == "succeeded"
    }

    /**
     * Numbers, booleans and JSON null are not strings, so each of them reads as absent.
     */
    private fun string(node: JsonObject, key: String): String? =
        (node[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
