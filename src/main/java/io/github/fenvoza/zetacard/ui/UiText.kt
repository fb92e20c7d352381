/*
 * Text for the UI that is resolved against the current resources when it is shown.
 */
package io.github.fenvoza.zetacard.ui

import android.content.res.Resources

sealed interface UiText {
    fun resolve(resources: Resources): String

    data class Res(val id: Int) : UiText {
        override fun resolve(resources: Resources): String = resources.getString(id)
    }

    data class Plural(val id: Int, val count: Int) : UiText {
        override fun resolve(resources: Resources): String = resources.getQuantityString(id, count, count)
    }
}
