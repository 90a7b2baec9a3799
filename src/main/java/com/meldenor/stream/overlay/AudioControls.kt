package com.meldenor.stream.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.R
import com.meldenor.stream.core.streaming.MicLevel
import com.meldenor.stream.core.streaming.dbfsToBar
import com.meldenor.stream.core.streaming.linearToBar
import com.meldenor.stream.ui.AccentIcon
import com.meldenor.stream.ui.AccentText
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

/**
 * The readout compares against this constant to pick its dimmed color, so the label and the color
 * check stay in sync.
 */
private const val IDLE_DBFS_LABEL = "—"

/** Numeric reading for the meter: the bar fill height mapped back to a
 *  dBFS scale (`0 dBFS` at the top edge, `-40 dBFS` at the bottom),
 *  rounded to the nearest integer. An empty bar or a reading at or below
 *  `-40` shows a dash instead. */
internal fun barToDbfsLabel(bar: Float): String {
    if (bar <= 0f) return IDLE_DBFS_LABEL
    val dbfs = ((1f - bar.coerceIn(0f, 1f)) * -40f).roundToInt()
    // roundToInt rounds -39.5 up to -39, so bars below 0.0125 round to -40 and show the dash. For
    // example, bar 0.75 gives (0.25 * -40) = -10.
    if (dbfs <= -40) return IDLE_DBFS_LABEL
    return dbfs.toString()
}

/** Outcome of one envelope step. */
internal data class MeterEnvelopeStep(
    val value: Float,
    val holdUntilNanos: Long,
)

/** Bar-fill envelope (the green/yellow/red stack height), advanced once per
 *  frame. Pure so it is testable without a composition.
 *
 *  Rises toward [target] at [METER_ATTACK_PER_SEC] (full scale in ~0.55 s),
 *  holds for [METER_HOLD_NANOS] after each rising frame, then falls toward
 *  [target] at [METER_RELEASE_PER_SEC]. */
internal fun stepBarLevel(
    shown: Float,
    target: Float,
    dtSec: Float,
    now: Long,
    holdUntilNanos: Long,
): MeterEnvelopeStep = if (target > shown) {
    /**
     * Every rising frame pushes the hold deadline forward, so the hold counts from the last rising
     * frame. At 60 fps the bar rises 1.8 / 60 = 0.03 per frame and never passes the target.
     */
    MeterEnvelopeStep(
        (shown + dtSec * METER_ATTACK_PER_SEC).coerceAtMost(target),
        now + METER_HOLD_NANOS,
    )
} else if (now < holdUntilNanos) {
    // During the hold the top stays frozen even when the target has dropped.
    MeterEnvelopeStep(shown, holdUntilNanos)
} else {
    // The fall is floored at the target. A bar that equals its target after the hold stays there.
    MeterEnvelopeStep(
        (shown - dtSec * METER_RELEASE_PER_SEC).coerceAtLeast(target),
        holdUntilNanos,
    )
}

/** Peak-hold marker: jumps to a [source] at or above it and holds for
 *  [holdNanos], then falls slowly, never below [source]. */
internal fun stepPeakHold(
    mark: Float,
    source: Float,
    dtSec: Float,
    now: Long,
    holdUntilNanos: Long,
    holdNanos: Long,
): MeterEnvelopeStep = if (source >= mark) {
    // Equality also refreshes the hold, so the marker holds for as long as the bar sits at its
    // level. It only starts the 2.5 s countdown once the bar drops below it.
    MeterEnvelopeStep(source, now + holdNanos)
} else if (now < holdUntilNanos) {
    MeterEnvelopeStep(mark, holdUntilNanos)
} else {
    // At 0.5 per second a marker at full scale needs 2 s to fall to zero, and it stops at the bar.
    MeterEnvelopeStep(
        (mark - dtSec * METER_MARKER_RELEASE_PER_SEC).coerceAtLeast(source),
        holdUntilNanos,
    )
}

