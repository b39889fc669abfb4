package com.zalrebex.zangi.screens.sms.gallery.enums

import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen

/**
 * What a picture picked from the gallery is for: GalleryScreen.SelectionType.
 */
typealias GalleryOpenType = GalleryScreen.SelectionType
