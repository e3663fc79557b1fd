/*
 * Records a pin moving between values; toString prints a null target as "removed", e.g. "x 1.0 →
 * removed".
 */
package build.plinto.engine.model

data class PinChange(val name: String, val from: String, val to: String?) {
    override fun toString() = "$name $from → ${to ?: "removed"}"
}
