package build.plinto.repository.api

/** The result of [threeWay]. */
class ThreeWay(
    /** The merged group. */
    val content: GroupContent,
    /** The items the merge could not settle on its own; empty when the merge is clean. */
    val conflicts: List<Conflict>
)
