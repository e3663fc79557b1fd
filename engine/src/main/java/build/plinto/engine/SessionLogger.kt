package build.plinto.engine

import build.plinto.plugin.BuildLogger

/**
 * What a build session reports as it goes: the plugins' messages plus the engine's own lifecycle
 * progress.
 */
interface SessionLogger : BuildLogger {
    /**
     * Engine progress messages, kept apart from the plugins' own messages.
     */
    fun lifecycle(message: String)
}
