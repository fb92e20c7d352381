/*
 * Composes the app's root UI from a MainViewModel's state. The collected state picks between the
 * welcome flow and the cards screen, and an optional crop draft overlays a crop editor on top of
 * either. A long-lived effect consumes the model's message stream, giving haptic feedback by tone
 * and showing each message as a short toast. User input goes back to the model through method
 * references or the supplied CardsActions.
 */
package io.github.fenvoza.zetacard

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import io.github.fenvoza.zetacard.ui.MainViewModel
import io.github.fenvoza.zetacard.ui.MessageTone
import io.github.fenvoza.zetacard.ui.components.rememberHaptics
import io.github.fenvoza.zetacard.ui.screens.CardsActions
import io.github.fenvoza.zetacard.ui.screens.CardsScreen
import io.github.fenvoza.zetacard.ui.screens.CropEditor
import io.github.fenvoza.zetacard.ui.screens.WelcomeScreen

@Composable
private fun AppContent(
    model: MainViewModel,
    actions: CardsActions,
    languageTag: String,
) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // Wrapping the resources keeps the latest value readable inside the long-running effect below,
    // so messages resolve against the current configuration without restarting collection.
    val currentResources = rememberUpdatedState(LocalResources.current)
    val haptics = rememberHaptics()

    // Keyed only on the model, so recomposition does not cancel the collector; it restarts only
    // when a different model is passed.
    LaunchedEffect(model) {
        // Only one toast is shown at a time; a new message replaces the previous one.
        var visibleToast: Toast? = null
        model.messages.collect { message ->
            when (message.tone) {
                MessageTone.SUCCESS -> haptics.confirm()
                MessageTone.ERROR -> haptics.reject()
                MessageTone.INFO -> Unit
            }
            visibleToast?.cancel()
            visibleToast = Toast.makeText(
                context,
                message.text.resolve(currentResources.value),
                Toast.LENGTH_SHORT,
            ).also { it.show() }
        }
    }

    // The crossfade runs when showWelcome flips: the incoming screen fades in over 420 ms while
    // the outgoing one fades out over 260 ms.
    AnimatedContent(
        targetState = state.showWelcome,
        transitionSpec = {
            fadeIn(tween(420)) togetherWith fadeOut(tween(260))
        },
        label = "root",
    ) { showWelcome ->
        if (showWelcome) {
            WelcomeScreen(
                root = state.access,
                onAllow = model::checkAccess,
                onFinish = model::finishWelcome,
            )
        } else {
            CardsScreen(
                state = state,
                version = "1.7",
                bannerWidthDp = 170,
                languageTag = languageTag,
                actions = actions,
            )
        }
    }

    // Composed after AnimatedContent so the editor draws above whichever screen is showing, and it
    // leaves as soon as the state's crop becomes null.
    state.crop?.let { draft ->
        CropEditor(
            draft = draft,
            onCancel = model::cancelCrop,
            onApply = model::applyCrop,
        )
    }
}
