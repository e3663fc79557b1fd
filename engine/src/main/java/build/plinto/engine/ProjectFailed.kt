package build.plinto.engine

/**
 * The project [name] failed.
 */
public class ProjectFailed(public val name: String) : RuntimeException(name)