/** Both meter stages on the frame clock, seeded from the observed level
 *  when the composition enters so a fresh mount starts at the current fill. */
@Composable
private fun rememberMeterEnvelope(target: Float): MeterEnvelope {
    // The single LaunchedEffect(Unit) reads the newest target through this state instead of
    // restarting, which would lose the hold deadlines and the frame timestamp.
    val latest by rememberUpdatedState(target)
    // These are seeded once with no key, so later targets reach the bar only through the envelope.
    val bar = remember { mutableFloatStateOf(target) }
    val mark = remember { mutableFloatStateOf(target) }
    LaunchedEffect(Unit) {
        var lastFrame = 0L
        var barHold = 0L
        var markHold = 0L
        while (true) {
            // Everything at rest: stop ticking frames until the level rises.
            if (bar.floatValue == 0f && mark.floatValue == 0f && latest == 0f) {
                // Resetting lastFrame makes the first frame after waking step with dt 0 instead of
                // the whole idle gap, which would jump the bar straight to its target in one
                // frame.
                lastFrame = 0L
                snapshotFlow { latest }.first { it > 0f }
            }
            withFrameNanos { nanos ->
                val dtSec = if (lastFrame == 0L) 0f else (nanos - lastFrame) / 1e9f
                lastFrame = nanos
                val barStep = stepBarLevel(bar.floatValue, latest, dtSec, nanos, barHold)
                bar.floatValue = barStep.value
                barHold = barStep.holdUntilNanos
                val markStep =
                    stepPeakHold(mark.floatValue, bar.floatValue, dtSec, nanos, markHold, METER_READOUT_HOLD_NANOS)
                mark.floatValue = markStep.value
                markHold = markStep.holdUntilNanos
            }
        }
    }
    return MeterEnvelope(bar, mark)
}

/**
 * Bottom-aligned overlay row: mic level meter, mute pill and (when chat is
 * configured) chat pill, followed by the [UI] pill that toggles the rest.
 * Muted, disabled and hidden states gray out the affected pills.
 */
