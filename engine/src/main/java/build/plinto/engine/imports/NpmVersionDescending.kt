package build.plinto.engine.imports

import build.plinto.config.NpmVersions

public class NpmVersionDescending<T>() : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        // Arguments are cast to String and parsed; a non-string or unparsable value throws instead
        // of ordering.
        val b = NpmVersions.parse(b as String)!!
        val a = NpmVersions.parse(a as String)!!
        // b is compared against a, which reverses the order so newer versions come first.
        return compareValues(b, a)
    }
}
