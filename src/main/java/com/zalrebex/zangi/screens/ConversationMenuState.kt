package com.zalrebex.zangi.screens

import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.interfaces.AudioSource
import com.zalrebex.zangi.screens.sms.ConversationFragment
import java.lang.ref.WeakReference

/**
 * The voice state of one conversation screen. Once attached it follows the record service's
 * playback: while a voice message plays the source gets a tick every 100 ms (to move the play
 * progress of the rows), and one onPlayFinished when it ends. stop() ends the following and resets
 * the mic trigger.
 */
class ConversationMenuState {

    /** State of the voice recording in the input bar: none, locked (hands-free), preview. */
    enum class MenuState {
        NONE,
        LOCK,
        PROCESS
    }

    /** What started the recording: nothing, or a press on the mic. */
    enum class ButtonsState {
        NONE,
        CLICK
    }

    private var source: AudioSource? = null
    private var fragmentRef: WeakReference<ConversationFragment>? = null
    private var stopped = true
    private var wasPlaying = false
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            val fragment = fragmentRef?.get()
            if (stopped || fragment == null || !fragment.isAdded) {
                stopped = true
                return
            }
            val playing = BaseScreenFragment.getRecordService().isPlaying
            if (playing) {
                wasPlaying = true
                source?.onVisualizerTick()
            } else if (wasPlaying) {
                wasPlaying = false
                source?.onPlayFinished()
            }
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun attach(source: AudioSource, fragment: ConversationFragment) {
        handler.removeCallbacks(tick)
        this.source = source
        fragmentRef = WeakReference(fragment)
        stopped = false
        wasPlaying = false
        handler.post(tick)
    }

    fun isStopped(): Boolean = stopped

    fun stop() {
        stopped = true
        handler.removeCallbacks(tick)
        source?.onStateChanged(ButtonsState.NONE)
    }

    companion object {
        private const val TICK_MS = 100L
    }
}
