/*
 * Runs the voice transcriber end to end under Robolectric. ShadowAudioRecord reads from a fake
 * Microphone that delivers queued PCM in real time, and the engine talks to a local stub speech
 * service. The tests cover state order, the transcript and word times measured against the sound
 * actually recorded, the WAV written to disk, pause and resume, stop while paused, a missing
 * output folder, cancellation by the duration limit, and cancel followed by a new start. The
 * engine works on its own threads, so tests wait by polling the state logs.
 */
package ir.brareren.ai.asr

import android.net.Uri
import ir.brareren.ai.asr.config.AudioRecorderConfigurations
import ir.brareren.ai.asr.core.audiorecorder.AudioRecorderImpl
import ir.brareren.ai.asr.core.audiorecorder.exception.OutputPathNotFoundException
import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecorderState
import ir.brareren.ai.asr.core.audiorecorder.wave.WaveRecorder
import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState.Free
import ir.brareren.ai.asr.model.state.VoiceTranscriberState.RecordFinished
import ir.brareren.ai.asr.model.state.VoiceTranscriberState.RecordPaused
import ir.brareren.ai.asr.model.state.VoiceTranscriberState.Recording
import ir.brareren.ai.asr.model.state.VoiceTranscriberState.TextReceived
import ir.brareren.ai.asr.model.state.VoiceTranscriberState.TranscribeFinished
import ir.brareren.ai.asr.model.state.VoiceTranscriberState.TranscribePaused
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import stubs.SpeechServiceStub

@RunWith(RobolectricTestRunner::class)
class VoiceTranscriberTest {

    /** The microphone: plays queued PCM at 32,000 bytes a second, then silence, and keeps what it gave. */
    private class Microphone : ShadowAudioRecord.AudioRecordSource {
        /**
         * Holds everything ever played and is never trimmed; played indexes into it.
         */
        private val queue = ByteArrayOutputStream()
        /**
         * Every byte handed to the recorder, including the padding silence, so the WAV data can be
         * compared with it.
         */
        val fed = ByteArrayOutputStream()
        /**
         * How far reads have got into queue. It is capped at the queue size, so awaitPlayed can
         * end.
         */
        private var played = 0
        /**
         * Set on the first read; zero means no read has happened yet.
         */
        private var startNanos = 0L

        @Synchronized
        fun play(pcm: ByteArray) = queue.write(pcm)

        /**
         * Returns once reads have taken every queued byte. The recorder may still hold some of
         * them unwritten.
         */
        fun awaitPlayed() {
            while (synchronized(this) { played < queue.size() }) Thread.sleep(10)
        }

