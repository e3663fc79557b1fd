package build.plinto.repository.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One pointer line whose version went from [before] to [after]; a null side means the line was added or removed. */
@Serializable
public data class PointerChange(
    @SerialName("package") public val name: String,
    public val line: String,
    public val before: String?,           // null = newly added
    public val after: String?,            // null = removed
) {
    /**
     * The added case is tested first, so a change with both sides null reads as added with "null"
     * as the new version.
     */
    public fun describe(): String = when {
        before == null -> "$name $line added (→ $after)"
        after == null -> "$name $line removed (→ $before)"
        else -> "$name $line → $after (was $before)"
    }
}
