package build.plinto.plugin

import java.nio.file.Path

/** What a packager needs to start a built program: the [files] it runs from, and the [command] that starts it from a folder holding them. */
data class Launch(val files: List<Path>, val command: List<String>)
