package build.plinto.repository.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pointer line seen from three sides.
 *
 * [base] is where it pointed before, [ours] where it points here, [theirs]
 * where it points there.
 */
@Serializable
public data class PointerLine(
    @SerialName("package") public val name: String,
    public val line: String,
    public val base: String?,
    public val ours: String?,
    public val theirs: String?,
) {
    /**
     * Each side goes through pointed(), so a null side is rendered by that function rather than
     * printed as null; the order is always here, there, before.
     */
    public fun describe(): String =
        "$name $line: ${pointed(ours)} here, ${pointed(theirs)} there " +
            "(${pointed(base)} before)"
}
