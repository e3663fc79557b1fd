package build.plinto.engine

/** A fetched value, and whether it was served from the cache. */
public data class Fetched<T>(val value: T, val cached: Boolean)