        override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            if (startNanos == 0L) startNanos = System.nanoTime()
            // The time at which fed plus this read is due at 32,000 bytes a second, minus the time
            // already elapsed. For example, with 8,000 bytes fed and a read of 8,000, the read
            // returns no earlier than 0.5 s after the first read.
            val wait = (fed.size() + size) * 1_000_000_000L / 32000 - (System.nanoTime() - startNanos)
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            synchronized(this) {
                val queued = queue.toByteArray()
                // Past the end of the queue the buffer is filled with zeros, which is silence.
                for (i in 0 until size) buffer[offset + i] = queued.getOrElse(played + i) { 0 }
                played = minOf(played + size, queued.size)
                fed.write(buffer, offset, size)
            }
            // Every read is reported as full, so the recorder never sees a short read.
            return size
        }
    }

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var stub: SpeechServiceStub
    private val microphone = Microphone()
    private lateinit var engine: VoiceTranscriber
    private val log = StateLog<VoiceTranscriberState>()
    private val progress = StateLog<VoiceTranscriberRecordingProgressState>()

    @Before
    fun setUp() {
        stub = SpeechServiceStub().start()
        ShadowAudioRecord.setSource(microphone)
        // The builder gets the stub's bound port and the default test token.
        engine = AsrEngine.builder().asVoiceTranscriber().setServiceParams(params(stub.boundPort)).build()
        engine.stateCallback = log
        engine.recordingStateCallback = progress
    }

    @After
    fun tearDown() {
        engine.release()
        stub.stop()
    }

    /** Start and end (ms) of each burst of sound in 16 kHz 16-bit PCM. */
    private fun bursts(pcm: ByteArray): List<Pair<Long, Long>> {
        // Samples with a magnitude of at least 1000 count as loud. A loud sample less than 1600
        // samples (100 ms) after a run's last loud sample extends that run, which bridges the
        // tone's zero crossings. Sample indexes divide by 16 to give ms, and the end index gets
        // +1. For example, a tone on samples 3201..6399 gives 200 to 400.
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val loud = (0 until samples.limit()).filter { kotlin.math.abs(samples[it].toInt()) >= 1000 }
        return loud.fold(mutableListOf<LongArray>()) { runs, i ->
            if (runs.isNotEmpty() && i - runs.last()[1] < 1600) runs.last()[1] = i.toLong() else runs += longArrayOf(i.toLong(), i.toLong())
            runs
        }.map { it[0] / 16 to (it[1] + 1) / 16 }
    }

    /**
     * Waits for the recorder to finish the file on its own thread, checks its 44-byte WAV header
     * against its size and returns its bytes.
     */
    private fun assertWav(file: File): ByteArray {
        var tries = 0
        // The header is written into the file only after the PCM, on the recorder's thread, so
        // this polls up to 500 × 20 ms for "RIFF" to appear.
        while (String(file.readBytes().copyOf(4)) != "RIFF" && tries++ < 500) Thread.sleep(20)
        val bytes = file.readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size is the file size minus 8, and the data size is the file size minus 44.
        assertEquals(bytes.size - 8, header.getInt(4))
        assertEquals(bytes.size - 44, header.getInt(40))
        return bytes
    }

    @Test
    fun recordsIntoWavAndTranscribes() {
        val file = File(folder.root, "voice.wav")
        // Tones at 200–400, 600–800 and 1000–1200 ms, followed by 600 ms of silence.
        microphone.play(pcm(200, 200, 200, 200, 200, 200, 600))
        engine.start(Uri.fromFile(file))
        log.await<Recording>()
        assertTrue(engine.isInRecording())
        // Text must arrive while recording is still going on.
        log.await<TextReceived>()
        // Stopping only after every queued byte was read means all the speech reaches the
        // recorder.
        microphone.awaitPlayed()
        engine.stop()
        val finished = log.await<TranscribeFinished>()
        log.await<RecordFinished>()
        while (log.snapshot().last() != Free) Thread.sleep(20)
        assertFalse(engine.isInRecording())

        val states = log.snapshot()
        assertEquals(listOf(Free, VoiceTranscriberState.Loading, Recording), states.take(3))
        // The first text comes before RecordFinished, so transcription runs alongside recording.
        assertTrue(states.indexOfFirst { it is TextReceived } < states.indexOfFirst { it is RecordFinished })
        assertEquals("word1 word2 word3.", finished.text.toString())
        assertEquals(listOf(200L to 400L, 600L to 800L, 1000L to 1200L), words(finished.text).map { it.startTime to it.endTime })
        val durations = progress.snapshot().map { it.currentDuration }
        assertEquals(durations.sorted(), durations)
        assertTrue(progress.snapshot().any { it.amplitude > 1000 } && progress.snapshot().all { it.maxAmplitude > 0 })

        val bytes = assertWav(file)
        val recorded = bytes.copyOfRange(44, bytes.size)
        // The last reported duration equals the data bytes divided by 32 per ms; for example,
        // 64,000 bytes give 2000 ms.
        assertEquals(durations.last(), recorded.size * 1000L / 32000)
        assertEquals(states.filterIsInstance<RecordFinished>().single().totalDuration, durations.last())
        // The WAV data must match the start of what the microphone gave: nothing dropped and
        // nothing reordered.
        assertArrayEquals(microphone.fed.toByteArray().copyOf(recorded.size), recorded)
    }

    @Test
    fun pausesAndResumes() {
        val file = File(folder.root, "paused.wav")
        // pause() before start and resume() while recording both return false.
        assertFalse(engine.pause())
        microphone.play(pcm(200, 200, 200, 200, 600))
        engine.start(Uri.fromFile(file))
        assertFalse(engine.resume())
        microphone.awaitPlayed()
        Thread.sleep(100) // between two reads of 250 ms, as a person's pause would fall
        assertTrue(engine.pause())
        val paused = log.await<RecordPaused>()
        assertFalse(engine.isInRecording())
        // The paused state's duration matches what the engine reports.
        assertEquals(paused.currentDuration, engine.recordingDuration)
        // A pause closes the sentence: TranscribePaused carries the text so far, ending in a
        // period.
        assertEquals("word1 word2.", log.await<TranscribePaused>().text.toString())
        Thread.sleep(300)

        assertTrue(engine.resume())
        // The second clip has tones at 100–300 and 500–700 ms after the resume.
        microphone.play(pcm(100, 200, 200, 200, 600))
        microphone.awaitPlayed()
        engine.stop()
        val text = log.await<TranscribeFinished>().text
        assertEquals("word1 word2. word1 word2.", text.toString())
        assertTrue(log.snapshot().indexOfLast { it == Recording } > log.snapshot().indexOf(paused))
        val found = words(text).map { it.startTime to it.endTime }
        val expected = bursts(file.readBytes().copyOfRange(44, file.length().toInt()))
        assertEquals(4, expected.size)
        // Words after the resume are timed from the start of the recording, so they begin at or
        // after the duration recorded before the pause.
        assertTrue(found[2].first >= paused.currentDuration)
        found.zip(expected).forEach { (word, burst) ->
            assertTrue("$found ~ $expected", burst.first - word.first in 0..19 && word.second - burst.second in 0..20)
        }
    }

    @Test
    fun silenceAfterResumeAddsNoText() {
        // Resumes from inside the TranscribePaused callback, the earliest moment a user could.
        val log = StateLog<VoiceTranscriberState> { if (it is TranscribePaused) engine.resume() } // as soon as a user may
        engine.stateCallback = log
        microphone.play(pcm(200, 200, 200, 200, 600))
        engine.start()
        microphone.awaitPlayed()
        Thread.sleep(100) // between two reads, as in pausesAndResumes
        assertTrue(engine.pause())
        log.await<TranscribePaused>()
        // 800 ms of silence after the resume must leave the transcript as only the first sentence.
        microphone.play(pcm(800))
        microphone.awaitPlayed()
        engine.stop()
        assertEquals("word1 word2.", log.await<TranscribeFinished>().text.toString())
    }

    @Test
    fun stopWhilePausedLeavesWav() {
        val file = File(folder.root, "stopped-paused.wav")
        microphone.play(pcm(200, 200, 200, 200, 600))
        engine.start(Uri.fromFile(file))
        microphone.awaitPlayed()
        Thread.sleep(100) // between two reads, as in pausesAndResumes
        assertTrue(engine.pause())
        log.await<TranscribePaused>()
        engine.stop()
        assertEquals("word1 word2.", log.await<TranscribeFinished>().text.toString())
        // The file must hold more than one second (32,000 bytes) of audio after the header. About
        // 1400 ms was played before the pause.
        assertTrue(assertWav(file).size > 44 + 32000)
    }

    @Test
    fun startIntoMissingFolderIsRecordError() {
        // The folder does not exist, so opening the output stream fails with
        // OutputPathNotFoundException.
        engine.start(Uri.fromFile(File(folder.root, "missing/voice.wav")))
        val error = log.await<VoiceTranscriberState.RecordError>()
        assertTrue(error.e is OutputPathNotFoundException)
        while (log.snapshot().last() != Free) Thread.sleep(20)
        // Exactly Free, Loading, the error and Free: no Recording state comes in between.
        assertEquals(listOf(Free, VoiceTranscriberState.Loading, error, Free), log.snapshot())

        val file = File(folder.root, "voice.wav")
        // The engine must work again after the error. Stopping straight away is cut off by the
        // duration limit, yet the file still gets a valid header.
        engine.start(Uri.fromFile(file))
        log.await<Recording>()
        engine.stop()
        log.await<VoiceTranscriberState.RecordCanceledByDurationLimit>()
        assertWav(file)
    }

    @Test
    fun shortRecordingIsCanceledByDurationLimit() {
        // 500 ms of audio is stopped short of the limit, so neither RecordFinished nor
        // TranscribeFinished may follow.
        microphone.play(pcm(100, 200, 200))
        engine.start()
        microphone.awaitPlayed()
        engine.stop()
        log.await<VoiceTranscriberState.RecordCanceledByDurationLimit>()
        assertTrue(log.snapshot().none { it is RecordFinished || it is TranscribeFinished })
    }

    @Test
    fun recorderStartsAgainAfterCancel() {
        val config = AudioRecorderConfigurations.default
        // The recorder is driven directly, without the engine or the transcriber.
        val recorder = AudioRecorderImpl(config, WaveRecorder(Dispatchers.Default, Dispatchers.IO, config))
        val states = LinkedBlockingQueue<AudioRecorderState>()
        // Each wait polls for up to 5 s per state and skips other states. A timeout returns null,
        // which ends the sequence, so first throws.
        fun await(state: AudioRecorderState) = generateSequence { states.poll(5, TimeUnit.SECONDS) }.first { it == state }
        recorder.stateCallback = { states += it }
        recorder.start()
        await(AudioRecorderState.Recording)
        recorder.cancel()
        await(AudioRecorderState.Cancelled)
        Thread.sleep(500) // the cancelled recording's last read ends
        recorder.start()
        await(AudioRecorderState.Recording)
        recorder.release()
    }

    @Test
    fun cancelStopsRecordingAndStartRecordsAgain() {
        engine.start()
        log.await<Recording>()
        engine.cancel()
        // isInRecording must already be false when cancel returns.
        assertFalse(engine.isInRecording())
        while (log.snapshot().last() != Free) Thread.sleep(20)
        val before = progress.snapshot().size
        // Once Free is back, no more progress updates may arrive.
        Thread.sleep(300)
        assertEquals(before, progress.snapshot().size)

        engine.start()
        // Waits for a second Recording, the one from the new start.
        while (log.snapshot().count { it == Recording } < 2) Thread.sleep(20)
        assertTrue(engine.isInRecording())
    }
}
