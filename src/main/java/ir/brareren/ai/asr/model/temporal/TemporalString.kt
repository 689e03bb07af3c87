/*
 * Declares a character sequence tied to a start and end time, with character access passed to
 * content and added operations for joining, shifting times, cloning and JSON; empty is a childless
 * group with no separator.
 */
package ir.brareren.ai.asr.model.temporal

interface TemporalString : CharSequence {
    val content: String
    val startTime: Long
    val endTime: Long
    override val length: Int
        get() = content.length
    val json: String

    override fun get(index: Int) = content[index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        content.subSequence(startIndex, endIndex)

    operator fun plus(other: TemporalString?): TemporalString
    operator fun plus(trailer: String): TemporalString
    fun adjustTimestamps(value: Long): TemporalString

    public fun clone() : TemporalString

    companion object {
        val empty: TemporalString = TemporalStringGroup(emptyList(), "")
    }
}
