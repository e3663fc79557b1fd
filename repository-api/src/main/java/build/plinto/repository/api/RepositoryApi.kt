package build.plinto.repository.api

import kotlinx.serialization.json.Json

/**
 * Naming grammars and version ordering shared by the repository tooling.
 *
 * Version comparison is hierarchical: an ancestor line sorts above its strict descendants, and
 * numeric segments compare by numeric value, so zero-padded segments are equivalent.
 */
object RepositoryApi {
  val SEGMENT = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

  public fun isValidSegment(value: String): Boolean =
    SEGMENT.matches(value) && !value.contains("..")

  private val VERSION = Regex("[A-Za-z0-9][A-Za-z0-9._+-]*")

  public fun isValidVersion(value: String): Boolean = VERSION.matches(value) && !value.contains("..")

  /** Artifact file names share the release-version grammar. */
  public fun isValidFileName(value: String): Boolean = isValidVersion(value)

  /** Group names are valid segments joined by slashes. */
  public fun isValidGroupName(value: String): Boolean =
    value.split('/').all { isValidSegment(it) }

  /**
   * Separators must sit between alphanumeric runs, so a leading, trailing or doubled separator
   * such as "a..b" or "a-" never matches.
   */
  private val POINTER_LINE = Regex("[A-Za-z0-9]+([._+-][A-Za-z0-9]+)*")

  /**
   * Pointer lines are alphanumeric parts joined by `.`, `_`, `+` or `-` that [ReleaseVersions] does
   * not recognise as a release line.
   */
  public fun isValidPointerLine(line: String): Boolean =
    POINTER_LINE.matches(line) && ReleaseVersions.line(line) == null

  /**
   * Dependency keys are a provider prefix (`Maven-`, `Go-`, `Rust-`) followed by a coordinate valid
   * for that provider, or otherwise a plain segment.
   */
  public fun isValidDependencyKey(key: String): Boolean = when {
    key.startsWith("Maven-") -> {
      val parts = key.removePrefix("Maven-").split(':')
      // Exactly one colon with non-blank sides is required, so "g:a" passes while "g:a:v" and "g:"
      // fail.
      parts.size == 2 && parts.all { it.isNotBlank() }
    }
    key.startsWith("Go-") -> {
      val coordinate = key.removePrefix("Go-")
      GO_MODULE_PATH.matches(coordinate) && !coordinate.contains("..")
    }
    key.startsWith("Rust-") -> RUST_CRATE.matches(key.removePrefix("Rust-"))
    else -> isValidSegment(key)
  }

  private val GO_MODULE_PATH = Regex("[A-Za-z0-9][A-Za-z0-9._~-]*(/[A-Za-z0-9._~-]+)*")
  /**
   * A crate name starts with a letter and is 1 to 64 characters long.
   */
  private val RUST_CRATE = Regex("[A-Za-z][A-Za-z0-9_-]{0,63}")

  /** The default group name. */
  public const val MAIN_GROUP: String = "main"

  /** Versions sort hierarchically; see the class comment. */
  public val VERSION_ORDER: Comparator<String> = Comparator { a, b ->
    val left = ReleaseVersions.parse(a)
    val right = ReleaseVersions.parse(b)
    when {
      // both parse: ancestor above descendant, then segment order, then the numeric second part
      left != null && right != null ->
        enclosing(left.first, right.first)
          ?: segments(left.first, right.first).takeIf { it != 0 }
          ?: left.second.compareTo(right.second)
      // a parsed release sorts above its own line and that line's descendants
      left != null -> againstOther(left.first, b)
      // The result is negated because the parsed release is now the right operand, so the sign
      // must be flipped back.
      right != null -> -againstOther(right.first, a)
      else -> segments(a, b)
    }
  }

  // the release sorts above its line and anything under it; otherwise plain segment order
  private fun againstOther(line: String, other: String): Int =
    if (other != line && !other.startsWith("$line.")) segments(line, other) else 1

  // an ancestor sorts above its strict descendants; unrelated lines give null
  private fun enclosing(a: String, b: String): Int? = when {
    // The trailing dot keeps "1" from counting as an ancestor of "10"; only "1.x" descends from
    // "1".
    b.startsWith("$a.") -> 1
    a.startsWith("$b.") -> -1
    else -> null
  }

  // plain segment comparison with numeric semantics; shorter-but-equal prefixes sort first
  private fun segments(a: String, b: String): Int {
    val left = a.split('.')
    val right = b.split('.')
    for (index in 0 until minOf(left.size, right.size)) {
      val l = left[index].toBigIntegerOrNull()
      val r = right[index].toBigIntegerOrNull()
      // Numeric segments compare by value, so "01" equals "1" and "9" sorts below "10". A mixed
      // pair such as "9" and "a" falls back to plain string order.
      val result = if (l != null && r != null) l.compareTo(r) else left[index].compareTo(right[index])
      if (result != 0) return result
    }
    // With an equal common prefix, the shorter one sorts first, so "1.2" sorts below "1.2.3".
    return left.size.compareTo(right.size)
  }

  val json: Json = Json {
    // Unknown keys are skipped on read, and with encodeDefaults every field is written, even when
    // it holds its default value.
    ignoreUnknownKeys = true
    prettyPrint = true
    encodeDefaults = true
  }
}
