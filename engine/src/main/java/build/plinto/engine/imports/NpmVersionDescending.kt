/*
 * Sorts npm version strings in descending order by parsing both and comparing the parsed values in
 * reverse.
 */
package build.plinto.engine.imports

import build.plinto.config.NpmVersions

public class NpmVersionDescending : Comparator<String> {
    override fun compare(
        a: String,
        b: String,
    ): Int {
        // An unparsable value throws instead of ordering.
        val b = NpmVersions.parse(b)!!
        val a = NpmVersions.parse(a)!!
        // Passing b first reverses the natural order, so 2.0.0 sorts before 1.0.0.
        return compareValues(b, a)
    }
}
