/*
 * The app's Material theme: a dark scheme on the zeta_black background from resources.
 */
package io.github.fenvoza.zetacard.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import io.github.fenvoza.zetacard.R

@Composable
fun ZetaTheme(content: @Composable () -> Unit) {
    val black = colorResource(R.color.zeta_black)
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFFB9A6FF),
            background = black,
            surface = black,
        ),
        content = content,
    )
}
