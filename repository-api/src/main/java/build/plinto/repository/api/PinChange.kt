/*
 * Serializable pin change for one package, which describe() renders as added, removed or changed
 * text.
 */
package build.plinto.repository.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PinChange(
    @SerialName("package") val name: String,
    val before: List<String>?,  //null = package was added
    val after: List<String>?,   //null = package was removed
) {
    /**
     * Before is checked first, so if both lists are null the result still reads "added", with no
     * version suffix.
     */
    fun describe(): String = when {
        before == null -> "$name added" + (after?.let { " (${versions(it)})" } ?: "")
        after == null -> "$name removed (${versions(before)})"
        else -> "$name ${versions(before)} → ${versions(after)}"
    }

    /**
     * Example: ["1.0","2.0"] gives "1.0 and 2.0", and an empty list gives "no release".
     */
    private fun versions(list: List<String>): String = if (list.isEmpty()) "no release" else list.joinToString(" and ")
}
