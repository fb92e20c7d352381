/*
 * Provides two Compose motion helpers: a modifier that shrinks an element while it is pressed and
 * plays a haptic click before the caller's onClick, and a wrapper that fades and slides its
 * content up into place. The press scale follows an interaction source shared with the clickable.
 * Appear drives both alpha and offset from one 0-to-1 progress value.
 */
package io.github.fenvoza.zetacard.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Press-to-scale + haptic for clickable elements.
 */
@Composable
fun Modifier.bouncyClickable(
    enabled: Boolean = true,
    pressedScale: Float = 0.97f,
    onClick: () -> Unit,
): Modifier {
    val haptics = rememberHaptics()
    // The same source is passed to clickable below, so pressed tracks that element's own presses.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A damping ratio below 1 lets the scale overshoot a little when it springs back.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressedScale else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 400f),
        label = "press",
    )
    val indication = LocalIndication.current
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(
            interactionSource = interaction,
            indication = indication,
            enabled = enabled,
            onClick = {
                haptics.click()
                onClick()
            },
        )
}

/**
 * Fade + slide-up appear animation, started after [delayMillis].
 *
 * With [once], the animation is skipped once it has already run (the flag survives
 * saved instance state).
 */
@Composable
fun Appear(
    modifier: Modifier = Modifier,
    delayMillis: Long = 0L,
    once: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Kept in saved state, so with once the appear animation is not replayed after the state is
    // restored.
    var shown by rememberSaveable { mutableStateOf(false) }
    val alreadySeen = once && shown
    // Starting at 1 when already seen shows the content fully at once, without animating.
    val progress = remember { Animatable(if (alreadySeen) 1f else 0f) }
    // The Unit key runs this only when Appear enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        if (alreadySeen) return@LaunchedEffect
        delay(delayMillis)
        progress.animateTo(
            1f,
            animationSpec = tween(durationMillis = 420),
        )
        // This is set only after the animation finishes, so a cancelled animation runs again next
        // time.
        shown = true
    }
    Box(
        modifier = modifier.graphicsLayer {
            alpha = progress.value
            // At progress 0.5 the content sits 10dp below its final position and is half
            // transparent.
            translationY = (1f - progress.value) * 20.dp.toPx()
        },
    ) { content() }
}
