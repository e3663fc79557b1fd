package build.plinto.engine

import build.plinto.repository.api.AccessKey
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandler
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Clock
import java.time.Duration

/**
 * Sends the access key that `plinto login` stores with every request made through it,
 * renews a held key that expires within [RENEW_BEFORE] before it is used, and explains
 * a refusal in words a user can act on.
 *
 * @param accessKey the key to start with, if any
 * @param keyFile where `plinto login` writes the key, as named in [loginHint]
 * @param renewal what gets a fresh key when the held one is expiring or was refused;
 * null where none may be made, in which case the held key is simply used
 * @param clock what expiry is checked against
 */
class LoginProxy(
  accessKey: String? = null,
  private val keyFile: Path = EngineSettings.defaultHome().resolve(KEY_FILE),
  private val renewal: AccessKeyRenewal? = null,
  private val clock: Clock = Clock.systemUTC(),
) {
  @Volatile private var key: String? = accessKey

  /**
   * Only one renewal is ever attempted, however many requests find the key expiring or
   * refused.
   */
  private var tried = false

  /** The key to send, renewed first where it expires within [RENEW_BEFORE]; null where none is held. */
  fun getAccessKey(): String? {
    // Read once, so the expiry check and the key passed to renew are the same value even if
    // another thread changes it.
    val current = key
    val expires = current?.let(AccessKey::parse)?.expires
    // Renewal runs while expiry is still 12 hours off or nearer, e.g. a key expiring at 20:00 is
    // renewed by any request from 08:00 on; a key with no parseable expiry is sent as it is.
    if (renewal != null && expires != null && expires.isBefore(clock.instant().plus(RENEW_BEFORE))) renew(false, current)
    return key
  }

  /** A request to `uri` that carries the access key in [HEADER], where there is one. */
  fun request(uri: URI): HttpRequest.Builder =
    HttpRequest.newBuilder(uri).apply { getAccessKey()?.let { header(HEADER, it) } }

  /**
   * Send the request [build] makes from [request]; where it is refused for the key that
   * was sent and a fresh key can be had, the body is closed and the request is sent once
   * more. [build] runs again on the retry.
   */
  fun <T : Any> send(
    http: HttpClient, uri: URI, handler: BodyHandler<T>,
    build: (HttpRequest.Builder) -> HttpRequest,
  ): HttpResponse<T> {
    // Recorded so a refusal is judged, and renewal compared, against the key actually sent.
    val sent = getAccessKey()
    val response = http.send(build(request(uri)), handler)
    // Retries only when the response is a refusal of the key sent and a renewal succeeded;
    // otherwise the first response is returned unchanged.
    if (!refused(response, sent) || !renew(true, sent)) return response
    (response.body() as? AutoCloseable)?.close()
    // At most one retry: a second refusal is returned as it is, since renewal is tried only once.
    return http.send(build(request(uri)), handler)
  }

  /**
   * Replace [sent] with a fresh key: true where the key has already changed since [sent]
   * or a fresh one was got, false where none could be.
   */
  @Synchronized
  private fun renew(refused: Boolean, sent: String?): Boolean {
    // The key already changed since this caller read it: another thread renewed it, so the caller
    // retries with the new key and no second renewal is spent.
    if (key != sent) return true
    if (renewal != null && !tried) {
      tried = true
      // A failed renewal still counts as the one try; a null leaves the held key unchanged.
      key = renewal.renew(refused) ?: return false
      return true
    }
    return false
  }

  /**
   * A hint on logging in for a [response] from [url] that was refused, naming the status,
   * where it redirected to and why the key was not accepted; null where it was not refused.
   */
  fun loginHint(url: String, response: HttpResponse<*>): String? {
    // The key is taken from the request as sent, so the hint reflects that request rather than the
    // current key.
    val sent = response.request().headers().firstValue(HEADER).orElse(null)
    if (!refused(response, sent)) return null
    val status = response.statusCode()
    // the key file is shown under `~` where it lies in the user's home
    val home = Paths.get(System.getProperty("user.home"))
    // E.g. a home of /home/u and a key file of /home/u/.plinto/access-key shows as
    // ~/.plinto/access-key.
    val file = if (keyFile.startsWith(home)) "~/" + home.relativize(keyFile) else keyFile.toString()
    // where a refusal redirects to, without its query or fragment
    val to = response.headers().firstValue("Location").orElse(null)
      ?.let { location ->
        runCatching { response.uri().resolve(location).let { URI(it.scheme, it.authority, it.path, null, null) } }.getOrNull()
      }
    val whither = to?.let { " to $it" } ?: ""
    val told = "HTTP $status$whither"
    // With no key sent, a refusal means none was configured, so the reason header is not
    // consulted.
    if (sent == null) return "${url.trimEnd('/')} asks for a login: run plinto login, which puts an access key in " +
      "$file ($told)"
    val why = when (response.headers().firstValue(AccessKey.REFUSED_HEADER).orElse(null)) {
      "expired" -> "it has expired"
      "ssh_key_gone" -> "the SSH key it was made with is no longer its user's"
      else -> "it is not one of this plinto's"
    }
    return "${url.trimEnd('/')} did not accept the access key from $VARIABLE or " +
      "$file, as $why: run plinto login ($told)"
  }

  /** A redirect, or a 401 where no key was sent or the server says it refused the one sent. */
  private fun refused(response: HttpResponse<*>, sent: String?): Boolean =
    response.statusCode().let { it in 300..<400 || it == 401 && (sent == null || response.headers().firstValue(AccessKey.REFUSED_HEADER).isPresent) }

  companion object {
    /** The header an access key is sent in. */
    const val HEADER = AccessKey.HEADER

    /** The environment variable named in [loginHint] as a source of the access key. */
    const val VARIABLE = "PLINTO_ACCESS_KEY"

    /** A key that expires within this is renewed before it is sent. */
    val RENEW_BEFORE: Duration = Duration.ofHours(12)

    /** The name of the key file in the engine's home. */
    const val KEY_FILE = "access-key"
  }
}
