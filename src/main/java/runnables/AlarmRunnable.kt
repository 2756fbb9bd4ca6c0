/*
 * Calls AlarmHelper.playAlarm(context, secs) the given number of times in a row on whatever thread
 * runs it, then clears AlarmHelper.alarmRinging even if a play throws; with times of zero or less
 * it only clears the flag.
 */
package runnables

import alarm.AlarmHelper
import android.content.Context

class AlarmRunnable(private val secs: Int, private val times: Int, private val context: Context) : Runnable {

    override fun run() {
        try {
            repeat(times) { AlarmHelper.playAlarm(context, secs) }
        } finally {
            // onAlarmTick sets the flag before starting this thread; clearing it lets the next
            // interval ring.
            AlarmHelper.alarmRinging = false
        }
    }
}
