/*
 * Serializes a value as an object holding its runtime class name under CLASSNAME and its data
 * under DATA. Deserializing reads that name, loads the class, checks it against the requested
 * type, and decodes DATA as that class.
 */
package ir.brareren.ai.asr.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

// Stores the runtime class name next to the data so the concrete type can be restored.
internal class InterfaceAdapter<T> : JsonSerializer<T>, JsonDeserializer<T> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): T {
        val jsonObject: JsonObject = json.asJsonObject
        val jsonPrimitive = jsonObject.get(CLASSNAME) as JsonPrimitive
        val className: String = jsonPrimitive.asString
        val clazz: Class<T> = getClassInstance(className)
        val expectedType = TypeToken.get(typeOfT).rawType
        // Rejects a stored class outside the requested type, such as java.lang.String when
        // TemporalString is asked for.
        if (!expectedType.isAssignableFrom(clazz)) {
            throw JsonParseException("Type $className is not a subtype of ${expectedType.name}")
        }
        return context.deserialize(jsonObject.get(DATA), clazz)
    }

    override fun serialize(
        src: T,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        val jsonObject = JsonObject()
        // A null src records java.lang.Object as its class name.
        jsonObject.addProperty(CLASSNAME, (src ?: Object()).javaClass.name)
        jsonObject.add(DATA, context.serialize(src))
        return jsonObject
    }

    fun getClassInstance(className: String): Class<T> {
        try {
            // Passing false loads the class without running its static initializers; deserialize
            // checks the unchecked cast afterwards.
            return Class.forName(className, false, javaClass.classLoader) as Class<T>
        } catch (e: ClassNotFoundException) {
            // A class that cannot be found surfaces as a JsonParseException carrying the original
            // message.
            throw JsonParseException(e.message)
        }
    }

    companion object {
        private const val CLASSNAME = "CLASSNAME"
        private const val DATA = "DATA"
    }
}
