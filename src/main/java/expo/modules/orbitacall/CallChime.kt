/*
 * Keeps at most one ToneGenerator, tied to the call id it rings for. play keeps the tone or
 * replaces it, and stop releases it and forgets the id, so a later play for the same id rings
 * again.
 */
package expo.modules.orbitacall

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Rings the chime for one call until stopped. It gets no Context, so it plays a ringing tone
 * through ToneGenerator, which repeats the tone by itself.
 */
class CallChime {
  private var tone: ToneGenerator? = null
  private var callId: String? = null

  fun play(id: String) {
    // The call that already rings keeps its ring; another call's ring replaces it.
    if (tone != null && id == callId) return
    stop()
    callId = id
    tone = ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
  }

  fun stop() {
    tone?.run {
      stopTone()
      release()
    }
    tone = null
    callId = null
  }
}
