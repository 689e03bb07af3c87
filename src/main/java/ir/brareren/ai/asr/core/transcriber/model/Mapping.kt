/*
 * Converts a streaming recognition response into a timed string: only the first alternative of the
 * first result is read, and its words are joined by spaces; a response missing either yields an
 * empty unit from 0 to 0.
 */
package ir.brareren.ai.asr.core.transcriber.model

import ai.voice.asr.v1.SpeechOuterClass
import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.model.temporal.TemporalStringGroup
import ir.brareren.ai.asr.model.temporal.TemporalStringUnit

val SpeechOuterClass.StreamingRecognizeResponse.temporalString: TemporalString
    get() {
        return resultsList.firstOrNull()?.alternativesList?.firstOrNull()?.let {
            TemporalStringGroup(
                // Tags like <...> are stripped from each word; words left blank are dropped
                it.wordsList?.map { word ->
                    TemporalStringUnit(
                        word.word.replace(Regex("<.*?>"), ""),
                        word.startTime?.millis ?: 0,
                        word.endTime?.millis ?: 0
                    )
                }?.filter { !it.isBlank() },
                " "
            )
        } ?: TemporalStringUnit(
            content = "",
            startTime = 0,
            endTime = 0
        )
    }

/**
 * Whole milliseconds from seconds plus nanos: for example, 2 s and 750,000,000 ns give 2000 + 750
 * = 2750, and any sub-millisecond nanos are dropped by integer division.
 */
private val SpeechOuterClass.Duration.millis: Long
    get() = (this.seconds * 1000 + this.nanos / 1_000_000)
