/*
 * Holds a fixed list of six presets, each with an id and a display name.
 */
package io.github.fenvoza.zetacard.data

object Presets {
    val all = listOf(
        Preset("zeta_violet", "Zeta Violet"),
        Preset("zeta_midnight", "Zeta Midnight"),
        Preset("zeta_aurora", "Zeta Aurora"),
        Preset("zeta_ocean", "Zeta Ocean"),
        Preset("zeta_holo", "Zeta Holo"),
        Preset("zeta_pearl", "Zeta Pearl"),
    )

    /**
     * Returns the first exact id match, or null.
     */
    fun find(id: String): Preset? = all.firstOrNull { it.id == id }
}

/** A bundled design; its image is the asset presets/{id}.png. */
data class Preset(val id: String, val name: String) {
    val asset: String get() = "presets/$id.png"
}
