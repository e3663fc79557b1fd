@file:JvmName("PackageClonesKt")

package build.plinto.engine

/**
 * Where [git] is reached over SSH: when it names a package under the build service's or one
 * of the SSH server's former URLs, the package on the server's URL; otherwise [git] itself.
 */
fun sshRemote(buildService: String, ssh: () -> SshServer?, git: String): String {
    // Without a "/git/" segment, or with nothing after it, the address is returned unchanged.
    val name = git.substringAfterLast("/git/", "").ifEmpty { return git }
    val server = ssh() ?: return git
    val ours = (listOf(buildService) + server.formerUrls)
        .any { git == "${it.trimEnd('/')}/git/$name" }
    return if (ours) "${server.url.trimEnd('/')}/$name" else git
}

/**
 * The extra git options for reaching [git]: when it lies on [buildService] and an
 * [accessKey] is held, any configured extra header is cleared and one carrying the key is
 * set; otherwise none.
 */
fun accessKeyOptions(
    buildService: String?,
    git: String,
    accessKey: () -> String?,
): List<String> {
    if (buildService == null) return emptyList()
    val service = buildService.trimEnd('/')
    if (git != service && !git.startsWith("$service/")) return emptyList()
    // The key is fetched only for addresses on the build service, so no key is requested
    // otherwise.
    val key = accessKey() ?: return emptyList()
    val name = "http.$service/.extraHeader"
    // The empty value first resets any extra headers configured for that URL, so the key header is
    // the only one sent.
    return listOf("-c", "$name=", "-c", "$name=X-Plinto-Key: $key")
}
