/*
 * Runs blocking FileInputStream calls on the given dispatcher, so the calling coroutine suspends
 * instead of blocking its thread.
 */
package ir.brareren.ai.asr.utils

import java.io.FileInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Returns the byte count read, or -1 at end of stream.
 */
suspend fun FileInputStream.readSuspending(dispatcher: CoroutineDispatcher, bytes: ByteArray): Int = withContext(dispatcher) { read(bytes) }

suspend fun FileInputStream.skipSuspending(dispatcher: CoroutineDispatcher, n: Long) = withContext(dispatcher) { skip(n) }

suspend fun FileInputStream.closeSuspending(dispatcher: CoroutineDispatcher) = withContext(dispatcher) { close() }

suspend fun FileInputStream.availableSuspending(dispatcher: CoroutineDispatcher) = withContext(dispatcher) { available() }
