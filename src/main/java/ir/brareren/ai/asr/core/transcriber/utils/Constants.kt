package ir.brareren.ai.asr.core.transcriber.utils

// alternative Rule:
//  Free --(The system internal sockets is connected) -->|
//  Loading --(The client should push audio in this time)-->|
//  ([inside loop] TextReceived --(Receiving text chunks from the server)-->|)
//  Complete(The server announces that the session is finished)
const val INTERNAL_STATE_INITIALIZED = 0

// == Loading for client
const val INTERNAL_STATE_READY = 1

// == Error for client
const val INTERNAL_STATE_ERROR = 2

/**
 * The client ended the session and no peer completion has been seen yet.
 */
const val INTERNAL_STATE_FINISHED_BY_CLIENT = 3

// == Complete when receiving
const val INTERNAL_STATE_COMPLETED_BY_PEER = 4

// == Complete with cancel
const val INTERNAL_STATE_CANCELLED = 5

/**
 * Set when a watchdog timeout ends the session.
 */
const val INTERNAL_STATE_FORCE_FINISHED_BY_TIMEOUT = 6

/**
 * Terminal state after resources are released.
 */
const val INTERNAL_STATE_RELEASED = 7
