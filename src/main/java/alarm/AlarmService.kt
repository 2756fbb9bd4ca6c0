/*
 * Each start command restarts a one-second loop on the main looper that hands the service to
 * AlarmHelper.onAlarmTick; the loop runs until onDestroy removes the pending tick.
 */
package alarm

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

// The app's start: while started, the lost-mode alarm ticks once a second.
class AlarmService : Service() {

    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            AlarmHelper.getInstance().onAlarmTick(this@AlarmService)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without this removal, every extra start command would add another chain of ticks running
        // alongside the first.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
