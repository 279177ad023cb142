package net.calvevo.pipelines.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Lower bound for the width of a covered pane's peek strip.
 */
val PEEK_WIDTH_DP = 56.dp

/**
 * Default total width shared by the strips of covered panes on wide hosts.
 */
val PEEK_BUDGET_DP = 224.dp

/**
 * Width kept free for the active pane when the peek budget is sized.
 */
val MIN_ACTIVE_PANE_WIDTH_DP = 320.dp

/**
 * Minimum width for a visible covered pane. When not all covered panes fit,
 * the earliest ones are folded into a single "more" entry.
 */
val MIN_COVERED_PANE_WIDTH_DP = 112.dp

/**
 * Keeps at least MIN_ACTIVE_PANE_WIDTH_DP for the active pane. A 600dp host leaves 280dp, so the
 * budget stays 224dp. A 480dp host gives 160dp. Anything at or under 320dp gives 0, and then no
 * strips are drawn.
 */
internal fun peekBudgetDp(
    hostWidth: Dp,
    requested: Dp = PEEK_BUDGET_DP,
): Dp =
    requested.coerceAtMost(
        (hostWidth - MIN_ACTIVE_PANE_WIDTH_DP).coerceAtLeast(0.dp),
    )

/**
 * Clamped so a pane offset past the host edge gets zero width, never a negative one.
 */
internal fun paneWidthDp(
    hostWidth: Dp,
    offset: Dp,
): Dp = maxOf(0.dp, hostWidth - offset)

/**
 * Splits [budget] into strips for [covered] panes. The first strip is at least
 * [startInset] + [minPeek] wide; the rest share what remains evenly. If the
 * panes don't all fit at [minCovered], the earliest ones are folded into one
 * leading summary strip.
 */
internal fun peekStripsDp(
    covered: Int,
    budget: Dp,
    startInset: Dp,
    minPeek: Dp,
    minCovered: Dp = MIN_COVERED_PANE_WIDTH_DP,
): List<PeekStrip> {
    // An empty result means every covered pane lies flat under the active one at offset 0.
    if (covered <= 0 || budget <= 0.dp) return emptyList()
    // Whole strips of minCovered that fit in the budget, e.g. 224dp / 112dp = 2. A minCovered of 0
    // or less turns folding off.
    val visibleCapacity = if (minCovered > 0.dp) {
        (budget / minCovered).toInt()
    } else {
        covered
    }
    val folded = covered > visibleCapacity
    val explicit = if (folded) {
        (visibleCapacity - 1).coerceAtLeast(0)
    } else {
        covered
    }
    val hiddenCount = covered - explicit
    // Always at least 1 here, so drawn - 1 is never negative.
    val drawn = explicit + if (folded) 1 else 0
    // Example: a 24dp inset and 56dp peek give 80dp, which is below 224 / 2 = 112, so the first
    // strip is 112dp. It is capped at the budget, so remaining never goes below zero.
    val firstWidth = minOf(budget, maxOf(budget / drawn, startInset + minPeek))
    val remaining = budget - firstWidth
    val remainingSteps = drawn - 1
    val boundaries = ArrayList<Dp>(drawn + 1).apply {
        add(0.dp)
        add(firstWidth)
        for (index in 1 until drawn) {
            // Evenly spaced. The loop only runs when drawn >= 2, so remainingSteps is never zero
            // here. The last boundary lands on the budget.
            add(firstWidth + remaining * index / remainingSteps)
        }
    }
    val visible = ArrayList<PeekStrip>(drawn)
    // The folded strip takes the level just below the first explicit one. Explicit strips are
    // always the deepest covered levels.
    val firstVisible = if (folded) {
        visible += PeekStrip(
            level = hiddenCount - 1,
            start = boundaries[0],
            width = boundaries[1] - boundaries[0],
            folded = hiddenCount,
        )
        1
    } else {
        0
    }
    for (index in 0 until explicit) {
        val boundary = firstVisible + index
        visible += PeekStrip(
            level = hiddenCount + index,
            start = boundaries[boundary],
            width = boundaries[boundary + 1] - boundaries[boundary],
        )
    }
    return visible
}

/**
 * Hierarchical adaptive panes.
 *
 * A single [pane] composable renders every level. Each pane slides to its
 * offset with a spring animation. On wide hosts, covered panes stay visible as
 * tappable strips at the start edge; tapping one pops back to its level.
 */
