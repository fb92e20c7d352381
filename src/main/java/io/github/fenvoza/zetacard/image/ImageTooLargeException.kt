/*
 * Signals that an image's dimensions failed the ImageLimits check during decoding.
 */
package io.github.fenvoza.zetacard.image

import java.io.IOException

class ImageTooLargeException : IOException("This image is too large")
