package com.braderel.utility

import com.braderel.model.UpdatesItem
import com.braderel.pojo.WallpaperData

object Consts {
    // folder under Pictures that holds the saved wallpapers
    const val APP_DIR_NAME = "GradientWallpapers"
    const val SHARE_IMAGE_NAME = "share_image.jpg"
    const val IN_APP_LIVE_PURCHASE = "remove_ads"
    const val ACTION_CHECK_INTERNET = "com.braderel.ACTION_CHECK_INTERNET"

    // preference keys
    const val WELCOME_SCREEN_SHOW = "WELCOME_SCREEN_SHOW"
    const val WALLPAPER_RESPONSE = "WALLPAPER_RESPONSE"
    const val KEY_FULLSCREEN_AD = "KEY_FULLSCREEN_AD"
    const val SAVED_IMAGE_COUNT = "SAVED_IMAGE_COUNT"
    const val SHARE_ON_CLICK_TAP = "SHARE_ON_CLICK_TAP"

    // intent extras of the wallpaper detail screen and their page values
    const val WALLPAPER_CURRENT_POS = "WALLPAPER_CURRENT_POS"
    const val SELECTED_PAGE = "SELECTED_PAGE"
    const val ALL_IMAGE = 1
    const val SAVED_IMAGE = 2

    // promo banner targets (ModelPromoBanner.modelIdentifier)
    const val LINK_ID = 1
    const val PAKAGE_ID = 2

    // list item type of the loading row (0 banner, 1 wallpaper)
    const val VIEW_TYPE_PROGRESS = 4

    var IS_PROMO_AVAILABLE = false
    var promoModel: WallpaperData = WallpaperData()
    var progressItem: WallpaperData? = null
    var updatesItem: UpdatesItem? = null
}
