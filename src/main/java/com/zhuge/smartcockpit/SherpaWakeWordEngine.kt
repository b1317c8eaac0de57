package com.zhuge.smartcockpit

import android.content.Context

/**
 * Spots the wake word with the streaming model that OfflineAsrModelManager installs; there is no
 * separate keyword model.
 */
class SherpaWakeWordEngine(context: Context) : AutoCloseable {
    private val recognizer = SherpaOfflineCommandRecognizer(context)

    /** Returns the wake word once it is heard, else null. */
    @Synchronized
    fun accept(samples: ShortArray, count: Int): String? {
        val update = recognizer.accept(samples, count)
        if (update.text.contains(WAKE_WORD)) {
            recognizer.reset()
            return WAKE_WORD
        }
        // Speech without the wake word is dropped at its endpoint, so listening starts afresh.
        if (update.endpoint) {
            recognizer.reset()
        }
        return null
    }

    @Synchronized
    override fun close() {
        recognizer.close()
    }

    private companion object {
        const val WAKE_WORD = "泰好用"
    }
}
