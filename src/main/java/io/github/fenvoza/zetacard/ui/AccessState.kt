/*
 * Holds the results of the root, LSPosed and scope checks, where null means not yet known.
 */
package io.github.fenvoza.zetacard.ui

data class AccessState(
    val root: Boolean? = null,
    val lsposed: Boolean? = null,
    val scope: Boolean? = null,
    val checking: Boolean = false,
) {
    /**
     * Only all three being true counts, so null or false in any check means not ready.
     */
    val ready = root == true && lsposed == true && scope == true
}
