package build.plinto.plugin

/** A build that can't go on, with a message for the user. */
class BuildFailure(message: String) : RuntimeException(message)
