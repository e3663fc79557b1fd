package build.plinto.engine

/**
 * Loads the plugin API ([SHARED_PACKAGES]) from plinto's own loader and
 * everything else through the platform class loader.
 */
internal class PluginApiClassLoader(private val cli: ClassLoader) :
	ClassLoader("plinto-plugin-api", getPlatformClassLoader()) {

	/**
	 * Shared packages skip the parent entirely, so plinto and a plugin hold the same Class objects
	 * for the API types; anything else resolves from the platform loader only.
	 */
	override fun loadClass(name: String, resolve: Boolean): Class<*> =
		if (SHARED_PACKAGES.any { name.startsWith(it) }) cli.loadClass(name)
		else super.loadClass(name, resolve)

	private companion object {
		/**
		 * What comes from plinto, so plinto and its plugins share these
		 * classes.
		 */
		val SHARED_PACKAGES = listOf(
			"build.plinto.plugin.",
			"build.plinto.config.",
		)
	}
}
