/*
 * Opens the in-app gallery browser for one message when run. It builds a GalleryBrowserFragment
 * from the message's msgId and chat, stores it on the listener's fragment as mediaBrowser, and
 * shows it over R.id.drawer_layout through ImageZoomAnimation.
 */
package com.zalrebex.zangi.screens.sms

import android.support.v4.app.FragmentActivity
import android.view.View

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.mediabrowser.AnimationLock
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.mediabrowser.ImageZoomAnimation
import com.x2one.flow.R

internal class MediaBrowserOpenRunnable(
        private val activity: FragmentActivity,
        private val listener: ConversationMessageListener,
        private val view: View,
        private val message: ZangiMessage
) : Runnable {

    override fun run() {
        // Locks before showing, so ConversationMessageListener.openMediaBrowser posts no further
        // openings; this class never releases the lock.
        AnimationLock.locked = true
        listener.get_fragment().mediaBrowser = GalleryBrowserFragment.newInstance(listener.get_fragment(), message.msgId, message.chat, false)
        ImageZoomAnimation.showBrowser(listener.get_fragment().mediaBrowser!!, activity.supportFragmentManager, R.id.drawer_layout)
    }
}