@Composable
fun SlidingPaneStack(
    /** Level of the active pane; every lower level is covered. */
    depth: Int,
    /** Whether the host is wide enough to show covered panes as strips. */
    wide: Boolean,
    /** Called with the level to pop back to when a strip is tapped. */
    onPopTo: (popTarget: Int) -> Unit,
    modifier: Modifier = Modifier,
    backContentDescription: (Int) -> String = { "Back" },
    pane: @Composable (targetLevel: Int, peeked: Boolean, modifier: Modifier) -> Unit,
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
    ) {
        val hostWidth = maxWidth
        val safeInsets =
            WindowInsets.systemBars.union(WindowInsets.systemGestures).asPaddingValues()
        val safeStart = safeInsets.calculateStartPadding(LocalLayoutDirection.current)
        val safeTop = safeInsets.calculateTopPadding()
        val safeBottom = safeInsets.calculateBottomPadding()
        val paneHeight = maxOf(0.dp, maxHeight - safeTop - safeBottom)
        val minPeekWidth = maxOf(PEEK_WIDTH_DP, LocalMinimumInteractiveComponentSize.current)
        // Narrow hosts get no budget, which gives no strips.
        val budget = if (wide) peekBudgetDp(hostWidth) else 0.dp
        val strips = peekStripsDp(depth, budget, safeStart, minPeekWidth)
        // The list is shallowest-first, so a folded summary strip comes first.
        val stripsByPaneLevel = strips.associateBy { it.level }
        // A summary that holds a single level is just that level's own strip. It stays in
        // stripsByPaneLevel and is drawn as a normal pane.
        val foldedThrough = strips.firstOrNull()?.takeIf { it.folded > 1 }?.folded ?: 0
        // Where the active pane starts. It matches the budget whenever there are strips.
        val lanes = strips.fold(0.dp) { sum, strip -> sum + strip.width }

        if (foldedThrough > 0) {
            val strip = strips.first()
            val stripWidth = maxOf(0.dp, strip.width - safeStart)
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(x = safeStart, y = safeTop)
                    .width(stripWidth)
                    .height(paneHeight)
                    .clickable(
                        onClickLabel = backContentDescription(foldedThrough - 1),
                        role = Role.Button,
                    ) { onPopTo(foldedThrough - 1) }
                    .semantics {
                        contentDescription = backContentDescription(foldedThrough - 1)
                        role = Role.Button
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                PaneIdentity("$foldedThrough more", null, Modifier.fillMaxSize())
            }
        }
        // Only levels 0, 1 and 2 are composed.
        repeat(3) { paneLevel ->
            // Levels folded into the summary strip are not composed.
            if (paneLevel < depth && paneLevel < foldedThrough) return@repeat
            val strip = if (paneLevel < depth) {
                stripsByPaneLevel[paneLevel]
            } else {
                null
            }
            val structuralOffset = when {
                // Deeper levels wait off-screen at the end edge so they slide in when depth grows.
                paneLevel > depth -> hostWidth
                paneLevel == depth -> lanes
                strip != null -> strip.start
                else -> 0.dp
            }
            val expandedWidth = paneWidthDp(
                hostWidth = hostWidth,
                offset = if (paneLevel <= depth) structuralOffset else budget,
            )
            val offset by animateDpAsState(
                targetValue = structuralOffset,
                animationSpec = spring(),
                label = "pane-slide-$paneLevel",
            )
            Box(
                modifier = Modifier
                    .offset(x = offset)
                    .width(expandedWidth)
                    .fillMaxHeight()
                    .then(
                        if (paneLevel < depth) {
                            // The covered pane takes no input itself. Taps on its strip go to the
                            // sibling tap target drawn after it.
                            Modifier.blockPointerInput()
                        } else {
                            Modifier
                        },
                    ),
            ) {
                if (strip != null) {
                    // Only level 0 can begin at the screen edge, so only it is pushed past the
                    // start inset. Other strips already start inside the first one.
                    val stripOrigin = if (paneLevel == 0) safeStart else 0.dp
                    val stripWidth = maxOf(0.dp, strip.width - stripOrigin)
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .offset(x = stripOrigin, y = safeTop)
                            .width(stripWidth)
                            .height(paneHeight),
                    ) {
                        pane(paneLevel, true, Modifier.fillMaxSize())
                    }
                } else {
                    pane(paneLevel, false, Modifier.fillMaxSize())
                }
            }
            // Tap target over the visible strip of a covered pane.
            if (strip != null) {
                val label = backContentDescription(paneLevel)
                val stripOrigin = if (paneLevel == 0) safeStart else 0.dp
                // Composed after the pane, so it sits above it and receives the taps the pane
                // blocks.
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .offset(x = strip.start + stripOrigin, y = safeTop)
                        .width(maxOf(0.dp, strip.width - stripOrigin))
                        .height(paneHeight)
                        .clickable(
                            onClickLabel = label,
                            role = Role.Button,
                        ) { onPopTo(paneLevel) }
                        .semantics {
                            contentDescription = label
                            role = Role.Button
                        },
                )
            }
        }
    }
}

/** Hides the content from accessibility and consumes all pointer input before it reaches the content. */
private fun Modifier.blockPointerInput(): Modifier =
    clearAndSetSemantics { }.pointerInput(Unit) {
        // The Initial pass consumes events before any child sees them. The loop suspends on each
        // event and ends when the modifier leaves composition.
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent(PointerEventPass.Initial)
                    .changes
                    .forEach { it.consume() }
            }
        }
    }
