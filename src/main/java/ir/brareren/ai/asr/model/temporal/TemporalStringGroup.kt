/*
 * Combines timed strings into one: content joins the child texts with the separator, and the span
 * runs from the first child's start to the last child's end. The plus operators, union and
 * adjustTimestamps each build a new group and leave this one as it is. Both union and plus with
 * another group take in that group's children, so nesting is flattened by one level. Equality and
 * hashing look only at text and times, so a group and a unit with the same values compare equal.
 */
package ir.brareren.ai.asr.model.temporal

import ir.brareren.ai.asr.utils.GSON

/**
 * A group of [TemporalString] objects for combining into a single string.
 *
 * @property children The [TemporalString] objects in this group.
 * @property textSeparator The separator between the texts of the `children`.
 */
class TemporalStringGroup(
    val children: List<TemporalString>? = null,
    val textSeparator: String = "\n",
) : TemporalString {

    /**
     * Adding a separator and then trimming removes whitespace at both ends, and every " ." becomes
     * "."; for children "a" and "b ." with "\n", "a\nb .\n" becomes "a\nb.".
     */
    override val content: String
        get() = ((children?.joinToString(separator = textSeparator) { it.content } ?: "") + textSeparator)
            .trim().replace(" .", ".")
    /**
     * Null or empty children give 0 here and in endTime.
     */
    override val startTime: Long
        get() = children?.firstOrNull()?.startTime ?: 0
    override val endTime: Long
        get() = children?.lastOrNull()?.endTime ?: 0
    override val json: String
        get() = GSON.toJson(this)

    /**
     * Each child is cloned and then shifted, so the result holds new children while this group
     * keeps its own.
     */
    override fun adjustTimestamps(value: Long): TemporalStringGroup =
        TemporalStringGroup(children?.map { it.clone().adjustTimestamps(value) }, textSeparator)

    override fun clone(): TemporalStringGroup = TemporalStringGroup(children, textSeparator)

    override fun plus(other: TemporalString?): TemporalString =
        if (other == null) TemporalStringGroup(children, textSeparator)
        else {
            if (other is TemporalStringGroup) {
                val mergedChildren: List<TemporalString> = mutableListOf<TemporalString>().also {
                    children?.let { c -> it.addAll(c) }
                    other.children?.let { c -> it.addAll(c) }
                }
                // When neither group has children, the result gets null children rather than an
                // empty list; the separator is always taken from this group.
                TemporalStringGroup(mergedChildren.takeIf { it.isNotEmpty() }, textSeparator)
            } else {
                val mergedChildren: List<TemporalString> = mutableListOf<TemporalString>().also {
                    children?.let { c -> it.addAll(c) }
                    it.add(other)
                }
                TemporalStringGroup(mergedChildren, textSeparator)
            }
        }

    /**
     * The trailer becomes a zero-length unit at this group's end time, so content puts a separator
     * in front of it.
     */
    override fun plus(trailer: String): TemporalString =
        this + TemporalStringUnit(content = trailer, startTime = endTime, endTime = endTime)

    override fun toString(): String = content

    override fun equals(other: Any?): Boolean {
        if (other is TemporalString) {
            return other.content == content &&
                    other.startTime == startTime &&
                    other.endTime == endTime
        }
        return super.equals(other)
    }

    /**
     * Hashes what equals compares, as TemporalStringUnit does, so equal objects hash alike.
     */
    override fun hashCode(): Int =
        31 * (31 * content.hashCode() + startTime.hashCode()) + endTime.hashCode()

    companion object {
        /** Decodes the JSON into a [TemporalStringGroup]. */
        fun fromJson(json: String?): TemporalStringGroup =
            if (json == null || json.isBlank()) TemporalStringGroup(emptyList(), "")
            else GSON.fromJson(json, TemporalStringGroup::class.java)


        /** Unites the strings into one group, flattening nested groups by one level. */
        fun union(
            list: Collection<TemporalString>, textSeparator: String
        ): TemporalStringGroup = TemporalStringGroup(
            mutableListOf<TemporalString>().also { children ->
                list.forEach {
                    // Only one level is flattened: a group found among a group's children is added
                    // whole.
                    when (it) {
                        is TemporalStringGroup -> it.children?.let { c -> children.addAll(c) }
                        else -> children.add(it)
                    }
                }
            },
            textSeparator = textSeparator
        )
    }

}
