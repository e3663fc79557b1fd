package build.plinto.config

/** Writing values into configuration files. */
object ConfEdits {
    /** [value] as a quoted string, which [Conf.parse] reads back as [value] whatever it holds. */
    fun format(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + "\""
}
