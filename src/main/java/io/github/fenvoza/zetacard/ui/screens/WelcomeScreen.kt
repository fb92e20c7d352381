/*
 * A Compose welcome screen that asks its caller to run an access check as soon as it appears, then
 * lists three requirements built from the AccessState and offers buttons to check again or
 * continue. WelcomeScreen turns the root, lsposed and scope flags into Requirement values whose ok
 * is true, false or null (null means still checking). RequirementRow turns that value into badge
 * and label colours, a check, cross or spinner, and a status label. The check itself lives behind
 * onCheck, and onDone is reachable only once access.ready is true. A haptic confirm plays on the
 * step from not ready to ready.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.ui.AccessState
import io.github.fenvoza.zetacard.ui.components.Appear
import io.github.fenvoza.zetacard.ui.components.ZetaHero
import io.github.fenvoza.zetacard.ui.components.rememberHaptics

@Composable
fun WelcomeScreen(
    access: AccessState,
    onCheck: () -> Unit,
    onDone: () -> Unit,
) {
    // Keyed on Unit, this effect runs once when the screen enters composition, not on every
    // recomposition, so a check starts without any tap.
    LaunchedEffect(Unit) { onCheck() }
    val haptics = rememberHaptics()
    // Seeded with the current access.ready, so a screen that opens already ready does not play the
    // haptic; remember keeps the value across recompositions.
    var wasReady by remember { mutableStateOf(access.ready) }
    // Restarts each time access.ready changes. Confirm fires only for false then true; true then
    // false just updates wasReady, so the next rise is caught again.
    LaunchedEffect(access.ready) {
        if (access.ready && !wasReady) haptics.confirm()
        wasReady = access.ready
    }
    // Rebuilt on every recomposition from the current access. The lsposed row shows a spinner
    // while checking unless lsposed is already true. The scope row shows a spinner while checking
    // unless scope is true; otherwise lsposed == false forces it to false whatever scope says. For
    // example, checking=false, lsposed=false, scope=null gives scope false, not a spinner.
    val requirements = listOf(
        Requirement(
            title = R.string.welcome_root_title,
            detail = R.string.welcome_root_detail,
            ok = access.root,
            okLabel = R.string.status_granted,
            missingLabel = R.string.status_not_granted,
        ),
        Requirement(
            title = R.string.welcome_lsposed_title,
            detail = R.string.welcome_lsposed_detail,
            ok = if (access.checking && access.lsposed != true) null else access.lsposed,
            okLabel = R.string.status_module_active,
            missingLabel = R.string.status_module_inactive,
        ),
        Requirement(
            title = R.string.welcome_scope_title,
            detail = R.string.welcome_scope_detail,
            ok = if (access.checking && access.scope != true) null else if (access.lsposed == false) false else access.scope,
            okLabel = R.string.status_scope_added,
            missingLabel = R.string.status_scope_missing,
        ),
    )

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps the content clear of system bars and display cutouts before the
        // fixed 24/16 dp inner padding is applied.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            // weight(1f) gives this scrolling column all height left after the button block, so
            // the buttons stay pinned at the bottom while the card scrolls on short screens.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Spacer(Modifier.height(8.dp))
                ZetaHero()
                // The Appear delays rise from 450 to 650 to 800 ms, so the title, the card and the
                // buttons get increasing delays in that order.
                Appear(delayMillis = 450) {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Appear(delayMillis = 650) {
                    Surface(
                        shape = RoundedCornerShape(24.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerLow,
                    ) {
                        Column {
                            // A divider goes only before rows with index > 0, so three rows get
                            // two dividers. The 72 dp start inset equals the 16 dp row padding,
                            // the 40 dp badge and the 16 dp gap, which lines the divider up with
                            // the text column.
                            requirements.forEachIndexed { index, requirement ->
                                if (index > 0) {
                                    HorizontalDivider(
                                        modifier = Modifier.padding(start = 72.dp),
                                        color = MaterialTheme.colorScheme.outlineVariant,
                                    )
                                }
                                RequirementRow(requirement)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Appear(delayMillis = 800) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Runs onCheck again. It is disabled while access.checking, and its label
                    // switches to the checking text for that time.
                    OutlinedButton(
                        onClick = onCheck,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = !access.checking,
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Text(
                            stringResource(
                                if (access.checking) R.string.status_checking else R.string.action_check_again,
                            ),
                        )
                    }
                    // The hint shows only when a check has finished and access is still not ready,
                    // and it expands or collapses with a fade.
                    AnimatedVisibility(
                        visible = !access.ready && !access.checking,
                        enter = fadeIn() + expandVertically(),
                        exit = fadeOut() + shrinkVertically(),
                    ) {
                        Text(
                            text = stringResource(R.string.welcome_required),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Continue is gated only on access.ready, which is the same flag that drives
                    // the haptic confirm above.
                    Button(
                        onClick = onDone,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = access.ready,
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Text(stringResource(R.string.action_continue))
                    }
                }
            }
        }
    }
}

@Composable
private fun RequirementRow(requirement: Requirement) {
    val colorScheme = MaterialTheme.colorScheme
    // Both colours animate toward their targets whenever ok changes: primary for true, error for
    // false, and a neutral tone for null. The label and the badge therefore shift together.
    val accent by animateColorAsState(
        targetValue = when (requirement.ok) {
            true -> colorScheme.primary
            false -> colorScheme.error
            null -> colorScheme.onSurfaceVariant
        },
        label = "requirementAccent",
    )
    val badge by animateColorAsState(
        targetValue = when (requirement.ok) {
            true -> colorScheme.primaryContainer
            false -> colorScheme.errorContainer
            null -> colorScheme.surfaceContainerHighest
        },
        label = "requirementBadge",
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A 40 dp circle filled with the animated badge colour, with its icon or spinner centred
        // inside.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(badge),
            contentAlignment = Alignment.Center,
        ) {
            // Keyed on ok. The new content fades in over 220 ms while scaling up from 0.6 over 260
            // ms; the old content fades out in 120 ms, so it is mostly gone before the new one
            // settles.
            AnimatedContent(
                targetState = requirement.ok,
                transitionSpec = {
                    (fadeIn(tween(220)) + scaleIn(tween(260), initialScale = 0.6f)) togetherWith
                        fadeOut(tween(120))
                },
                label = "requirementIcon",
            ) { ok ->
                when (ok) {
                    true -> Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colorScheme.onPrimaryContainer,
                    )
                    false -> Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colorScheme.onErrorContainer,
                    )
                    // While ok is null, a 20 dp spinner with a 2 dp stroke sits inside the 40 dp
                    // badge in place of an icon.
                    null -> CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
        // weight(1f) gives the text all width left after the badge and the spacing, so long detail
        // strings wrap rather than push the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = stringResource(requirement.title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Follows the same three states as the colours. Every row shares the single checking
            // string while ok is null, and only true and false use the row's own labels.
            val status = when (requirement.ok) {
                true -> requirement.okLabel
                false -> requirement.missingLabel
                null -> R.string.status_checking
            }
            Text(
                text = stringResource(status),
                style = MaterialTheme.typography.labelLarge,
                color = accent,
            )
            // Adds 4 dp on top of the column's 2 dp spacing, so the detail text sits further from
            // the status label than the status label does from the title.
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(requirement.detail),
                style = MaterialTheme.typography.bodyMedium,
                color = colorScheme.onSurfaceVariant,
            )
        }
    }
}

private data class Requirement(
    @StringRes val title: Int,
    @StringRes val detail: Int,
    val ok: Boolean?,
    @StringRes val okLabel: Int,
    @StringRes val missingLabel: Int,
)
