/*
 * Keeps the cards screen's fixed slot content as composable lambdas in one object, so each value
 * is created once when the object loads and every read returns that same instance. The lambdas
 * supply the wallet and overflow icons, an indeterminate progress bar for an animated visibility
 * block, dialog titles and button labels. All text is resolved through string resources at
 * composition time, so it follows the current locale.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import io.github.fenvoza.zetacard.R

/** Shared composable lambdas used by the cards screen. */
internal object CardsScreenSingletons {
  /**
   * The content description comes from the open-wallet action string, so screen readers announce
   * what the icon does.
   */
  internal val openWalletIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Wallet, contentDescription = stringResource(R.string.action_open_wallet))
  }
  /**
   * This receiver type lets the lambda be passed straight as AnimatedVisibility content. Because
   * no progress value is given, the bar is indeterminate, and fillMaxWidth stretches it across its
   * parent.
   */
  internal val busyProgressBar: @Composable AnimatedVisibilityScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }
  internal val restoreTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.restore_title))
  }
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, which is why every
   * button label in this object shares it.
   */
  internal val restoreButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_restore))
  }
  internal val cancelRestoreText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }
  /**
   * The overflow icon is labelled with the more-actions string, so it is announced even though it
   * shows no text.
   */
  internal val moreActionsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = stringResource(R.string.action_more))
  }
  internal val openLegacySettingsText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.legacy_open_settings))
  }
  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_retry))
  }
  internal val scanWalletText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_scan_wallet))
  }
  internal val renameTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.rename_title))
  }
  internal val renameLabelText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.rename_label))
  }
  internal val saveText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_save))
  }
  /**
   * This shows the same cancel text as the earlier cancel label but is a separate value, so either
   * lambda can be edited without affecting the other.
   */
  internal val cancelRenameText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }
  internal val closeText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_close))
  }
}
