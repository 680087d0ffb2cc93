/*
 * Exception that carries only a caller-supplied message, with no cause.
 */
package com.motorola.ptt.media.image

class ImageException(errorMessage: String) : Exception(errorMessage)
