/*
 * Draws a two-card hero illustration: a muted card with two faint bars tilted behind, and a
 * gradient card with a white block and a tinted wordmark that springs forward over it. Both faces
 * derive every inner size from one scale factor, the card width divided by a fixed design width,
 * so proportions hold at any width. ZetaHero reads the system animator scale once and starts a
 * progress value at 0 or 1. The front card's graphics layer maps that progress to offset, rotation
 * and fade on each frame.
 */
package io.github.fenvoza.zetacard.ui.components

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.core.CropGeometry

/**
 * Width the layout numbers below were drawn against. For example, a 200 dp card gives a factor of
 * about 0.96, so 16 units become about 15.4 dp.
 */
private const val DESIGN_WIDTH = 208f
/**
 * Width-to-height ratio of the wordmark, so a 92-unit-wide image is about 17.7 units tall.
 */
private const val WORDMARK_RATIO = 5.2083335f

/**
 * The radius scales with the card so the rounding looks the same at every size. It is also reused
 * as the layer shape so shadows follow the rounded outline.
 */
private fun cardShape(unit: Float) = RoundedCornerShape((18f * unit).dp)

@Composable
fun ZetaCardFace(modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val dark = isSystemInDarkTheme()

    // Dark theme runs inversePrimary to primary, light theme runs primary to tertiaryContainer,
    // with tertiary in the middle either way.
    val start = if (dark) scheme.inversePrimary else scheme.primary
    val mid = scheme.tertiary
    val end = if (dark) scheme.primary else scheme.tertiaryContainer
    // Infinite coordinates are replaced by the drawing size, so the gradient runs from the
    // bottom-left corner to the top-right corner.
    val brush = Brush.linearGradient(
        colors = listOf(start, mid, end),
        start = Offset(0f, Float.POSITIVE_INFINITY),
        end = Offset(Float.POSITIVE_INFINITY, 0f),
    )

    // Height follows from the aspect ratio, so callers set only the width, and maxWidth drives the
    // scale factor.
    BoxWithConstraints(modifier.aspectRatio(CropGeometry.CARD_RATIO)) {
        val unit = maxWidth.value / DESIGN_WIDTH
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(cardShape(unit))
                .background(brush),
            contentAlignment = Alignment.TopStart,
        ) {
            // Translucent white block, 32 by 24 units, inset from the top-left corner.
            Box(
                Modifier
                    .padding(start = (16f * unit).dp, top = (18f * unit).dp)
                    .size(width = (32f * unit).dp, height = (24f * unit).dp)
                    .clip(RoundedCornerShape((5f * unit).dp))
                    .background(Color.White.copy(alpha = 0.38f))
            )

            // The image is decorative, so it has no content description, and it is tinted white to
            // show against any gradient color.
            Image(
                painter = painterResource(R.drawable.zeta_wordmark),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = (16f * unit).dp, bottom = (16f * unit).dp)
                    .width((92f * unit).dp)
                    .aspectRatio(WORDMARK_RATIO),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
    }
}

/**
 * Uses the same frame and scaling as the gradient face but is filled with a flat surface color.
 */
@Composable
private fun OriginalCardFace(modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    BoxWithConstraints(modifier.aspectRatio(CropGeometry.CARD_RATIO)) {
        val unit = maxWidth.value / DESIGN_WIDTH
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(cardShape(unit))
                .background(scheme.surfaceContainerHighest),
            contentAlignment = Alignment.TopStart,
        ) {
            // Two bars, 114 and 74 units long and 8 units apart, drawn at 14% onSurface.
            Column(
                modifier = Modifier.padding(start = (16f * unit).dp, top = (30f * unit).dp),
                verticalArrangement = Arrangement.spacedBy((8f * unit).dp),
            ) {
                Box(
                    Modifier
                        .size(width = (114f * unit).dp, height = (6f * unit).dp)
                        .clip(RoundedCornerShape((3f * unit).dp))
                        .background(scheme.onSurface.copy(alpha = 0.14f))
                )
                Box(
                    Modifier
                        .size(width = (74f * unit).dp, height = (6f * unit).dp)
                        .clip(RoundedCornerShape((3f * unit).dp))
                        .background(scheme.onSurface.copy(alpha = 0.14f))
                )
            }
        }
    }
}

@Composable
fun ZetaHero(
    modifier: Modifier = Modifier,
    cardWidth: Dp = 200.dp,
) {
    val context = LocalContext.current
    // Skip the entrance animation when system animations are turned off.
    val animate = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) > 0f
    }
    // Starting at 1 puts the front card straight into its final pose when animations are off.
    val progress = remember { Animatable(if (animate) 0f else 1f) }
    // The Unit key runs the spring once per entry into composition, and recomposition does not
    // restart it.
    LaunchedEffect(Unit) {
        if (animate) progress.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 200f))
    }
    val unit = cardWidth.value / DESIGN_WIDTH

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height((cardWidth.value * 0.95f).dp),
        contentAlignment = Alignment.Center,
    ) {
        // The back card stays at the front card's starting pose: 24 units left, 12 units up,
        // tilted 10 degrees.
        OriginalCardFace(
            Modifier
                .width(cardWidth)
                .graphicsLayer {
                    translationX = (-24f * unit).dp.toPx()
                    translationY = (-12f * unit).dp.toPx()
                    rotationZ = 10f
                    shadowElevation = (6f * unit).dp.toPx()
                    shape = cardShape(unit)
                }
        )

        ZetaCardFace(
            Modifier
                .width(cardWidth)
                .graphicsLayer {
                    // Progress is read inside the layer block, so each frame redraws only the
                    // layer instead of recomposing.
                    val t = progress.value
                    // At t=0 the front card lies exactly over the back card. At t=1 it sits 18
                    // units right and 12 units down, tilted -6 degrees.
                    translationX = ((-24f + 42f * t) * unit).dp.toPx()
                    translationY = ((-12f + 24f * t) * unit).dp.toPx()
                    rotationZ = 10f - 16f * t
                    // Opacity reaches full at t=0.35 and is clamped there. When the underdamped
                    // spring overshoots past 1, the card stays opaque while position and rotation
                    // overshoot.
                    alpha = (t / 0.35f).coerceIn(0f, 1f)
                    shadowElevation = (14f * unit).dp.toPx()
                    shape = cardShape(unit)
                }
        )
    }
}
