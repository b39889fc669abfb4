/*
 * Builds a timer text over one button, in code. The button calls startRecording or
 * stopRecording(true) depending on whether recorder is null. startRecording first asks for the
 * microphone permission and runs again once it is granted through onRequestPermissionsResult. It
 * records AAC in MPEG-4 to a new file in the cache directory. While recorder is set, ticker
 * repaints the elapsed time; stopRecording hands the file and whole seconds to the listener, and
 * onPause stops without sending.
 */
package com.zalrebex.zangi.screens.sms

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.x2one.flow.R
import java.io.File

/**
 * The voice panel under the conversation input: the first tap starts recording, the second stops
 * it and hands the file and its length in seconds to the listener.
 */
class VoiceRecordFragment : Fragment() {

    interface VoiceRecordListener {
        /**
         * path is the recording's absolute path, and sr is its length in whole seconds, as
         * stopRecording passes them.
         */
        fun sendVoiceMessage(path: String?, sr: Long)

        fun refreshPlayItems()
    }

    private var listener: VoiceRecordListener? = null
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * The elapsedRealtime value at start, a clock unaffected by changes to wall time. Both the
     * ticker and stopRecording subtract from it.
     */
    private var startedAt = 0L
    private var timerText: TextView? = null
    private var recordButton: Button? = null

    private val ticker = object : Runnable {
        override fun run() {
            if (recorder == null) return
            // For example, 75 500 ms since the start gives 75 s, shown as 1:15.
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000
            timerText?.text = String.format("%d:%02d", seconds / 60, seconds % 60)
            // Reposts itself every 500 ms, so the shown seconds lag by at most half a second. The
            // null check above ends the chain after a stop.
            timerText?.postDelayed(this, 500L)
        }
    }

    fun setListener(listener: VoiceRecordListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        timerText = TextView(context).apply {
            text = getString(R.string.voice_record_timer_zero)
            gravity = Gravity.CENTER
        }
        recordButton = Button(context).apply {
            setText(R.string.voice_record_start)
            // recorder is the running flag. It is set only after start() succeeds and cleared
            // first in stopRecording.
            setOnClickListener { if (recorder == null) startRecording() else stopRecording(true) }
        }
        root.addView(timerText)
        root.addView(recordButton)
        return root
    }

    private fun startRecording() {
        val context = context ?: return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Returns without recording. The result callback with this request code starts
            // recording if permission was granted.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RECORD_PERMISSION_REQUEST)
            return
        }
        // A timestamped name gives each recording its own file, such as voice_<millis>.m4a.
        val file = File(context.cacheDir, "voice_" + System.currentTimeMillis() + ".m4a")
        val mediaRecorder = MediaRecorder()
        try {
            // MediaRecorder needs this order of setters (source, format, encoder, file) before
            // prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // On any failure the recorder is released and no state is set, so the button still
            // reads start.
            mediaRecorder.release()
            return
        }
        recorder = mediaRecorder
        outputFile = file
        startedAt = SystemClock.elapsedRealtime()
        recordButton?.setText(R.string.voice_record_stop)
        timerText?.post(ticker)
    }

    private fun stopRecording(send: Boolean) {
        val mediaRecorder = recorder ?: return
        // Cleared first so the ticker stops and any second call returns at once.
        recorder = null
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // stop() throws when nothing was captured; the file is then not sent.
            outputFile?.delete()
            outputFile = null
        }
        mediaRecorder.release()
        recordButton?.setText(R.string.voice_record_start)
        timerText?.setText(R.string.voice_record_timer_zero)
        // Rounded down to whole seconds, so a 2.9 s recording is reported as 2.
        val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000
        val file = outputFile
        outputFile = null
        // Sent only when asked for and when stop succeeded; a failed stop has already cleared
        // outputFile above.
        if (send && file != null) {
            listener?.sendVoiceMessage(file.absolutePath, seconds)
        }
        // Runs after every stop that had a recorder, whether sent or discarded.
        listener?.refreshPlayItems()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, because only one permission is requested.
        if (requestCode == RECORD_PERMISSION_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        }
    }

    override fun onPause() {
        super.onPause()
        // A recording left running when the panel goes away is discarded.
        stopRecording(false)
    }

    companion object {
        private const val RECORD_PERMISSION_REQUEST = 1013
    }
}
