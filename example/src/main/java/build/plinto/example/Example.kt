package build.plinto.example

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.BuildReport
import build.plinto.engine.BuildSession
import build.plinto.engine.EngineSettings
import build.plinto.engine.SessionLogger
import build.plinto.engine.WorkspaceReleases
import build.plinto.plugin.BuildOptions
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Releases the library of the workspace in [args] (unless the workspace has a release of it already), releases and
 * packages its service, runs the service, and prints the build report and what the service printed. The repository
 * and the engine's home come from PLINTO_REPOSITORY and PLINTO_HOME.
 */
fun main(args: Array<String>) {
    // The default folder is relative to the working directory; the absolute, normalized path gives
    // every resolve below the same base.
    val dir = Path.of(args.firstOrNull() ?: "example/workspace").toAbsolutePath().normalize()
    val workspace = WorkspaceConfig.load(dir)
    val settings = EngineSettings.fromEnvironment()
    val logger = object : SessionLogger {
        override fun lifecycle(message: String) = println(message)
        override fun step(name: String) = println("> $name")
        override fun info(message: String) = println("  $message")
        override fun warn(message: String) = println("warning: $message")
        override fun error(message: String) = println(message)
    }
    // greeting is released only while the workspace holds no release of it, so a second run reuses
    // the first run's release.
    if (WorkspaceReleases(WorkspaceReleases.dir(workspace), emptySet()).load("greeting") == null) {
        BuildSession(workspace, BuildOptions(release = true), settings, logger).build(listOf(dir.resolve("greeting")))
    } else {
        println("greeting is released in the workspace already: hello takes that release")
    }
    val session = BuildSession(workspace, BuildOptions(release = true), settings, logger, packaging = true)
    val command = session.run(dir.resolve("hello"), listOf("plinto"))
    println(BuildReport.toJson(session.report))
    // Merging stderr into stdout lets one readText collect everything. Reading before waitFor
    // keeps a full pipe from blocking the service.
    val service = ProcessBuilder(command.command).directory(command.directory.toFile()).redirectErrorStream(true)
    service.environment().putAll(command.environment)
    val process = service.start()
    print(process.inputStream.bufferedReader().readText())
    // The service's exit code becomes this program's exit code.
    exitProcess(process.waitFor())
}