@Composable
fun AudioControls(
    muted: Boolean,
    levelFlow: StateFlow<MicLevel>,
    onToggleMute: () -> Unit,
    chatConfigured: Boolean,
    chatVisible: Boolean,
    onToggleChat: () -> Unit,
    modifier: Modifier = Modifier,
    meterHeight: Dp = 140.dp,
    /** False grays out the mute pill and ignores its clicks. */
    muteEnabled: Boolean = true,
    /** False hides the mic meter + mute + chat pills while keeping the
     *  [UI] toggle (the only pill that brings them back) reachable. */
    uiVisible: Boolean = true,
    onToggleUi: () -> Unit = {},
    /** Fired on a long press of the [UI] pill. */
    onLongPressUi: () -> Unit = {},
    /** Fired on a long press of the chat pill. */
    onLongPressChat: () -> Unit = {},
    /** Border of the enabled mute, chat and [UI] pills. */
    accentBrush: Brush = SolidColor(Color.White),
    /** Tint of the enabled pills' icons and the [UI] label. */
    accentColor: Color = Color.White,
    /** Optional brush for the enabled pills' icons and the [UI] label. */
    uiAccentTextBrush: Brush? = null,
) {
    // Collection pauses while the lifecycle is below STARTED, so the meter receives no new levels
    // when the screen is not visible.
    val level by levelFlow.collectAsStateWithLifecycle()

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // When hidden, the meter leaves the composition and drops its envelope state. On return it
        // restarts from the current level.
        if (uiVisible) {
            VerticalLevelMeter(
                level = level,
                muted = muted,
                modifier = Modifier
                    .width(20.dp)
                    .height(meterHeight),
            )

            OperatorIconPill(
                vector = ImageVector.vectorResource(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic),
                contentDescription = if (muted) "Unmute microphone" else "Mute microphone",
                onClick = { if (muteEnabled) onToggleMute() },
                borderBrush = when {
                    // The disabled check comes first, so a disabled muted pill shows gray, not
                    // red.
                    !muteEnabled -> SolidColor(Color.Gray)
                    muted -> SolidColor(METER_RED)
                    else -> accentBrush
                },
                tint = when {
                    !muteEnabled -> Color.Gray
                    muted -> METER_RED
                    else -> accentColor
                },
                iconBrush = if (muteEnabled && !muted) uiAccentTextBrush else null,
            )
            if (chatConfigured) {
                OperatorIconPill(
                    vector = ImageVector.vectorResource(R.drawable.ic_chat),
                    contentDescription = if (chatVisible) "Hide chat" else "Show chat",
                    onClick = onToggleChat,
                    borderBrush = if (chatVisible) accentBrush else SolidColor(Color.Gray),
                    tint = if (chatVisible) accentColor else Color.Gray,
                    iconBrush = if (chatVisible) uiAccentTextBrush else null,
                    onLongClick = onLongPressChat,
                )
            }
        }

        // The [UI] pill grays out while the other controls are hidden.
        val uiBorder: Brush = if (uiVisible) accentBrush else SolidColor(Color.Gray)
        val uiText: Color = if (uiVisible) accentColor else Color.Gray
        val uiInteractionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .border(2.dp, uiBorder, RoundedCornerShape(12.dp))
                .combinedClickable(
                    interactionSource = uiInteractionSource,
                    indication = ripple(),
                    role = Role.Button,
                    onLongClick = onLongPressUi,
                    onClick = onToggleUi,
                )
                .defaultMinSize(minWidth = 58.dp, minHeight = 40.dp)
                .padding(horizontal = 24.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            AccentText(
                text = "UI",
                tint = uiText,
                brush = if (uiVisible) uiAccentTextBrush else null,
            )
        }
    }
}

/**
 * A clickable, bordered operator pill showing [vector]; [tint] and the
 * optional [iconBrush] are passed on to [AccentIcon].
 */
@Composable
private fun OperatorIconPill(
    vector: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    borderBrush: Brush = SolidColor(Color.White),
    tint: Color = Color.White,
    iconBrush: Brush? = null,
    onLongClick: (() -> Unit)? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .border(2.dp, borderBrush, RoundedCornerShape(12.dp))
            .combinedClickable(
                interactionSource = interactionSource,
                indication = ripple(),
                role = Role.Button,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .defaultMinSize(minWidth = 58.dp, minHeight = 40.dp)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        AccentIcon(
            imageVector = vector,
            contentDescription = contentDescription,
            tint = tint,
            brush = iconBrush,
        )
    }
}

/**
 * A three-band vertical level meter: a green/yellow/red fill driven by
 * [level]'s peak, a 2 dp held-peak marker and a dBFS readout. [muted]
 * grays the fill and marker and hides the readout.
 */
