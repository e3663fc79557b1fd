package build.plinto.plugin

/** Where a build reports: the [step] it starts, what it does, and what goes wrong. */
interface BuildLogger {
    fun step(name: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
}
