package build.plinto.plugin

import java.nio.file.Path

/** The command that runs a built project, the folder it runs in and what it adds to the environment. */
data class RunCommand(val command: List<String>, val directory: Path, val environment: Map<String, String> = emptyMap())
