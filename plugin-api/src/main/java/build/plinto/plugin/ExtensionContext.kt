package build.plinto.plugin

/** The build as a build extension's hook sees it. */
interface ExtensionContext : BuildContext
