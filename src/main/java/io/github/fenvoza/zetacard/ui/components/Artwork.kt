/*
 * Shows an image file as a preview inside a clipped, bordered box, with an icon and placeholder
 * text until a bitmap is ready. The box reads its own width and passes it, along with the file and
 * caption, to ImageProcessor.decodePreview on the IO dispatcher. The result lands in a state that
 * starts as null. A crossfade switches between the placeholder and the image whenever that state
 * changes.
 */
package io.github.fenvoza.zetacard.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.fenvoza.zetacard.image.ImageProcessor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decode width used when the parent gives no bounded width, such as inside a horizontally
 * scrolling row.
 */
private const val DEFAULT_PREVIEW_WIDTH = 720

/**
 * Platform-decoded artwork preview with a shared placeholder and subtle fade-in.
 */
@Composable
fun Artwork(
    file: File,
    revision: Long,
    placeholder: String,
    modifier: Modifier = Modifier,
    description: String? = placeholder,
    caption: String? = null,
    shape: Shape = RoundedCornerShape(14.dp),
    borderColor: Color = MaterialTheme.colorScheme.outlineVariant,
) {
    // BoxWithConstraints exposes the incoming pixel constraints so the decode width can match the
    // real layout size; clipping before the background keeps the fill inside the rounded shape.
    BoxWithConstraints(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .border(1.dp, borderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        // maxWidth is in pixels, so a 300 dp slot on a density-2.0 screen yields 600.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else DEFAULT_PREVIEW_WIDTH
        // The producer restarts when the path, revision, width or caption changes, so bumping
        // revision forces a fresh decode of the same file; the previous bitmap remains until the
        // new one is assigned.
        val bitmap by produceState<Bitmap?>(null, file.path, revision, width, caption) {
            value = withContext(Dispatchers.IO) {
                // Any decode exception becomes null, so a failure shows the placeholder instead of
                // breaking composition.
                runCatching { ImageProcessor.decodePreview(file, width, caption) }.getOrNull()
            }
        }
        // Fades for 320 ms each time the bitmap reference changes, including from null to a
        // decoded image.
        Crossfade(
            targetState = bitmap,
            animationSpec = tween(320),
            label = "artwork",
        ) { result ->
            if (result != null) {
                // Crop fills the box while keeping the aspect ratio, trimming whatever overflows.
                Image(
                    bitmap = result.asImageBitmap(),
                    contentDescription = description,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // No description, because the text below already states the placeholder.
                    Icon(
                        Icons.Outlined.Image,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        placeholder,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
