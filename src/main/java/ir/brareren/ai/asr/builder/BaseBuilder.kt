/*
 * Shared fluent setup for engine builders. Each setter stores one value and returns the builder.
 * Subclasses call getTranscriberConfigurations from build to bundle the service parameters,
 * timeout and separator into one TranscriberConfigurations.
 */
package ir.brareren.ai.asr.builder

import ir.brareren.ai.asr.AsrEngine
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.model.ServiceParams
import ir.brareren.ai.asr.model.state.AsrState

abstract class BaseBuilder<S : AsrState, out T : AsrEngine<S>> {

    /**
     * Has no default, so setServiceParams must be called before build.
     */
    private lateinit var serviceParams: ServiceParams
    private var completionTimeout: Long = 3500L
    private var textSeparator = " "


    protected fun getTranscriberConfigurations(): TranscriberConfigurations {
        // Without it, build fails with a plain Exception, not a typed one.
        if (!this::serviceParams.isInitialized) throw Exception("Calling `setServiceParams` on the builder is obligatory!")
        return TranscriberConfigurations(
            serviceParams.endPoint,
            serviceParams.service,
            serviceParams.token,
            completionTimeout,
            textSeparator
        )
    }

    /**
     * The setter returns the base type, but build is declared on that type, so a chain still ends
     * in the concrete engine type T.
     */
    fun setServiceParams(serviceParams: ServiceParams): BaseBuilder<S, T> {
        this.serviceParams = serviceParams
        return this
    }

    fun setCompletionTimeout(completionTimeout: Long): BaseBuilder<S, T> {
        this.completionTimeout = completionTimeout
        return this
    }

    fun setTextSeparator(textSeparator: String): BaseBuilder<S, T> {
        this.textSeparator = textSeparator
        return this
    }


    abstract fun build(): T
}
