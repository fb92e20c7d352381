/*
 * Holds the crop editor's fixed composable content in one object: a close icon, the adjust label
 * and its icon, an animated hint line and the reset button label. Every string is resolved at
 * composition time.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.fenvoza.zetacard.R

/** Shared composable lambdas used by the crop editor. */
internal object CropEditorSingletons {
  /**
   * The close icon reuses the cancel string as its description, so it is announced as cancelling
   * the edit.
   */
  internal val cancelIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = stringResource(R.string.action_cancel))
  }
  internal val adjustLabelText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.crop_adjust))
  }
  /**
   * A null description marks this icon as decorative, so accessibility services skip it.
   */
  internal val adjustIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Tune, contentDescription = null)
  }
  /**
   * AnimatedContent calls this with its current Boolean target. For example, true shows the crop
   * hint and false shows the stretch hint, both in muted body text.
   */
  internal val modeHintText: @Composable AnimatedContentScope.(Boolean) -> Unit = { isCrop ->
    Text(
      text = stringResource(if (isCrop) R.string.crop_hint else R.string.stretch_hint),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium
    )
  }
  internal val resetText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.crop_reset))
  }
}
