/*
 * Renders the editing panel for one card. It has a header with the title, an optional suffix, a
 * sync status pill and a rename button, then one animated artwork preview that swaps between stock
 * and custom art. When the card has a custom design, it also shows a two-way toggle, a caption
 * switch and a restore button. All card data comes from the CardItem passed in. The only state
 * kept here is showDesign, which PreviewToggle writes and the preview reads. Every other user
 * action leaves through callbacks, so the caller must supply an updated card before anything else
 * on screen changes.
 */
package io.github.fenvoza.zetacard.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.core.CropGeometry
import io.github.fenvoza.zetacard.data.CardItem
import io.github.fenvoza.zetacard.data.SyncState
import java.io.File

/**
 * EditorShape rounds the outer card. PreviewShape is passed to Artwork and also clips the preview,
 * so the drawn art and its click area share the same rounded corners.
 */
private val EditorShape = RoundedCornerShape(28.dp)
private val PreviewShape = RoundedCornerShape(20.dp)

/**
 * Only a name exactly equal to the literal "Payment card" is replaced by the localized default
 * string; any other name, including a renamed card, shows displayName.title. It is composable
 * because stringResource needs a composition.
 */
@Composable
fun cardTitle(card: CardItem): String =
    if (card.name == "Payment card")
        stringResource(R.string.card_default_name)
    else
        card.displayName.title

/**
 * Holds no card state of its own, only which preview view is chosen. The enabled flag gates the
 * caption row, the caption switch and both action buttons. It does not gate rename, tapping the
 * preview or the view toggle.
 */
