/*
 * Shows a full-screen dialog where a photo from a CropRequest is either cropped (pinch, drag or
 * slider zoom inside a centred frame) or stretched into a fixed-aspect frame, with brightness and
 * shade sliders previewed live through a color filter. All editing state is remembered with
 * request as the key, so a new request resets fit, zoom, pan, measured view size and adjustments.
 * Every handler that changes zoom or view size (gesture, size change, zoom slider) passes pan back
 * through CropGeometry.constrainPan afterwards. Save hands fit, zoom, pan, the measured view size
 * and the adjustments to onSave; the private composables draw the sliders, the mode buttons and
 * the dimmed overlay around the crop frame.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.core.CropGeometry
import io.github.fenvoza.zetacard.core.ImageAdjustments
import io.github.fenvoza.zetacard.core.Pan
import io.github.fenvoza.zetacard.core.PixelSize
import io.github.fenvoza.zetacard.ui.CropRequest
import io.github.fenvoza.zetacard.ui.PhotoFit
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Bounds of the brightness slider; the slider label shows value times 100, so these read as -30
 * and +30.
 */
private const val MIN_ADJUST = -0.3f
private const val MAX_ADJUST = 0.3f

/**
 * Shade slider range; with the same labelling it reads from +0 to +60.
 */
private val SHADE_RANGE = 0.0f..0.6f

