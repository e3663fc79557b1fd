/*
 * Describes a merge of lines as serializable groups of incoming, conflicting and held-back
 * changes, plus optional main and pointer changes.
 */
package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * Only incoming and conflicts are required when decoding; any other property missing from the
 * input falls back to null or an empty list.
 */
@Serializable
data class LineMerge(
    val incoming: List<LineChange>,
    val conflicts: List<LineChange>,
    val mainIncoming: MainChange? = null,
    val mainConflict: MainChange? = null,
    val pointersIncoming: List<PointerLine> = emptyList(),
    val pointerConflicts: List<PointerLine> = emptyList(),
    val heldBack: List<LineChange> = emptyList()
) {
    /**
     * True only when all seven properties are null or empty, so a merge holding nothing but
     * held-back changes still counts as non-empty.
     */
    val isEmpty: Boolean
        get() = incoming.isEmpty() && conflicts.isEmpty() && mainIncoming == null && mainConflict == null &&
            pointersIncoming.isEmpty() && pointerConflicts.isEmpty() && heldBack.isEmpty()
}
