package build.plinto.repository.api

/**
 * A conflicting name: its [base] value, [ours] as prepared here and [theirs] as changed meanwhile. [why], when set,
 * replaces the value comparison in the rendered text.
 */
data class Conflict(
  val name: String,
  val base: String,
  val ours: String,
  val theirs: String,
  val why: String? = null,
) {
  /**
   * With why unset, name "x", base "1", ours "2" and theirs "3" render as "x: 1 → 2 here, → 3
   * meanwhile".
   */
  override fun toString() = why?.let { "$name: $it" } ?: "$name: $base → $ours here, → $theirs meanwhile"

  companion object {
    /** [name] of the main package in a conflict list. */
    const val MAIN = "main package"
  }
}