@Composable
fun CropEditor(
    request: CropRequest,
    onCancel: () -> Unit,
    onSave: (PhotoFit, Float, Pan, PixelSize, ImageAdjustments) -> Unit,
) {
    val imageSize = request.size
    // The bitmap is wrapped once per request instead of on every recomposition.
    val image = remember(request) { request.image.asImageBitmap() }
    var fit by remember(request) { mutableStateOf(PhotoFit.CROP) }
    var zoom by remember(request) { mutableFloatStateOf(1f) }
    var pan by remember(request) { mutableStateOf(Pan.Zero) }
    // Stays zero until onSizeChanged reports the frame size, so coverZoom and maxZoom are first
    // computed from a zero view.
    var view by remember(request) { mutableStateOf(PixelSize.Zero) }
    var brightness by remember(request) { mutableFloatStateOf(0f) }
    var shade by remember(request) { mutableFloatStateOf(0f) }
    var showAdjust by remember(request) { mutableStateOf(false) }

    // Rebuilt on each recomposition from the two slider values; the same object is previewed and
    // passed to onSave.
    val adjustments = ImageAdjustments(brightness = brightness, shade = shade)
    // A neutral adjustment yields no filter, so the Image draws the bitmap unchanged.
    val liveFilter = if (adjustments.isNeutral()) {
        null
    } else {
        ColorFilter.colorMatrix(ColorMatrix(adjustments.colorMatrix()))
    }

    // Recomputed from the current view on every recomposition; these two values bound both the
    // pinch gesture and the zoom slider.
    val coverZoom = CropGeometry.coverZoom(imageSize, view)
    val maxZoom = CropGeometry.maxZoom(imageSize, view)
    val cropping = fit == PhotoFit.CROP

    // usePlatformDefaultWidth = false lets the Surface fill the screen, and with
    // decorFitsSystemWindows = false the Column's safeDrawingPadding keeps content clear of the
    // system bars.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.Rounded.Close, stringResource(R.string.action_cancel))
                    }
                    Text(
                        text = stringResource(R.string.crop_title),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Toggles only the visibility of the brightness/shade panel; slider values
                    // persist while it is hidden.
                    FilterChip(
                        selected = showAdjust,
                        onClick = { showAdjust = !showAdjust },
                        label = { Text(stringResource(R.string.crop_adjust)) },
                        leadingIcon = {
                            Icon(Icons.Rounded.Tune, contentDescription = null)
                        },
                    )
                }

                // Mode switch; the currently selected FitButton ignores clicks, so only the other
                // mode can be chosen.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FitButton(
                        label = stringResource(R.string.crop_mode_crop),
                        selected = cropping,
                        modifier = Modifier.weight(1f),
                        onClick = { fit = PhotoFit.CROP },
                    )
                    FitButton(
                        label = stringResource(R.string.crop_mode_stretch),
                        selected = !cropping,
                        modifier = Modifier.weight(1f),
                        onClick = { fit = PhotoFit.STRETCH },
                    )
                }

                // Crossfades between the crop and stretch hint texts when the mode changes, fading
                // in over 220 ms and out over 160 ms.
                AnimatedContent(
                    targetState = cropping,
                    transitionSpec = {
                        fadeIn(tween(220)) togetherWith fadeOut(tween(160))
                    },
                    label = "cropHint",
                ) { isCrop ->
                    Text(
                        text = if (isCrop) {
                            stringResource(R.string.crop_hint)
                        } else {
                            stringResource(R.string.stretch_hint)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // In crop mode the frame takes all remaining height; in stretch mode it has a
                // fixed width-to-height ratio and the Spacer below absorbs the leftover space.
                val frameBase = if (cropping) {
                    Modifier.fillMaxWidth().weight(1f)
                } else {
                    Modifier.fillMaxWidth().aspectRatio(CropGeometry.CARD_RATIO)
                }
                // Gestures are attached only in crop mode. The keys restart the detector when the
                // request, view size or zoom limits change, so the lambda never clamps against
                // stale coverZoom or maxZoom.
                val gestureModifier = if (cropping) {
                    Modifier.pointerInput(request, view, coverZoom, maxZoom) {
                        // Pinch zooms within the allowed range, drag moves the photo inside the frame
                        detectTransformGestures { _, panChange, zoomChange, _ ->
                            zoom = (zoom * zoomChange).coerceIn(coverZoom, maxZoom)
                            // Zoom is updated before pan so the pan constraint uses the new zoom;
                            // e.g. zoom 1.5 with a pinch factor of 1.2 becomes 1.8 (if within
                            // range), and the drag delta is then added to pan and constrained at
                            // 1.8.
                            pan = CropGeometry.constrainPan(
                                Pan(pan.x + panChange.x, pan.y + panChange.y),
                                imageSize,
                                view,
                                zoom,
                            )
                        }
                    }
                } else {
                    Modifier
                }
                Box(
                    modifier = frameBase
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainer)
                        .onSizeChanged { size ->
                            view = PixelSize(size.width, size.height)
                            // On a new size in crop mode, zoom is raised to at least the cover
                            // zoom for that size but never lowered; the size is passed directly
                            // rather than read back from view.
                            if (cropping) {
                                zoom = zoom.coerceAtLeast(
                                    CropGeometry.coverZoom(
                                        imageSize,
                                        PixelSize(size.width, size.height),
                                    ),
                                )
                            }
                            // Runs in both modes, so pan is re-fitted to the new view with the
                            // current zoom even while stretching.
                            pan = CropGeometry.constrainPan(pan, imageSize, view, zoom)
                        }
                        .then(gestureModifier),
                ) {
                    // The bitmap is first fitted into the frame, then scaled by zoom around the
                    // layer centre and shifted by pan in pixels, matching the units constrainPan
                    // works in.
                    if (cropping) {
                        Image(
                            bitmap = image,
                            contentDescription = stringResource(R.string.crop_photo_description),
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    scaleX = zoom
                                    scaleY = zoom
                                    translationX = pan.x
                                    translationY = pan.y
                                },
                            contentScale = ContentScale.Fit,
                            colorFilter = liveFilter,
                        )
                        // Drawn after the image so the dimming and outline sit on top of it.
                        CropFrameOverlay(frameColor = MaterialTheme.colorScheme.primary)
                    } else {
                        // FillBounds distorts the bitmap to the frame's aspect ratio; zoom and pan
                        // are not applied in this mode.
                        Image(
                            bitmap = image,
                            contentDescription = stringResource(R.string.stretch_photo_description),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds,
                            colorFilter = liveFilter,
                        )
                    }
                }

                // Only in stretch mode, where the frame has no weight, this pushes the controls to
                // the bottom.
                if (!cropping) Spacer(Modifier.weight(1f))

                // The sliders write straight into brightness and shade, which rebuilds adjustments
                // and liveFilter on the next recomposition.
                AnimatedVisibility(
                    visible = showAdjust,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        LabeledSlider(
                            label = stringResource(R.string.adjust_brightness),
                            value = brightness,
                            range = MIN_ADJUST..MAX_ADJUST,
                            onChange = { brightness = it },
                        )
                        LabeledSlider(
                            label = stringResource(R.string.adjust_shade),
                            value = shade,
                            range = SHADE_RANGE,
                            onChange = { shade = it },
                        )
                    }
                }

                AnimatedVisibility(
                    visible = cropping,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = stringResource(R.string.crop_zoom),
                                modifier = Modifier.width(88.dp),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // The displayed value is clamped because zoom can sit outside the
                            // current range, e.g. before the first measurement or after the view
                            // shrinks. Each slider change re-constrains pan with the new zoom.
                            Slider(
                                value = zoom.coerceIn(coverZoom, maxZoom),
                                onValueChange = {
                                    zoom = it
                                    pan = CropGeometry.constrainPan(pan, imageSize, view, zoom)
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 8.dp),
                                valueRange = coverZoom..maxZoom,
                            )
                            // One decimal in the device's first locale, e.g. 2.04 shows as "2.0×".
                            Text(
                                text = String.format(
                                    LocalConfiguration.current.locales[0],
                                    "%.1f×",
                                    zoom,
                                ),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        // Resets to the cover zoom with no offset; pan is set directly here, not
                        // passed through constrainPan.
                        FilledTonalButton(
                            onClick = {
                                zoom = coverZoom
                                pan = Pan.Zero
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(Icons.Rounded.CenterFocusStrong, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.crop_reset))
                        }
                    }
                }

                // The view size is passed along with zoom and pan, so the caller receives the
                // frame size those values were measured in.
                Button(
                    onClick = { onSave(fit, zoom, pan, view, adjustments) },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = if (cropping) {
                        // In crop mode, saving is enabled only while CropGeometry.canApply accepts
                        // the current image size, view and zoom; stretching can always be saved.
                        CropGeometry.canApply(imageSize, view, zoom)
                    } else {
                        true
                    },
                    shape = RoundedCornerShape(18.dp),
                ) {
                    Text(
                        if (cropping) stringResource(R.string.crop_apply)
                        else stringResource(R.string.stretch_apply),
                    )
                }
            }
        }
    }
}

