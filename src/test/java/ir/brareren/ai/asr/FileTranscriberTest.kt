/*
 * Runs the file transcriber end to end against a local stub speech service started fresh for each
 * test. The inputs are WAV files built from synthetic tone and silence segments. Each test records
 * every state through StateLog and checks the state order, the progress values, the final
 * transcript and word timings, cancellation from inside a callback, and the exception type for
 * each kind of failure.
 */
package ir.brareren.ai.asr

import ir.brareren.ai.asr.core.transcriber.exception.ServerTranscribeException
import ir.brareren.ai.asr.core.transcriber.exception.ServerUnreachableException
import ir.brareren.ai.asr.model.state.FileTranscriberState
import ir.brareren.ai.asr.model.state.FileTranscriberState.Free
import ir.brareren.ai.asr.model.state.FileTranscriberState.TextReceived
import ir.brareren.ai.asr.model.state.FileTranscriberState.TranscribeCanceled
import ir.brareren.ai.asr.model.state.FileTranscriberState.TranscribeError
import ir.brareren.ai.asr.model.state.FileTranscriberState.TranscribeFinished
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SpeechServiceStub

@RunWith(RobolectricTestRunner::class)
class FileTranscriberTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var stub: SpeechServiceStub

    @Before
    fun startStub() {
        stub = SpeechServiceStub().start()
    }

    @After
    fun stopStub() = stub.stop()

    /**
     * By default the engine points at the stub's own port with a valid token; the tests change the
     * port or the token to cause failures.
     */
    private fun transcriber(port: Int = stub.boundPort, token: String = "test-token") =
        AsrEngine.builder().asFileTranscriber().setServiceParams(params(port, token)).build()

    /** Ends with Free after a terminal state, and gives all states. */
    private fun run(engine: FileTranscriber, uri: android.net.Uri, log: StateLog<FileTranscriberState>): List<FileTranscriberState> {
        engine.stateCallback = log
        engine.start(uri)
        log.await<Free>()
        // The first Free is the one reported as the run begins (states.first() is checked to be
        // Free), so the loop waits for a second Free, which marks the end.
        while (log.snapshot().count { it == Free } < 2) Thread.sleep(20)
        return log.snapshot()
    }

    @Test
    fun transcribesTwoUtterances() {
        // Segments alternate silence and tone, so the tones lie at 100–300, 500–700, 900–1100,
        // 1900–2100 and 2300–2500 ms. The 800 ms gap splits them into two sentences, of three
        // words and two words.
        val uri = wav(folder.newFile("two.wav"), pcm(100, 200, 200, 200, 200, 200, 800, 200, 200, 200, 600))
        val engine = transcriber()
        val running = mutableListOf<Boolean>()
        // stillTranscribing is sampled inside each TextReceived callback, and every sample must be
        // true.
        val states = run(engine, uri, StateLog { if (it is TextReceived) running += engine.stillTranscribing })

        assertEquals(Free, states.first())
        assertEquals(FileTranscriberState.Loading, states[1])
        val progress = states.filterIsInstance<TextReceived>().map { it.progress }
        assertTrue(progress.isNotEmpty() && progress.all { it <= 100.0 })
        // Progress must never go down between texts.
        assertEquals(progress.sorted(), progress)
        assertTrue(running.all { it })
        val finished = states.filterIsInstance<TranscribeFinished>().single()
        assertEquals("word1 word2 word3. word4 word5.", finished.text.toString())
        assertEquals(100.0, finished.progress, 0.0)
        assertEquals(listOf(100L to 300L, 500L to 700L, 900L to 1100L, 1900L to 2100L, 2300L to 2500L),
            words(finished.text).map { it.startTime to it.endTime })
        assertEquals(Free, states.last())
        // TranscribeFinished must come directly before the final Free.
        assertTrue(states.indexOf(finished) == states.size - 2)
    }

    @Test
    fun stopWhileRunningCancels() {
        // 61 segments of 200 ms give 30 tone bursts over 12.2 s, long enough that the first text
        // arrives well before the end.
        val uri = wav(folder.newFile("long.wav"), pcm(*IntArray(61) { 200 }))
        val engine = transcriber()
        // Stopped from the first text's callback, so the server can't have completed yet.
        val states = run(engine, uri, StateLog { if (it is TextReceived) engine.stop() })
        assertEquals(listOf(TranscribeCanceled, Free), states.takeLast(2))
        assertTrue(states.none { it is TranscribeFinished || it is TranscribeError })
    }

    @Test
    fun errorsEndInTranscribeError() {
        val uri = wav(folder.newFile("a.wav"), pcm(100, 200, 300))
        // Binding port 0 and closing the socket leaves a port with nothing listening on it, so the
        // connection fails.
        val freePort = ServerSocket(0).use { it.localPort }
        val unreachable = run(transcriber(port = freePort), uri, StateLog())
        assertTrue(unreachable.filterIsInstance<TranscribeError>().single().e is ServerUnreachableException)

        // The stub refuses a blank token, and the refusal must come out as a server-side
        // transcription error.
        val refused = run(transcriber(token = " "), uri, StateLog())
        assertTrue(refused.filterIsInstance<TranscribeError>().single().e is ServerTranscribeException)

        // For a file that does not exist, only the arrival of some TranscribeError is checked, not
        // its type.
        val missing = run(transcriber(), android.net.Uri.fromFile(File(folder.root, "missing.wav")), StateLog())
        assertTrue(missing.filterIsInstance<TranscribeError>().isNotEmpty())
    }

    @Test
    fun progressOfShortFileStaysBelowHundredUntilFinished() {
        // 1.5 s: 48,000 bytes of audio, whose last word ends at 1400 ms.
        val uri = wav(folder.newFile("short.wav"), pcm(600, 200, 400, 200, 100))
        val states = run(transcriber(), uri, StateLog())
        val progress = states.filterIsInstance<TextReceived>().map { it.progress }
        assertTrue(progress.isNotEmpty() && progress.all { it < 100.0 })
        // 93.33 is 1400 ms out of 1500 ms as a percentage, to two decimals; only
        // TranscribeFinished reaches 100.
        assertEquals(93.33, progress.last(), 0.0)
        assertEquals(100.0, states.filterIsInstance<TranscribeFinished>().single().progress, 0.0)
    }
}
