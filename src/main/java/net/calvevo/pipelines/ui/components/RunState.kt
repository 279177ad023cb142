/*
 * Fixed set of run statuses, each paired with a lowercase label string.
 */
package net.calvevo.pipelines.ui.components

enum class RunState(val label: String) {
  Running("running"),
  Queued("queued"),
  Succeeded("succeeded"),
  Failed("failed"),
  Canceled("canceled"),
  Interrupted("interrupted"),
  Active("active"),
  Unknown("unknown"),
}
