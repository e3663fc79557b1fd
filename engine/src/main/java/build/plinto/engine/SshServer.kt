package build.plinto.engine

/** A server reached over SSH at [url], with the [formerUrls] it was known by before. */
data class SshServer(
    val url: String,
    val formerUrls: List<String> = emptyList(),
)
