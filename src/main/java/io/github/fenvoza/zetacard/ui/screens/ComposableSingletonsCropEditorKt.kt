/*
 * Holds two fixed composable lambdas for the crop editor: a close icon announced as "Cancel" to
 * accessibility services, and a "Reset position" label whose RowScope receiver suits button
 * content slots.
 */
@file:Suppress("unused")

package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCropEditorKt {

    val cancelIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Cancel")
    }

    val resetPositionText: @Composable RowScope.() -> Unit = { Text("Reset position") }
}