/**
 * Row with a fixed-width label, a slider over the given range and a signed percent readout. The
 * readout multiplies by 100 and rounds, e.g. 0.125 becomes "+13", -0.3 becomes "-30" and 0 becomes
 * "+0".
 */
@Composable
private fun LabeledSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.width(88.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        Slider(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            valueRange = range,
        )
        Text(
            text = String.format(
                LocalConfiguration.current.locales[0],
                "%+d",
                (value * 100).roundToInt(),
            ),
            modifier = Modifier.width(44.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Selected mode is shown as a filled tonal button with an empty click handler, so tapping the
 * active mode does nothing; the unselected mode is outlined and forwards onClick.
 */
@Composable
private fun FitButton(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    if (selected) {
        FilledTonalButton(onClick = {}, modifier = modifier) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
    }
}

/**
 * Dims everything outside a centred crop rectangle and outlines that rectangle. The frame size
 * comes from CropGeometry.frame for the canvas size rounded to whole pixels, and the four dimming
 * rectangles tile the area around it without overlapping.
 */
@Composable
private fun CropFrameOverlay(frameColor: Color) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val crop = CropGeometry.frame(PixelSize(size.width.roundToInt(), size.height.roundToInt()))
        // Centring example: on a 1000×800 canvas with a 900×600 frame, left = 50, top = 100, right
        // = 950, bottom = 700.
        val left = (size.width - crop.width) / 2f
        val top = (size.height - crop.height) / 2f
        val right = left + crop.width
        val bottom = top + crop.height
        val shade = Color.Black.copy(alpha = 0.58f)

        // The top and bottom strips span the full width; with the example sizes each is 1000×100.
        drawRect(shade, topLeft = Offset.Zero, size = Size(size.width, top))
        drawRect(
            shade,
            topLeft = Offset(0f, bottom),
            size = Size(size.width, size.height - bottom),
        )
        // The side strips cover only the band between top and bottom, so their corners don't
        // overlap the top and bottom strips; in the example each is 50×600.
        drawRect(shade, topLeft = Offset(0f, top), size = Size(left, crop.height.toFloat()))
        drawRect(
            shade,
            topLeft = Offset(right, top),
            size = Size(size.width - right, crop.height.toFloat()),
        )
        // Outline stroked 2 dp wide with 16 dp corner radius, drawn last over the dimmed area.
        drawRoundRect(
            color = frameColor,
            topLeft = Offset(left, top),
            size = Size(crop.width.toFloat(), crop.height.toFloat()),
            cornerRadius = CornerRadius(16.dp.toPx()),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
}
