/*
 * Checks that both kinds of builder refuse to build without service params, with the exact message
 * from the file builder, and that once params are set each builder returns its own engine type.
 */
package ir.brareren.ai.asr

import ir.brareren.ai.asr.model.ServiceParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BuilderTest {

    @Test
    fun buildNeedsServiceParams() {
        val error = assertThrows(Exception::class.java) { AsrEngine.builder().asFileTranscriber().build() }
        assertEquals("Calling `setServiceParams` on the builder is obligatory!", error.message)
        // Setting another option, such as the text separator, does not stand in for the required
        // service params.
        assertThrows(Exception::class.java) { AsrEngine.builder().asVoiceTranscriber().setTextSeparator(" ").build() }
    }

    @Test
    fun eachBuilderGivesItsEngine() {
        val params = ServiceParams("token")
        val file = AsrEngine.builder().asFileTranscriber().setServiceParams(params).setCompletionTimeout(100).build()
        val voice = AsrEngine.builder().asVoiceTranscriber().setServiceParams(params).setTextSeparator("\n").build()
        assertTrue(file is FileTranscriber)
        assertTrue(voice is VoiceTranscriber)
    }
}
