/*
 * Provides the elapsed-realtime clock, which counts milliseconds since boot, including deep sleep.
 */
package media.obscured.android.quest

import android.os.SystemClock

internal object QuestControllerPinResume : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