@Composable
fun CardEditor(
    card: CardItem,
    enabled: Boolean,
    onChangeDesign: () -> Unit,
    onRename: () -> Unit,
    onRestore: () -> Unit,
    onCaptionChange: (Boolean) -> Unit,
    onPreview: (title: String, art: File, revision: Long, caption: String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = rememberHaptics()
    // Remembered and keyed on haptics and onCaptionChange, so the caption row and the Switch share
    // one lambda. Haptic feedback fires first and receives the same checked value as the callback.
    val onCaptionToggle = remember(haptics, onCaptionChange) {
        { checked: Boolean ->
            haptics.toggle(checked)
            onCaptionChange(checked)
        }
    }
    // Both labels are resolved once here, so the preview label and the toggle labels always use
    // the same text.
    val showingOriginal = stringResource(R.string.label_original)
    val showingDesign = stringResource(R.string.label_your_design)
    // Purely local, keyed on what should bring the preview back to the
    // design view: a different card, or a new design.
    val showDesign = remember(card.id, card.hasCustom, card.customRevision) {
        // Starts in the design view only when the card has one. For example, a card without a
        // design starts false; once a design is added, hasCustom changes a remember key and the
        // state is recreated as true.
        mutableStateOf(card.hasCustom)
    }
    Card(
        modifier = modifier,
        shape = EditorShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The title yields width to the suffix and ellipsizes
                        // on a single line.
                        Text(
                            cardTitle(card),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Shown only when the suffix is non-null. It keeps its natural width
                        // because only the title carries a weight.
                        card.displayName.suffix?.let { suffix ->
                            Spacer(Modifier.width(8.dp))
                            Text(
                                suffix,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    StatusPill(card.syncState)
                }
                // Rename stays tappable even when enabled is false.
                IconButton(onClick = onRename) {
                    Icon(painterResource(R.drawable.ic_pencil), contentDescription = null)
                }
            }

            // One artwork area, two views: the stock card or your design
            // (with its caption). The toggle only swaps the view.
            val customView = showDesign.value && card.hasCustom
            // customView needs both the user's choice and hasCustom, so a true showDesign can
            // never select custom art that is absent. Changing this boolean runs the
            // fade-and-scale transition between the two views.
            AnimatedContent(
                targetState = customView,
                transitionSpec = {
                    (fadeIn(tween(260)) + scaleIn(tween(320), initialScale = 0.96f)) togetherWith fadeOut(tween(180))
                },
                label = "preview",
            ) { custom ->
                val art = if (custom) card.custom else card.stock
                // The revision is taken from the same side as the art, so Artwork and onPreview
                // always get the counter that matches the file shown.
                val revision = if (custom) card.customRevision else card.stockRevision
                val label = if (custom) showingDesign else showingOriginal
                // Only the custom view carries the caption; the stock view passes null both to
                // Artwork and to onPreview.
                val caption = if (custom) card.caption else null
                val openPreview = {
                    // Original of a custom card acts as a quick peek: switch
                    // back to your design first. Anything else opens the preview.
                    if (!custom && card.hasCustom) {
                        showDesign.value = true
                    } else {
                        // The visible label doubles as the preview title. This runs for the custom
                        // view, and for the stock view of a card that has no design.
                        onPreview(label, art, revision, caption)
                    }
                }
                // Placeholder text and colour differ per view: primary colour inviting a design,
                // outlineVariant for the stock side. The clip comes before bouncyClickable so the
                // tap target follows PreviewShape.
                Artwork(
                    file = art,
                    revision = revision,
                    placeholder = stringResource(if (custom) R.string.placeholder_add_design else R.string.placeholder_open_wallet),
                    borderColor = if (custom) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    description = label,
                    caption = caption,
                    shape = PreviewShape,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(CropGeometry.CARD_RATIO)
                        .clip(PreviewShape)
                        .bouncyClickable(onClick = openPreview),
                )
            }

            // The whole block enters and exits with hasCustom. showDesign lives outside it, in
            // CardEditor, so the chosen view does not depend on this block being composed.
            AnimatedVisibility(
                visible = card.hasCustom,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The toggle writes showDesign directly; no callback reaches the caller, so
                    // switching views never changes the card.
                    PreviewToggle(
                        showDesign = showDesign.value,
                        originalLabel = showingOriginal,
                        designLabel = showingDesign,
                        onChange = { showDesign.value = it },
                    )

                    // Tapping anywhere on the row sends the negation of the current captionEnabled
                    // through the same onCaptionToggle as the Switch. Haptics and the callback
                    // behave the same whichever part is tapped, and enabled gates both.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(enabled = enabled) { onCaptionToggle(!card.captionEnabled) }
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(stringResource(R.string.caption_title), style = MaterialTheme.typography.titleSmall)
                            Text(
                                stringResource(R.string.caption_summary),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The checked state mirrors card.captionEnabled, so the switch only flips
                        // once the caller passes back an updated card.
                        Switch(checked = card.captionEnabled, onCheckedChange = onCaptionToggle, enabled = enabled)
                    }
                }
            }

            // Actions adapt to whether the card has a design.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Weighted to take the width left over. Its label reads change or choose depending
                // on hasCustom, and it calls the same onChangeDesign either way.
                Button(
                    onClick = onChangeDesign,
                    enabled = enabled,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(18.dp),
                ) {
                    Icon(Icons.Outlined.Palette, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(if (card.hasCustom) R.string.action_change_design else R.string.action_choose_design),
                        maxLines = 1,
                    )
                }
                // The restore button expands and shrinks horizontally. While it is hidden, the
                // weighted design button fills the whole row.
                AnimatedVisibility(
                    visible = card.hasCustom,
                    enter = fadeIn() + expandHorizontally(),
                    exit = fadeOut() + shrinkHorizontally(),
                ) {
                    OutlinedButton(
                        onClick = onRestore,
                        enabled = enabled,
                        modifier = Modifier.height(52.dp),
                        shape = RoundedCornerShape(18.dp),
                    ) { Text(stringResource(R.string.action_restore)) }
                }
            }
        }
    }
}

