package build.plinto.config

/** A configuration file that can't be read as it is: the [reason], at [position]. */
class ConfException(val reason: String, val position: Position) : RuntimeException("$position: $reason")
