package com.zalrebex.zangi.screens.sms.gallery

/**
 * Names of the gallery picker as its openers use them.
 */
object GalleryScreen {
    /** What a picture picked from the gallery is for (also named GalleryOpenType). */
    enum class SelectionType {
        SELECT_IMAGE_FOR_PROFILE
    }
}
