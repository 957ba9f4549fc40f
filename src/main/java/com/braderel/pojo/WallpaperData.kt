/*
 * Serializable wallpaper entry; its nested ModelPromoBanner is also Serializable, so the whole
 * object can be Java-serialized.
 */
package com.braderel.pojo

import java.io.Serializable

class WallpaperData : Serializable {
    var type = 0
    var wallpaperId: String? = null
    var wallpaperImage: String? = null
    var wallpaperOrignalImage: String? = null
    var modelBanner: ModelPromoBanner? = null
}
