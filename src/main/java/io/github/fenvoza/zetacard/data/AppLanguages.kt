/*
 * The app's own language choice: remembered in preferences, applied by wrapping a Context in a
 * Configuration with that locale. An empty tag follows the system language.
 */
package io.github.fenvoza.zetacard.data

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

data class AppLanguage(val tag: String, val label: String)

object AppLanguages {
    private const val PREFERENCES = "language"
    private const val KEY_TAG = "tag"

    val all = listOf(
        AppLanguage("en", "English"),
        AppLanguage("zh-CN", "简体中文"),
        AppLanguage("ru", "Русский"),
    )

    fun current(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_TAG, "").orEmpty()

    /** Same language when the primary subtags agree, so "zh" matches "zh-CN". */
    fun matches(selected: String, tag: String): Boolean =
        selected.isNotEmpty() && tag.isNotEmpty() &&
            Locale.forLanguageTag(selected).language == Locale.forLanguageTag(tag).language

    @JvmStatic
    fun wrap(base: Context): Context {
        val tag = current(base)
        if (tag.isEmpty()) return base
        val locale = Locale.forLanguageTag(tag)
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale)
        return base.createConfigurationContext(configuration)
    }

    /** Remembers the choice and recreates the activity so it takes effect at once. */
    fun select(activity: Activity, tag: String) {
        if (tag == current(activity)) return
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_TAG, tag).commit()
        activity.recreate()
    }
}
