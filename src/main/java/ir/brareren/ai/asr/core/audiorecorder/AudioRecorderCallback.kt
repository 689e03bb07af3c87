/*
 * Declares the listener shapes for the audio recorder: one receives each new state, the other each
 * progress update.
 */
package ir.brareren.ai.asr.core.audiorecorder

import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecorderState
import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecordingProgress

typealias AudioRecorderStateCallback = (AudioRecorderState) -> Unit

typealias AudioRecordingProgressStateCallback = (AudioRecordingProgress) -> Unit
