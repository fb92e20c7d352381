/*
 * Supplies the welcome screen's fixed composable content from one object: a centered title block,
 * a notice shown inside an animated visibility block, and the continue button label. Each value is
 * created once and read as the same instance.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import io.github.fenvoza.zetacard.R

/** Shared composable lambdas used by the welcome screen. */
internal object WelcomeScreenSingletons {
  /**
   * The title and subtitle sit 10 dp apart. Each one fills the full width, so TextAlign.Center
   * centers it across the column and not just within the text's own width.
   */
  internal val titleBlock: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(text = stringResource(R.string.welcome_title), modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
      Text(text = stringResource(R.string.welcome_subtitle), modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
    }
  }
  /**
   * The AnimatedVisibilityScope receiver lets AnimatedVisibility show or hide this small muted
   * notice; the caller sets the condition for showing it.
   */
  internal val requiredNotice: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(text = stringResource(R.string.welcome_required), modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
  }
  /**
   * The RowScope receiver fits a button's content slot.
   */
  internal val continueText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_continue))
  }
}
