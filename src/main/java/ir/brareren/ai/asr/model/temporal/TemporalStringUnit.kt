/*
 * Holds one piece of text with its start and end time as an immutable value, and every operation
 * returns a copy. Joining two units concatenates their text with no separator, while joining with
 * a group gives a new group that this unit leads.
 */
package ir.brareren.ai.asr.model.temporal

import ir.brareren.ai.asr.utils.GSON

data class TemporalStringUnit(
    override val content: String,
    override val startTime: Long,
    override val endTime: Long
) : TemporalString {

    override val json: String
        get() = GSON.toJson(this)

    override fun adjustTimestamps(value: Long) =
        copy(startTime = startTime + value, endTime = endTime + value)

    override fun clone(): TemporalStringUnit = copy()

    /**
     * Example: ("hi",0,5) + (" there",5,9) gives ("hi there",0,9); the start time stays and the
     * end time comes from the other unit.
     */
    override fun plus(other: TemporalString?): TemporalString =
        if (other == null) copy()
        else {
            if (other is TemporalStringGroup) {
                TemporalStringGroup(mutableListOf<TemporalString>(this).also {
                    other.children?.let { c -> it.addAll(c) }
                }, other.textSeparator)
            } else copy(content = content + other.content, endTime = other.endTime)
        }

    /**
     * Only the text grows here; both times stay unchanged.
     */
    override fun plus(trailer: String) = copy(content = content + trailer)

    override fun toString(): String = content

    override fun equals(other: Any?): Boolean {
        if (other is TemporalString) {
            return other.content == content &&
                    other.startTime == startTime &&
                    other.endTime == endTime
        }
        return super.equals(other)
    }

    override fun hashCode(): Int =
        31 * (31 * content.hashCode() + startTime.hashCode()) + endTime.hashCode()

    companion object {
        /** Decodes the JSON into a [TemporalStringUnit]. */
        fun fromJson(json: String?): TemporalStringUnit =
            if (json == null || json.isBlank())
                // Null or blank JSON yields an empty unit at time zero.
                TemporalStringUnit("", startTime = 0, endTime = 0)
            else
                GSON.fromJson(json, TemporalStringUnit::class.java)
    }

}
