/*
 * Bundles a token with an endpoint and service name, both defaulted.
 */
package ir.brareren.ai.asr.model

data class ServiceParams(
    val token: String,
    val endPoint: String = "api.speech-service.example:443",
    val service: String = "general"
)
