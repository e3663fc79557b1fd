package build.plinto.repository.api

/** A platform that packages carry files for, named as the files name it (`linux-x64`). */
enum class Platform(private val text: String) {
    LINUX_X64("linux-x64"),
    LINUX_AARCH64("linux-aarch64"),
    MAC_X64("mac-x64"),
    MAC_AARCH64("mac-aarch64"),
    WINDOWS_X64("windows-x64");

    override fun toString(): String = text

    companion object {
        /** The platform this JVM runs on. */
        fun current(): Platform {
            // Lowercased so values such as "Windows 11" and "Mac OS X" match the prefixes below.
            val os = System.getProperty("os.name").lowercase()
            val arm = System.getProperty("os.arch") in setOf("aarch64", "arm64")
            return when {
                // Every Windows counts as x64 whatever its arch. Any system that is neither
                // Windows nor Mac counts as Linux.
                os.startsWith("windows") -> WINDOWS_X64
                os.startsWith("mac") -> if (arm) MAC_AARCH64 else MAC_X64
                else -> if (arm) LINUX_AARCH64 else LINUX_X64
            }
        }
    }
}
