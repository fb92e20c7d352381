package io.github.fenvoza.zetacard.ui.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * 触感反馈的"语义调用"封装。UI 调用方按交互语义说话（click / toggle / tick / confirm...），
 * 这里映射到对应的 [HapticFeedbackType]。
 */
class Haptics(private val feedback: HapticFeedback) {

    /** 普通按钮点击 */
    fun click() = feedback.performHapticFeedback(HapticFeedbackType.ContextClick)

    /** 列表 / 进度段切换的嘀嗒反馈 */
    fun tick() = feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)

    /** 开关 / 切换控件的开-关态切换 */
    fun toggle(on: Boolean) = feedback.performHapticFeedback(
        if (on) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff
    )

    /** 拖动越过阈值：常用于"已移动到下一档 / 已触发交互边界" */
    fun threshold() = feedback.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)

    /** 操作得到确认 */
    fun confirm() = feedback.performHapticFeedback(HapticFeedbackType.Confirm)

    /** 失败 / 拒绝 */
    fun reject() = feedback.performHapticFeedback(HapticFeedbackType.Reject)
}
