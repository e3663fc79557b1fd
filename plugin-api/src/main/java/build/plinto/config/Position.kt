package build.plinto.config

/** Where something stands in a configuration file; reads as `line:column`. */
data class Position(val line: Int, val column: Int) {
    /**
     * Position(3, 7) reads "3:7", the prefix of a ConfException's message.
     */
    override fun toString(): String = "$line:$column"
}
