package ir.brareren.ai.asr

import android.net.Uri
import ir.brareren.ai.asr.config.AudioRecorderConfigurations
import ir.brareren.ai.asr.core.audiorecorder.wave.WaveHeaderWriter
import ir.brareren.ai.asr.model.ServiceParams
import ir.brareren.ai.asr.model.state.AsrState
import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.model.temporal.TemporalStringGroup
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail

/** 16 kHz 16-bit mono PCM: segments alternate silence and a 440 Hz tone, starting with silence. */
fun pcm(vararg millis: Int): ByteArray {
    // 16 kHz × 2 bytes is 32 bytes per millisecond; pcm(200) is 6,400 bytes.
    val buffer = ByteBuffer.allocate(millis.sum() * 32).order(ByteOrder.LITTLE_ENDIAN)
    millis.forEachIndexed { index, length ->
        repeat(length * 16) { n ->
            buffer.putShort(if (index % 2 == 0) 0 else (8000 * sin(2 * Math.PI * 440 * n / 16000)).toInt().toShort())
        }
    }
    return buffer.array()
}

/** Writes the PCM as a WAV file, its header by the library's own writer. */
fun wav(file: File, pcm: ByteArray): Uri {
    // Raw PCM first: writeHeader then puts the header in front of what is already in the file.
    file.writeBytes(pcm)
    val uri = Uri.fromFile(file)
    runBlocking { WaveHeaderWriter(Dispatchers.IO, AudioRecorderConfigurations.default, uri).writeHeader() }
    return uri
}

/** The words of a transcript: its sentences' units, without their closing periods. */
fun words(text: TemporalString) = (text as TemporalStringGroup).children!!
    .flatMap { (it as TemporalStringGroup).children!! }.filter { it.content.startsWith("word") }

fun params(port: Int, token: String = "test-token") = ServiceParams(token, endPoint = "localhost:$port")

/** Records every state and lets a test wait for one. */
class StateLog<S : AsrState>(private val onState: (S) -> Unit = {}) : AsrStateCallback<S> {
    private val states = mutableListOf<S>()

    override fun onStateChanged(state: S) {
        // Callbacks come from engine threads while the test thread takes snapshots.
        synchronized(states) { states += state }
        // Runs outside the lock, so a callback that calls into the engine doesn't hold it.
        onState(state)
    }

    fun snapshot(): List<S> = synchronized(states) { states.toList() }

    inline fun <reified T : S> await(seconds: Long = 20): T {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            // A state logged before the call counts, so a state that has already passed still
            // returns at once.
            snapshot().filterIsInstance<T>().firstOrNull()?.let { return it }
            Thread.sleep(20)
        }
        fail("no ${T::class.simpleName} in ${snapshot()}")
        // fail returns Unit; the throw gives the function its T type.
        throw AssertionError()
    }
}