@Composable
private fun VerticalLevelMeter(
    level: MicLevel,
    muted: Boolean,
    modifier: Modifier = Modifier,
) {
    // The envelope works in bar units, so the linear peak is converted before it becomes the
    // target.
    val (bar, peak) = rememberMeterEnvelope(linearToBar(level.peak))

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.Black.copy(alpha = 0.4f))
            .drawBehind {
                // Reading the state inside drawBehind means per-frame envelope changes redraw the
                // meter without recomposing it.
                val animated = bar.floatValue.coerceIn(0f, 1f)
                if (animated > 0f) {
                    // Bottom-up fill up to `animated`, one rectangle per band.
                    val barAlpha = if (muted) 0.5f else 1f
                    fun segment(from: Float, to: Float, color: Color) {
                        val clamped = animated.coerceAtMost(to)
                        if (clamped > from) {
                            val heightPx = size.height * (clamped - from)
                            // For example, with animated 0.5 and a band from 0.3 to 0.6, the fill
                            // is 0.2 * height tall and starts at 0.5 * height from the top.
                            val topPx = size.height * (1f - clamped)
                            drawRect(
                                color = (if (muted) Color.Gray else color).copy(alpha = barAlpha),
                                topLeft = Offset(0f, topPx),
                                size = Size(size.width, heightPx),
                            )
                        }
                    }
                    segment(0f, METER_YELLOW_AT, METER_GREEN)
                    segment(METER_YELLOW_AT, METER_RED_AT, METER_YELLOW)
                    segment(METER_RED_AT, 1f, METER_RED)
                }
                // Held-peak marker, kept inside the meter's bounds.
                val peakAnimated = peak.floatValue.coerceIn(0f, 1f)
                if (peakAnimated > 0f) {
                    val markColor = if (muted) {
                        Color.Gray
                    } else {
                        when {
                            // The marker takes the color of the band it sits in, independent of
                            // the fill.
                            peakAnimated >= METER_RED_AT -> METER_RED
                            peakAnimated >= METER_YELLOW_AT -> METER_YELLOW
                            else -> METER_GREEN
                        }
                    }.copy(alpha = if (muted) 0.5f else 0.9f)
                    val markHeightPx = 2.dp.toPx()
                    // The clamp lifts a marker near the bottom up by its own 2 dp height so it is
                    // not clipped off the meter.
                    val topPx = (size.height * (1f - peakAnimated))
                        .coerceIn(0f, size.height - markHeightPx)
                    drawRect(
                        color = markColor,
                        topLeft = Offset(0f, topPx),
                        size = Size(size.width, markHeightPx),
                    )
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // dBFS readout of the held peak (see [barToDbfsLabel]); a dimmed
        // white dash while idle, black otherwise.
        val peakLabel by remember {
            // derivedStateOf recomposes the Text only when the label string changes, not on every
            // envelope frame.
            derivedStateOf { barToDbfsLabel(peak.floatValue) }
        }
        // Muting hides only the readout, while the fill and marker stay visible in gray.
        if (!muted) {
            Text(
                text = peakLabel,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 1.dp),
                color = if (peakLabel == IDLE_DBFS_LABEL) {
                    Color.White.copy(alpha = 0.7f)
                } else {
                    Color.Black
                },
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** Meter band colors. */
private val METER_GREEN = Color(0xFF4CAF50)
private val METER_YELLOW = Color(0xFFFFC107)
private val METER_RED = Color(0xFFF44336)

/** Attack / release speed of the bar-fill envelope, in full-scale units per
 *  second (frame-rate independent, driven off [withFrameNanos]). */
private const val METER_ATTACK_PER_SEC = 1.8f

/**
 * A full-scale fall takes about 0.77 s, which is slower than the roughly 0.56 s rise.
 */
private const val METER_RELEASE_PER_SEC = 1.3f

/** Band thresholds in dBFS: yellow from -12 dBFS, red from -4 dBFS. */
private const val METER_YELLOW_DBFS = -12f
private const val METER_RED_DBFS = -4f

/** [dbfsToBar] at the threshold boundaries above — precomputed once since
 *  they're constants, not recomputed on every draw. */
private val METER_YELLOW_AT = dbfsToBar(METER_YELLOW_DBFS)
/**
 * The segments draw correctly only while METER_YELLOW_AT is below METER_RED_AT.
 */
private val METER_RED_AT = dbfsToBar(METER_RED_DBFS)

/** How long a raised bar top stays frozen (see [stepBarLevel]). */
private const val METER_HOLD_NANOS = 120_000_000L

/** Marker fall speed after its hold (see [stepPeakHold]). */
private const val METER_MARKER_RELEASE_PER_SEC = 0.5f

/** How long the peak marker holds a new maximum before it may fall. */
private const val METER_READOUT_HOLD_NANOS = 2_500_000_000L
