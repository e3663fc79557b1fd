package build.plinto.engine

/**
 * Renews an access key on request.
 */
interface AccessKeyRenewal {
    /** A new access key, or null when there is none. */
    fun renew(refused: Boolean): String?
}
