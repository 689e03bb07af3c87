package ir.brareren.ai.asr.core.transcriber.utils

import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

class TimerWatchDog(private val timeout: Long) {

    private var timer: Timer? = null

    /**
     * Restarts the countdown, so the job runs only if no refresh arrives within the timeout
     * milliseconds. Synchronized with cancel(), which the gRPC thread may call meanwhile, so the new
     * Timer is never cancelled before its task is scheduled.
     */
    @Synchronized
    internal fun refresh(job: () -> Unit) {
        try {
            timer?.cancel()
        } catch (e: IllegalStateException) {
            Timber.d(e, "Timer already cancelled.")
        }
        // A cancelled Timer cannot take new tasks, so a fresh one is needed.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                job()
            }
        }, timeout)
    }

    @Synchronized
    internal fun cancel() = timer?.cancel()
}
