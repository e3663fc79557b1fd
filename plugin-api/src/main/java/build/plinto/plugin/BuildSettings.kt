package build.plinto.plugin

/** The settings a plugin reads, `key = value` or `key = [a, b]`, each with where it was given. */
interface BuildSettings {
    val keys: Set<String>

    fun string(key: String): String?

    fun list(key: String): List<String>?

    /** Where [key] was given, or null when it wasn't. */
    fun origin(key: String): String?

    /** Fails over any setting that is not in [known]. */
    fun check(known: Collection<String>)

    /** Fails over [key], naming where it was given. */
    fun fail(key: String, reason: String): Nothing

    companion object {
        /** The settings of nothing: no key is given. */
        val NONE: BuildSettings = object : BuildSettings {
            // With no key given, check() accepts everything and fail() can name no origin.
            override val keys: Set<String> = emptySet()
            override fun string(key: String): String? = null
            override fun list(key: String): List<String>? = null
            override fun origin(key: String): String? = null
            override fun check(known: Collection<String>) = Unit
            // The message is only the key and the reason, because no origin exists to name.
            override fun fail(key: String, reason: String): Nothing = throw BuildFailure("$key $reason")
        }
    }
}
