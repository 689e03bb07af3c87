/*
 * Holds internal constants: the WAVE header size in bytes and integer codes for the recorder
 * states.
 */
package ir.brareren.ai.asr.core.audiorecorder.utils

internal const val WAVE_HEADER_SIZE = 44

/**
 * The seven distinct codes, zero to six, pair by name with the seven AudioRecorderState cases.
 */
internal const val INTERNAL_STATE_FREE = 0
internal const val INTERNAL_STATE_RECORDING = 1
internal const val INTERNAL_STATE_PAUSED = 2
internal const val INTERNAL_STATE_FINISHED = 3
internal const val INTERNAL_STATE_CANCELLED_BY_DURATION = 4
internal const val INTERNAL_STATE_CANCELLED = 5
internal const val INTERNAL_STATE_ERROR = 6
