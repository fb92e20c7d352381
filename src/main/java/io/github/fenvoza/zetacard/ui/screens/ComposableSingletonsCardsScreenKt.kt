/*
 * Holds fixed composable content lambdas for the cards screen: the app title, toolbar and menu
 * icons, button labels, dialog texts, text-field labels and a small card-face preview. Each value
 * is built once, when the object is first used, so every caller that passes one as slot content
 * gets the same lambda instance. Values with a RowScope receiver fit row-based slots such as
 * Material3 button content, while the plain ones fit parameterless slots like titles, icons and
 * labels. None of them takes arguments or reads state, so what they draw depends only on the theme
 * and resources.
 */
@file:Suppress("unused")

package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.ui.components.ZetaCardFace

object ComposableSingletonsCardsScreenKt {

    /**
     * Bold weight is applied on top of the titleLarge style and overrides the weight that style
     * carries.
     */
    val titleLargeText: @Composable () -> Unit = {
        Text(
            "ZetaCard",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
    }

    val walletIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Wallet, contentDescription = "Open Google Wallet")
    }

    val restoreQuestionText: @Composable () -> Unit = { Text("Restore original artwork?") }

    val restoreButtonText: @Composable RowScope.() -> Unit = { Text("Restore") }

    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreVert, contentDescription = "More options")
    }

    val viewLogsText: @Composable () -> Unit = { Text("View logs") }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it;
     * infoIcon does the same.
     */
    val bugReportIcon: @Composable () -> Unit = { Icon(Icons.Outlined.BugReport, null) }

    val aboutZetaCardText: @Composable () -> Unit = { Text("About ZetaCard") }

    val infoIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Info, null) }

    /**
     * Only the width is fixed at 96 dp; the height is left to ZetaCardFace.
     */
    val cardFacePreview: @Composable () -> Unit = {
        ZetaCardFace(Modifier.width(96.dp))
    }

    val zetaCardText: @Composable () -> Unit = { Text("ZetaCard") }

    val closeButtonText: @Composable RowScope.() -> Unit = { Text("Close") }

    /**
     * The icon is fixed at 18 dp and separated from the label by an 8 dp spacer, and the row
     * receiver lays the three out side by side.
     */
    val sourceCodeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(R.drawable.ic_github),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text("Source code")
    }

    val openOldSettingsText: @Composable RowScope.() -> Unit = { Text("Open old app settings") }

    val retryText: @Composable RowScope.() -> Unit = { Text("Retry") }

    val openWalletText: @Composable RowScope.() -> Unit = { Text("Open Google Wallet") }

    val cardNameLabelText: @Composable () -> Unit = { Text("Card name") }

    val nameLabelText: @Composable () -> Unit = { Text("Name") }

    val saveText: @Composable RowScope.() -> Unit = { Text("Save") }

    /**
     * Same content as cancelButtonText, but a separate instance.
     */
    val cancelEditText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val closeDialogText: @Composable RowScope.() -> Unit = { Text("Close") }
}
