/*
 * Lets composables request haptics by interaction meaning, bound to whatever haptic feedback
 * provider the composition currently supplies.
 */
@file:JvmName("HapticsKt")

package io.github.fenvoza.zetacard.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * 在 composition 中按当前的 LocalHapticFeedback 记住一个 [Haptics] 实例。
 */
@Composable
fun rememberHaptics(): Haptics {
    val feedback = LocalHapticFeedback.current
    // Keyed on feedback, so recompositions reuse one Haptics until the provider changes.
    return remember(feedback) { Haptics(feedback) }
}