/** A sliding two-option switcher between the original and the design. */
@Composable
private fun PreviewToggle(
    showDesign: Boolean,
    originalLabel: String,
    designLabel: String,
    onChange: (Boolean) -> Unit,
) {
    // Draws a pill-shaped track with a sliding indicator behind two equal-width tap targets. The
    // indicator's position follows showDesign, not the tap, so it moves only after onChange
    // updates the caller's state.
    val colors = MaterialTheme.colorScheme
    val haptics = rememberHaptics()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(colors.surfaceContainerHigh),
    ) {
        // halfWidth comes from the measured track width. For a 300dp track the indicator is 150dp
        // wide and springs to offset 0 for the original or 150dp for the design. A damping ratio
        // below 1 allows a slight overshoot.
        val halfWidth = maxWidth / 2
        val indicatorOffset by animateDpAsState(
            targetValue = if (showDesign) halfWidth else 0.dp,
            animationSpec = spring(dampingRatio = 0.78f, stiffness = Spring.StiffnessMediumLow),
            label = "toggle",
        )
        // Drawn before the Row, so the labels sit on top of it. The 4dp inset with 17dp corners
        // leaves the same curvature as the 21dp track, since 21 minus 4 is 17.
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset)
                .width(halfWidth)
                .fillMaxHeight()
                .padding(4.dp)
                .clip(RoundedCornerShape(17.dp))
                .background(colors.secondaryContainer),
        )
        Row(modifier = Modifier.fillMaxSize()) {
            // The original comes first, on the left, matching offset 0. The design is second, on
            // the right, matching offset halfWidth.
            listOf(false to originalLabel, true to designLabel).forEach { (value, label) ->
                val selected = value == showDesign
                val textColor by animateColorAsState(
                    if (selected) colors.onSecondaryContainer else colors.onSurfaceVariant.copy(alpha = 0.6f),
                    label = "toggleText",
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(21.dp))
                        .clickable {
                            // The tick fires only when the unselected side is tapped. onChange is
                            // still called on every tap, including a tap on the side already
                            // selected.
                            if (value != showDesign) haptics.tick()
                            onChange(value)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        style = MaterialTheme.typography.labelLarge,
                        color = textColor,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Maps each of the four SyncState values to a container colour, a content colour and a label. Both
 * colours animate over 400ms while the row inside crossfades, so a state change never snaps. The
 * two pending states share the secondary colours and differ only in their text.
 */
@Composable
private fun StatusPill(state: SyncState) {
    val colors = MaterialTheme.colorScheme
    val container by animateColorAsState(
        targetValue = when (state) {
            SyncState.APPLIED -> colors.tertiaryContainer
            SyncState.PENDING_APPLY, SyncState.PENDING_RESTORE -> colors.secondaryContainer
            SyncState.ORIGINAL -> colors.surfaceContainerHigh
        },
        animationSpec = tween(400),
        label = "pillContainer",
    )
    val content by animateColorAsState(
        targetValue = when (state) {
            SyncState.APPLIED -> colors.onTertiaryContainer
            SyncState.PENDING_APPLY, SyncState.PENDING_RESTORE -> colors.onSecondaryContainer
            SyncState.ORIGINAL -> colors.onSurfaceVariant
        },
        animationSpec = tween(400),
        label = "pillContent",
    )
    // Crossfades the pill content instead of snapping.
    Surface(
        shape = RoundedCornerShape(50),
        color = container,
        contentColor = content,
    ) {
        // Keyed on state, so the old and new rows fade at the same time, the old one out in 160ms
        // and the new one in over 220ms. This happens while the Surface colours are still
        // tweening.
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) },
            label = "pill",
        ) { shown ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            // The spinner appears only for the two pending states. It takes LocalContentColor,
            // which is the Surface's animated content colour, so it tracks the text colour.
            if (shown == SyncState.PENDING_APPLY || shown == SyncState.PENDING_RESTORE) {
                CircularProgressIndicator(modifier = Modifier.size(10.dp), strokeWidth = 1.5.dp, color = LocalContentColor.current)
                Spacer(Modifier.width(6.dp))
            }
            // softWrap is false, so the label stays on a single line.
            Text(
                when (shown) {
                    SyncState.APPLIED -> stringResource(R.string.status_active)
                    SyncState.PENDING_APPLY -> stringResource(R.string.status_pending_apply)
                    SyncState.PENDING_RESTORE -> stringResource(R.string.status_pending_restore)
                    SyncState.ORIGINAL -> stringResource(R.string.status_original)
                },
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
            )
        }
        }
    }
}
