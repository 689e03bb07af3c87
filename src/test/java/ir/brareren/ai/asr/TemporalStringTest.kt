/*
 * Checks the temporal string model. Units and groups are joined with plus, where a group supplies
 * its separator. The timing of the result runs from the first start to the last end.
 * adjustTimestamps returns shifted copies and leaves the originals alone, and union makes one
 * group out of several items. The JSON round trip keeps both values and concrete classes. Equality
 * and hash codes follow content and times, not nesting.
 */
package ir.brareren.ai.asr

import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.model.temporal.TemporalStringGroup
import ir.brareren.ai.asr.model.temporal.TemporalStringUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TemporalStringTest {

    private val hello = TemporalStringUnit("hello", 0, 400)
    private val world = TemporalStringUnit("world", 500, 900)

    @Test
    fun joinsWithSeparatorAndTrailingPeriod() {
        // Adding a unit to a group joins it with the group's separator. Adding "." appends the
        // period with no separator.
        val sentence = TemporalStringGroup(listOf(hello), " ") + world + "."
        assertEquals("hello world.", sentence.content)
        assertEquals(0L to 900L, sentence.startTime to sentence.endTime)
        assertEquals(TemporalStringUnit("hello.", 0, 400), hello + ".")
        // Unit plus unit concatenates the content with no separator and spans from 0 to 900.
        assertEquals(TemporalStringUnit("helloworld", 0, 900), hello + world)
        // A unit plus a group takes the group's separator, here "\n".
        val joined = hello + TemporalStringGroup(listOf(world), "\n")
        assertEquals("hello\nworld", joined.content)
        assertEquals("", TemporalString.empty.content)
    }

    @Test
    fun adjustsTimestampsAndUnites() {
        val first = TemporalStringGroup(listOf(hello), " ")
        // Shifting by 1000 moves 500–900 to 1500–1900 in the returned copy, while world itself
        // keeps 500.
        val second = TemporalStringGroup(listOf(world), " ").adjustTimestamps(1000)
        assertEquals(1500L to 1900L, second.startTime to second.endTime)
        assertEquals(500L, world.startTime)
        // Each of the three items becomes one child of the union, and the children are joined by
        // the separator given.
        val union = TemporalStringGroup.union(listOf(first, second, TemporalStringUnit("!", 2000, 2000)), " ")
        assertEquals(3, union.children!!.size)
        assertEquals("hello world !", union.content)
        assertEquals(0L to 2000L, union.startTime to union.endTime)
    }

    @Test
    fun jsonRoundTripKeepsValuesAndClasses() {
        val group = TemporalStringGroup(listOf(TemporalStringGroup(listOf(hello, world), " ") + ".", hello), " | ")
        val decoded = TemporalStringGroup.fromJson(group.json)
        assertEquals(group, decoded)
        assertEquals(group.content, decoded.content)
        assertTrue(decoded.children!![0] is TemporalStringGroup)
        assertTrue(decoded.children!![1] is TemporalStringUnit)
        assertEquals(hello, TemporalStringUnit.fromJson(hello.json))
        // Blank JSON decodes to an empty unit spanning 0 to 0.
        assertEquals(TemporalStringUnit("", 0, 0), TemporalStringUnit.fromJson(" "))
    }

    @Test
    fun equalValuesHashAlike() {
        val group = TemporalStringGroup(listOf(hello, world), " ")
        val same = TemporalStringGroup(listOf(TemporalStringGroup(listOf(hello), " "), world), " ")
        val unit = TemporalStringUnit("hello world", 0, 900)
        assertEquals(group, same)
        assertEquals(group.hashCode(), same.hashCode())
        // A group with the same content and times as a single unit equals it and hashes alike, so
        // nesting plays no part in equality.
        assertEquals(group, unit)
        assertEquals(group.hashCode(), unit.hashCode())
    }
}
