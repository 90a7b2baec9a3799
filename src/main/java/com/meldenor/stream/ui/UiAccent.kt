/*
 * Turns a UiAccentStyle into brushes and paints icons and text with them. rememberUiAccentBrush
 * returns a flat colorA brush outside gradient mode; otherwise it returns a horizontal gradient
 * that repeats every 240 px and, when animated, slides along. uiAccentTextBrush forwards that
 * brush only in gradient mode, and AccentIcon and AccentText paint with a non-null brush or fall
 * back to their tint.
 */
package com.meldenor.stream.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.meldenor.stream.settings.UiAccentMode
import com.meldenor.stream.settings.UiAccentStyle

/**
 * Length of one gradient repeat and the distance the phase travels per cycle, so restarting at 0
 * draws the same image as reaching 240.
 */
private const val UI_ACCENT_GRADIENT_PERIOD_PX = 240f

@Composable
fun rememberUiAccentBrush(style: UiAccentStyle): Brush {
    val colors = style.gradientColors()

    if (style.mode != UiAccentMode.GRADIENT || colors.size < 2) {
        return SolidColor(Color(style.colorA))
    }

    // The phase shifts the gradient's start; without animation the bands stay fixed at 0.
    val phase: Float = if (style.animate) {
        val transition = rememberInfiniteTransition(label = "uiAccentGradient")
        // Duration is 1000 ms divided by the speed clamped to 0.02..2.0, so one cycle lasts 500 to
        // 50000 ms; speed 0.5 gives 2000 ms.
        val animatedPhase by transition.animateFloat(
            initialValue = 0f,
            targetValue = UI_ACCENT_GRADIENT_PERIOD_PX,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = (
                        1000f /
                            style.animateSpeed.coerceIn(0.02f, 2.0f)
                        ).toInt().coerceAtLeast(1),
                    easing = LinearEasing,
                ),
                repeatMode = RepeatMode.Restart,
            ),
            label = "uiAccentPhase",
        )
        animatedPhase
    } else {
        0f
    }

    // Start and end share y 0, so the bands run horizontally and repeat beyond both ends.
    return Brush.linearGradient(
        colors = colors,
        start = Offset(phase, 0f),
        end = Offset(phase + UI_ACCENT_GRADIENT_PERIOD_PX, 0f),
        tileMode = TileMode.Repeated,
    )
}

fun uiAccentColor(style: UiAccentStyle): Color = Color(style.colorA)

/**
 * A null result tells AccentText and AccentIcon to use the plain tint.
 */
fun uiAccentTextBrush(style: UiAccentStyle, borderBrush: Brush): Brush? =
    if (style.mode == UiAccentMode.GRADIENT) borderBrush else null

@Composable
fun AccentIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    tint: Color,
    brush: Brush?,
    modifier: Modifier = Modifier,
) {
    val paintedModifier = if (brush == null) {
        modifier
    } else {
        // Alpha below 1 forces an offscreen layer so SrcAtop only paints over the icon's pixels.
        modifier
            .graphicsLayer(alpha = 0.99f)
            .drawWithCache {
                val accentBrush = brush
                onDrawWithContent {
                    // The content is drawn first so that its pixels exist for the brush to be
                    // composited onto.
                    drawContent()
                    drawRect(brush = accentBrush, blendMode = BlendMode.SrcAtop)
                }
            }
    }

    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = paintedModifier,
        tint = tint,
    )
}

@Composable
fun AccentText(
    text: String,
    tint: Color,
    brush: Brush?,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    // The brush is copied into the style; with no brush the style passes unchanged.
    val paintedStyle = if (brush == null) style else style.copy(brush = brush)

    Text(
        text = text,
        modifier = modifier,
        color = tint,
        fontWeight = fontWeight,
        style = paintedStyle,
    )
}

/**
 * colorA opens and closes the list so that repeated tiles meet on the same color; colorC is added
 * only when gradientThirdColor is set.
 */
private fun UiAccentStyle.gradientColors(): List<Color> =
    if (gradientThirdColor) {
        listOf(
            Color(colorA),
            Color(colorB),
            Color(colorC),
            Color(colorA),
        )
    } else {
        listOf(
            Color(colorA),
            Color(colorB),
            Color(colorA),
        )
    }
