package build.plinto.engine

import build.plinto.config.ConfException
import java.nio.file.Path

/**
 * A Plinto package file the engine cannot read, with the configuration
 * error as its cause.
 */
class ConfigFailure(
    val file: Path,
    override val cause: ConfException,
) : RuntimeException(cause)
