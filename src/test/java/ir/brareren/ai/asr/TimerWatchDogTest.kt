/*
 * Checks that refresh restarts the timeout so only the latest job runs, that cancel drops the
 * pending job, and that refresh and cancel called concurrently from two threads do not throw.
 */
package ir.brareren.ai.asr

import ir.brareren.ai.asr.core.transcriber.utils.TimerWatchDog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Test

class TimerWatchDogTest {

    @Test
    fun refreshSurvivesCancelFromAnotherThread() {
        val watchDog = TimerWatchDog(60_000)
        val done = CountDownLatch(1)
        val canceller = thread { while (done.count > 0) watchDog.cancel() }
        repeat(3000) { watchDog.refresh {} }
        done.countDown()
        canceller.join()
        watchDog.cancel()
    }

    @Test
    fun jobRunsOnlyAfterTheLastRefresh() {
        val watchDog = TimerWatchDog(200)
        val ran = CountDownLatch(2)
        watchDog.refresh { ran.countDown() }
        watchDog.refresh { ran.countDown() }
        // The two refreshes come within 200 ms, so only the second job runs. The count drops to 1
        // and never reaches zero within 400 ms.
        assertTrue(!ran.await(400, TimeUnit.MILLISECONDS) && ran.count == 1L)
        watchDog.refresh { ran.countDown() }
        watchDog.cancel()
        // Cancelling right after the third refresh keeps that job from ever running.
        assertTrue(!ran.await(400, TimeUnit.MILLISECONDS) && ran.count == 1L)
    }
}
