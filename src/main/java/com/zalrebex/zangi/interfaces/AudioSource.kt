package com.zalrebex.zangi.interfaces

import com.zalrebex.zangi.screens.ConversationMenuState

/**
 * Voice-recording events that ConversationMenuState delivers to the conversation screen.
 */
interface AudioSource {
    fun onStateChanged(mode: ConversationMenuState.ButtonsState)

    fun onRecordStarted()

    fun onVisualizerTick()

    fun onKeyboardStateChanged()

    fun onPlayFinished()
}
