/*
 * Bundle of service connection values and text settings handed to engine implementations.
 */
package ir.brareren.ai.asr.config

class TranscriberConfigurations(
    val endPoint: String,
    val service: String,
    val token: String,
    val completionTimeout: Long,
    val textSeparator: String
)
