/*
 * Shows log text in a Material 3 dialog where it can be selected, exported, copied or closed. The
 * caller passes the text and two callbacks: export goes to onExport, while copy writes to the
 * system clipboard itself and then calls onClose. Dismissal and close only call onClose, so the
 * caller decides when the dialog disappears.
 */
package io.github.fenvoza.zetacard.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.github.fenvoza.zetacard.R

@Composable
fun LogsDialog(logs: String, onExport: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Context and title are read here, in composable scope, because the copy click lambda runs
    // outside composition, where LocalContext and stringResource can't be called; the title
    // becomes the clip label.
    val title = stringResource(R.string.logs_title)

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.logs_title)) },
        text = {
            // 日志内容：保持 monospace 字体以便对齐；文本可选择，
            // 限高 420dp 并可垂直滚动。
            SelectionContainer {
                Text(
                    text = logs,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                )
            }
        },
        // confirmButton 用 Row 同时放两个动作：
        //   · 左：导出
        //   · 右：复制日志到剪贴板，然后关闭对话框
        confirmButton = {
            Row {
                // Export leaves the dialog open.
                TextButton(onClick = onExport) { Text(stringResource(R.string.action_export)) }
                // With the safe cast and safe call, a missing clipboard service copies nothing,
                // but the dialog still closes.
                TextButton(onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cm?.setPrimaryClip(
                        ClipData.newPlainText(title, logs)
                    )
                    onClose()
                }) { Text(stringResource(R.string.action_copy)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) }
        },
    )
}
