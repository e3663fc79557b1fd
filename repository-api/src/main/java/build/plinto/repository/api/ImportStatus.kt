/*
 * Serializable import outcome, encoded by the SerialName strings below rather than by the constant
 * names.
 */
package build.plinto.repository.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ImportStatus {
    @SerialName("new") NEW,
    @SerialName("new-version") NEW_VERSION,
    @SerialName("released") RELEASED;
}
