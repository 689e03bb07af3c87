/*
 * Builds one shared Gson in which TemporalString values pass through InterfaceAdapter, keeping
 * their concrete class in the JSON.
 */
package ir.brareren.ai.asr.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ir.brareren.ai.asr.model.temporal.TemporalString

val GSON: Gson =
        GsonBuilder()
                .registerTypeAdapter(TemporalString::class.java, InterfaceAdapter<Any>())
                .create()
