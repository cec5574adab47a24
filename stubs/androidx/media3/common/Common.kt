/*
 * Stand-in for androidx.media3.common, which no registry here serves: only the members this module
 * calls, mapped onto the platform's media types.
 */
package androidx.media3.common

object C {
    /** Same values as android.media.AudioAttributes.USAGE_MEDIA and CONTENT_TYPE_SPEECH. */
    const val USAGE_MEDIA: Int = 1
    const val AUDIO_CONTENT_TYPE_SPEECH: Int = 1
    const val WAKE_MODE_LOCAL: Int = 1
    const val TIME_UNSET: Long = Long.MIN_VALUE + 1
}

object Player {
    const val STATE_IDLE: Int = 1
    const val STATE_BUFFERING: Int = 2
    const val STATE_READY: Int = 3
    const val STATE_ENDED: Int = 4
}

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {

    class Builder {
        private var usage = 0
        private var contentType = 0

        fun setUsage(usage: Int): Builder {
            this.usage = usage
            return this
        }

        fun setContentType(contentType: Int): Builder {
            this.contentType = contentType
            return this
        }

        fun build(): AudioAttributes {
            return AudioAttributes(usage, contentType)
        }
    }

    fun toPlatform(): android.media.AudioAttributes {
        return android.media.AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
    }
}

class MediaItem private constructor(val uri: String) {
    companion object {
        fun fromUri(uri: String): MediaItem {
            return MediaItem(uri)
        }
    }
}

/**
 * This class accepts any speed or pitch, while media3's PlaybackParameters rejects values that are
 * not above zero.
 */
class PlaybackParameters(val speed: Float, val pitch: Float)
