/*
 * How a photo is fitted: cropped by zoom and pan, or stretched whole.
 */
package io.github.fenvoza.zetacard.ui

enum class PhotoFit { CROP, STRETCH }
