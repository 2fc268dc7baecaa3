/*
 * Tests JournalProcessorModule under Robolectric by passing a map whose journals array mixes
 * dated, undated and unreadable entries. It checks the summary, heatmap, bar, tag and media
 * sections the module resolves. A second test checks the rejection when the journals key is
 * absent.
 */
package com.solridex.habit.tracker.journal

import com.solridex.habit.tracker.ReactTestApp
import com.solridex.habit.tracker.assertEntries
import com.solridex.habit.tracker.at
import com.solridex.habit.tracker.jsArray
import com.solridex.habit.tracker.jsMap
import com.solridex.habit.tracker.result
import com.solridex.habit.tracker.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalProcessorModuleTest {
    private val journal get() = ReactTestApp.module<JournalProcessorModule>("JournalProcessor")

    @Test
    fun journalsGiveStreaksHeatmapBarsAndTopTags() {
        val journals = jsArray(
            jsMap("date" to "30/12/2023", "time" to "09:15 PM", "images" to jsArray("a.jpg", "b.jpg"), "files" to jsArray("f.pdf"),
                "tags" to jsArray("work", "life")),
            jsMap("date" to "31/12/2023", "time" to "", "tags" to jsArray("work")),
            jsMap("date" to "01/01/2024", "time" to "08:00 AM", "images" to jsArray("c.jpg")),
            // No date: the creation time places it
            jsMap("createdAt" to "2024-01-03T10:00:00.000Z", "tags" to jsArray("life", "work")),
            // Unreadable date: left out of every count, its tags too
            jsMap("date" to "yesterday", "tags" to jsArray("x")))

        // The four readable entries fall on 30/12, 31/12, 01/01 and 03/01.
        val r = settle { journal.processJournals(jsMap("journals" to journals), it) }.result

        // longestStreak 3 runs from 30/12 to 01/01. currentStreak 1 is the run ending on the last
        // written day, 03/01, cut off because 02/01 has no entry. tagsCount counts the distinct
        // tags, work and life.
        assertEquals(mapOf("totalEntries" to 4, "currentStreak" to 1, "longestStreak" to 3, "daysWritten" to 4, "tagsCount" to 2,
            "imagesCount" to 3, "filesCount" to 1), r["summary"])
        assertEquals(listOf(2023, 2024), r.at("heatmap", "years"))
        // Heatmap days use yyyy-MM-dd keys, and 02/01 is filled in with 0 entries between the
        // first and last day.
        assertEquals(listOf("2023-12-30" to 1, "2023-12-31" to 1, "2024-01-01" to 1, "2024-01-02" to 0, "2024-01-03" to 1),
            (r.at("heatmap", "days") as List<*>).map { it.at("date") to it.at("entries") })
        assertEquals(mapOf(
            "monthly" to listOf(mapOf("yearMonth" to "2023-12", "label" to "Dec 2023", "entries" to 2),
                mapOf("yearMonth" to "2024-01", "label" to "Jan 2024", "entries" to 2)),
            "yearly" to listOf(mapOf("year" to "2023", "entries" to 2), mapOf("year" to "2024", "entries" to 2))), r["bars"])
        // percentOfEntries divides each tag's count by the 4 counted entries: work is 3 of 4, or
        // 75.0, and life 2 of 4, or 50.0.
        assertEntries(mapOf("totalUnique" to 2, "topTags" to listOf(
            mapOf("tag" to "work", "count" to 3, "percentOfEntries" to 75.0),
            mapOf("tag" to "life", "count" to 2, "percentOfEntries" to 50.0))), r["tags"])
        assertEquals(mapOf("imagesCount" to 3, "filesCount" to 1), r["media"])
    }

    @Test
    fun missingJournalsArrayRejects() {
        // The entries sit under "entries" rather than "journals".
        val p = settle { journal.processJournals(jsMap("entries" to jsArray(jsMap("date" to "01/01/2024"))), it) }
        assertEquals("ERROR" to "Missing journals array", p.code to p.message)
    }
}
