/*
 * Names the two kinds of screenshot: full or custom.
 */
package com.evlalor.addSticker.screenshot

enum class ScreenshotType {
    FULL, CUSTOM
}
