package build.plinto.config

/** A value in a configuration file: one string, a list, or a section of entries. */
sealed interface ConfValue

/**
 * Plain values are trimmed; quoted ones keep every blank they hold.
 */
data class ConfString(val value: String) : ConfValue

data class ConfList(val items: List<ConfValue>) : ConfValue

/** A section, or a whole file: its entries in the order they are written, a key given twice listed twice. */
data class ConfObject(val entries: List<Entry>) : ConfValue {
    /**
     * The key's position is where errors about this entry point, including errors about its value.
     */
    data class Entry(val key: String, val keyPosition: Position, val value: ConfValue)

    /** The last entry of [key], or null. */
    fun entry(key: String): Entry? = entries.lastOrNull { it.key == key }

    /** The value of [key]; null when it is not given, and an error when it is not one value. */
    fun string(key: String): String? {
        val entry = entry(key) ?: return null
        // The last entry of the key wins: `a = 1` followed by `a = 2` reads "2". A list or a
        // section fails here.
        return (entry.value as? ConfString)?.value
            ?: throw ConfException("$key is one value, such as $key = value", entry.keyPosition)
    }

    /** The list of [key]; null when it is not given, and an error when it is not a list. */
    fun list(key: String): ConfList? {
        val entry = entry(key) ?: return null
        // A plain or quoted value where a list is wanted fails, rather than being read as a list
        // of one.
        return entry.value as? ConfList
            ?: throw ConfException("$key is a list, such as $key = [a, b]", entry.keyPosition)
    }
}
