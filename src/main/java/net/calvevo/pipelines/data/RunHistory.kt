package net.calvevo.pipelines.data

import net.calvevo.pipelines.data.protocol.RunSummary
import net.calvevo.pipelines.data.protocol.UsageStats

/** Historical runs plus the server-provided usage stats, if any. */
data class RunHistory(val runs: List<RunSummary>, val usage: UsageStats?)
