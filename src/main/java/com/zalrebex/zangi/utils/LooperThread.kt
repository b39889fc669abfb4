/*
 * Thread that starts itself on construction and runs a Looper with a Handler created on that
 * thread. post and postDelayed block on a latch until run has created the Handler.
 */
package com.zalrebex.zangi.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.CountDownLatch

class LooperThread(private val threadName: String?) : Thread() {

    private val readyLatch = CountDownLatch(1)

    @Volatile
    private var handler: Handler? = null

    fun post(r: Runnable) {
        postDelayed(r, 0)
    }

    fun postDelayed(r: Runnable, delayMs: Long) {
        try {
            // Waits until the handler exists; an interruption or a failed post is swallowed, and
            // the Runnable is dropped.
            readyLatch.await()
            if (delayMs <= 0)
                handler!!.post(r)
            else
                handler!!.postDelayed(r, delayMs)
        } catch (e: Exception) {
        }

    }

    override fun run() {
        Looper.prepare()
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                this@LooperThread.onMessage(msg)
            }
        }
        readyLatch.countDown()
        Looper.loop()
    }

    fun onMessage(inputMessage: Message) {
    }

    init {
        start()
    }

}
