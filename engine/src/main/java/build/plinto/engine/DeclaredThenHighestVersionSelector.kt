package build.plinto.engine

import org.eclipse.aether.util.graph.transformer.ConflictResolver.ConflictContext
import org.eclipse.aether.util.graph.transformer.ConflictResolver.ConflictItem
import org.eclipse.aether.util.graph.transformer.ConflictResolver.VersionSelector

/*
 * Among the conflicting versions, only those declared for the artifact are candidates, or all of
 * them when none is declared. The highest candidate wins; equal versions go to the one nearest the root.
 */
internal class DeclaredThenHighestVersionSelector(private val declared: () -> Map<String, Set<String>>) :
	VersionSelector() {

	/**
	 * A declared version that no conflicting item carries is ignored, and with no match every item
	 * stays a candidate.
	 */
	override fun selectVersion(context: ConflictContext) {
		val items = context.items.toList()
		val id = items.first().node.artifact.let { "${it.groupId}:${it.artifactId}" }
		val pinned = declared()[id].orEmpty()
		val candidates = items.filter { it.node.version.toString() in pinned }.ifEmpty { items }

		context.winner = candidates.maxWith(
			compareBy<ConflictItem> { it.node.version }.thenByDescending(ConflictItem::getDepth)
		)
	}
}
