package build.plinto.plugin

/** How a build runs: as a [release], without tests, and whether only [changed] projects are asked for. */
data class BuildOptions(
    val release: Boolean = false,
    val skipTests: Boolean = false,
    val changed: Boolean = false,
)
