@file:JvmName("AudioWaveUtils")

package com.zalrebex.zangi.screens.widget.AudioWaveView

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val mainHandler: Handler = Handler(Looper.getMainLooper())
val executor: ExecutorService = Executors.newSingleThreadExecutor()

// Overwrites this array in place with the bytes of other, as far as other reaches.
fun ByteArray.copyInto(other: ByteArray): ByteArray {
    // An empty receiver gives back a new empty array, not itself; every other case returns the
    // same instance.
    if (this.isEmpty()) {
        return ByteArray(0)
    }
    // Only indices of this array are visited, so a longer other is cut off and a shorter one
    // leaves the tail as it was.
    this.forEachIndexed { index, byte ->
        this[index] = if (index in other.indices)
            other[index]
        else
            byte
    }
    return this
}
