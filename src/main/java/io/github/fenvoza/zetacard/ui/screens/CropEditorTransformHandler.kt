/*
 * Turns pinch and drag gestures in the crop editor into writes to the shared zoom and pan states.
 * On each gesture event the zoom is updated first. The new zoom is then passed to
 * CropGeometry.constrainPan, so the pan limits match the zoom just written.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.fenvoza.zetacard.core.CropGeometry
import io.github.fenvoza.zetacard.core.Pan
import io.github.fenvoza.zetacard.core.PixelSize

/**
 * 裁切构图编辑器的变换手势处理器：捏合缩放与拖拽，并写回缩放与平移状态。
 */
internal class CropEditorTransformHandler(
    private val fillZoom: Float,
    private val zoomLimit: Float,
    private val imageSize: PixelSize,
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Pan>,
    private val viewportState: MutableState<PixelSize>,
) : PointerInputEventHandler {
    /** 捏合缩放与拖拽：缩放按当前值连乘（受 fillZoom~zoomLimit 约束），平移按缩放后的边界重新约束。 */
    override suspend fun PointerInputScope.invoke() {
        // Centroid and rotation are ignored; only the drag delta and the zoom factor are used.
        detectTransformGestures { _, pan, zoomChange, _ ->
            val next = (zoomState.floatValue * zoomChange).coerceIn(fillZoom, zoomLimit)
            zoomState.floatValue = next
            // Pan adds this event's drag to the previous pan, and viewportState is read fresh on
            // each event.
            panState.value =
                CropGeometry.constrainPan(
                    panState.value + Pan(pan.x, pan.y),
                    imageSize,
                    viewportState.value,
                    next,
                )
        }
    }
}
