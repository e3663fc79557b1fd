package build.plinto.engine

import build.plinto.config.Dependency

/**
 * A package dependency together with the path ([through]) by which it was reached.
 */
public data class LibraryPackage(val dependency: Dependency.Package, val through: List<String>)
