/*
 * Drives the expense budget and total balance home-screen widgets under Robolectric. Each test
 * writes JSON into app storage with ReactTestApp.setItem, places a widget through the
 * StatisticsWidgetHost helpers and reads its views back by id. Storage writes made after placement
 * are expected to show on the next read. Settings screens are opened with configure and clicked,
 * and their result pair of code and widget id is checked before the widget is read again. The tx
 * and budget builders date every fixture from today, so amounts, percentages and period edges stay
 * the same whatever day the suite runs.
 */
package com.solridex.habit.tracker

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import com.solridex.habit.tracker.StatisticsWidgetHost.configure
import com.solridex.habit.tracker.StatisticsWidgetHost.context
import com.solridex.habit.tracker.StatisticsWidgetHost.place
import com.solridex.habit.tracker.StatisticsWidgetHost.placeLockedThenSubscribe
import com.solridex.habit.tracker.StatisticsWidgetHost.weekMonthYear
import com.solridex.habit.tracker.StatisticsWidgetHost.result
import com.solridex.habit.tracker.StatisticsWidgetHost.shown
import com.solridex.habit.tracker.StatisticsWidgetHost.text
import com.solridex.habit.tracker.StatisticsWidgetHost.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ExpenseWidgetsTest {
    private val today = LocalDate.now()
    private val date = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    /**
     * Twelve-hour clock with an AM/PM marker; Locale.US keeps the marker as AM or PM whatever the
     * default locale, so 10:00 formats with 10:00 AM.
     */
    private val stamp = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.US)

    /**
     * Builds one transaction with the amount quoted as a string and account a1; extra is spliced
     * in raw after accountId, so it must begin with a comma, as in ,"isPending":true.
     */
    private fun tx(type: String, amount: Int, at: LocalDateTime, extra: String = "", category: String = "c1") =
        """{"type":"$type","amount":"$amount","startDate":"${at.format(stamp)}","categoryId":"$category","accountId":"a1"$extra}"""

    /**
     * A budget starting today with a quoted limit, a numeric frequencyCount and an empty endDate;
     * the defaults make a one-week cycle.
     */
    private fun budget(id: String, category: String, limit: Int, frequency: String = "week", count: Int = 1) =
        """{"id":"$id","categoryId":"$category","subCategoryId":null,"limit":"$limit","startDate":"${today.format(date)}",
            "endDate":"","frequencyCount":$count,"frequencyType":"$frequency"}"""

    @Test
    fun budgetWidgetIsLockedUntilSubscribedThenShowsTheBudgetPickedInSettings() {
        // b1 is a weekly 200 budget on c1, and b2 is a 100 budget on c2 repeating every two
        // months.
        ReactTestApp.setItem("BUDGETS", "[${budget("b1", "c1", 200)},${budget("b2", "c2", 100, "month", 2)}]")
        // Budget rows show the category names stored here, which is why the settings list reads
        // Food then Rent.
        ReactTestApp.setItem("INCOME_CATEGORY", """[{"id":"c1","name":"Food","isDefault":true},{"id":"c2","name":"Rent"}]""")
        val now = today.atTime(10, 0)
        // Only this cycle's settled expenses of the category count: 30 + 20 of 200.
        ReactTestApp.setItem("TRANSACTIONS", "[" + listOf(tx("expense", 30, now), tx("expense", 20, now),
            tx("expense", 500, now, ""","isPending":true"""), tx("income", 1000, now), tx("expense", 40, now.minusDays(1))).joinToString(",") + "]")
        // The widget comes back subscribed but with no budget saved for it, hence the prompt.
        val id = placeLockedThenSubscribe(ExpenseBudgetCategoryWidgetProvider::class.java, R.layout.expense_budget_category_widget_layout,
            R.id.pro_text, R.id.header_container)
        assertEquals("Tap to select a budget", text(id, R.id.empty_state_text))

        val screen = configure(ExpenseBudgetCategoryConfigActivity::class.java, id)
        val list = screen.requireViewById<LinearLayout>(R.id.budgetList)
        assertEquals(listOf("Food", "Rent"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        list.getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK to id, result(screen))
        assertFalse(shown(id, R.id.empty_state_text))
        assertTrue(shown(id, R.id.percent_text))
        // 50 of 200 is 25%, and the weekly cycle starts today, so seven days remain.
        assertEquals(listOf("Food", "Weekly", "25%", "$50", "$200", "7 days left"),
            listOf(R.id.category_name, R.id.frequency_label, R.id.percent_text, R.id.spent_amount, R.id.budget_amount, R.id.days_left)
                .map { text(id, it) })
        // The green bar's progress carries the same percentage as the label.
        assertEquals(25, view(id).requireViewById<ProgressBar>(R.id.progress_bar_green).progress)
    }

    @Test
    fun budgetDeletedByTheAppLeavesThePromptWithoutItsPercentage() {
        ReactTestApp.setItem("isSubscribed", "true")
        ReactTestApp.setItem("BUDGETS", "[${budget("b1", "c1", 200)}]")
        val id = place(ExpenseBudgetCategoryWidgetProvider::class.java, R.layout.expense_budget_category_widget_layout)
        // Saves the selection the settings screen would make, without opening it.
        ExpenseBudgetCategoryWidgetProvider.saveBudgetId(context, id, "b1")
        // Written after placement, so the 25% below appears only if the widget picks up new
        // transactions: 50 of 200.
        ReactTestApp.setItem("TRANSACTIONS", "[${tx("expense", 50, today.atTime(9, 0))}]")
        assertEquals("25%", text(id, R.id.percent_text))

        // The saved id b1 now points at no budget.
        ReactTestApp.setItem("BUDGETS", "[]")
        assertEquals("Tap to select a budget", text(id, R.id.empty_state_text))
        assertFalse(shown(id, R.id.percent_text))
    }

    @Test
    fun budgetBarTurnsOrangeAtHalfRedAtFourFifthsAndExceededAtTheLimit() {
        // Each amount is spent against a limit of 100, so it is also the expected percentage: just
        // under half, half, four fifths and the full limit.
        val spent = listOf(49, 50, 80, 100)
        ReactTestApp.setItem("isSubscribed", "true")
        // Separate categories k0 to k3 keep each widget's expenses apart.
        ReactTestApp.setItem("BUDGETS", "[" + spent.indices.joinToString(",") { budget("b$it", "k$it", 100) } + "]")
        val ids = spent.indices.map { i ->
            place(ExpenseBudgetCategoryWidgetProvider::class.java, R.layout.expense_budget_category_widget_layout)
                .also { ExpenseBudgetCategoryWidgetProvider.saveBudgetId(context, it, "b$i") }
        }
        ReactTestApp.setItem("TRANSACTIONS", "[" + spent.mapIndexed { i, amount ->
            tx("expense", amount, today.atTime(9, 0), category = "k$i") }.joinToString(",") + "]")

        val bars = listOf(R.id.progress_bar_green, R.id.progress_bar_orange, R.id.progress_bar_red, R.id.progress_bar_exceeded)
        for ((i, id) in ids.withIndex()) {
            // Exactly one bar shows per widget: green at 49, orange at 50, red at 80 and exceeded
            // at 100.
            assertEquals(listOf(bars[i]), bars.filter { shown(id, it) })
            assertEquals("${spent[i]}%", text(id, R.id.percent_text))
        }
    }

    @Test
    fun balanceWidgetIsLockedUntilSubscribedThenShowsTotalAndNetChangeForThePeriodPickedInSettings() {
        // a2 is left out because isIncluded is false, so only a1's 100 starts the balance.
        ReactTestApp.setItem("ACCOUNTS", """[{"id":"a1","initialBalance":"100"},{"id":"a2","initialBalance":"1000","isIncluded":false}]""")
        val now = LocalDateTime.now()
        // Balance 100 + 50 - 20 - 10 (long ago); this period's net +30; the pending one counts nowhere.
        ReactTestApp.setItem("TRANSACTIONS", "[" + listOf(tx("income", 50, now), tx("expense", 20, now),
            tx("expense", 5, now, ""","isPending":true"""), tx("expense", 10, now.minusDays(800))).joinToString(",") + "]")
        val id = placeLockedThenSubscribe(ExpenseTotalBalanceWidgetProvider::class.java, R.layout.expense_balance_widget_layout,
            R.id.proLabel, R.id.totalBalanceValue)
        // With no period saved yet, the label reads This month.
        assertEquals(listOf("$120", "+$30", "This month"), listOf(R.id.totalBalanceValue, R.id.netChangeValue, R.id.periodLabel).map { text(id, it) })

        val screen = configure(ExpenseTotalBalanceConfigActivity::class.java, id)
        // The choice is saved only on submit, so the radio is checked first and the button clicked
        // after.
        screen.requireViewById<RadioButton>(R.id.radioThisWeek).isChecked = true
        screen.requireViewById<TextView>(R.id.submitButton).performClick()
        assertEquals(Activity.RESULT_OK to id, result(screen))
        assertEquals("This week", text(id, R.id.periodLabel))
    }

    @Test
    fun netChangeCountsTheFirstAndLastMinuteOfTheWeekMonthAndYearAndNothingOutside() {
        ReactTestApp.setItem("isSubscribed", "true")
        // Stores DAY_OF_WEEK before the week bounds are used, so the week case runs against a
        // known setting.
        ReactTestApp.setItem("DAY_OF_WEEK", "1")
        // Each entry maps a period name to its first day and the day after it ends; the checks
        // below treat that end as exclusive.
        for ((period, range) in weekMonthYear(today)) {
            val id = place(ExpenseTotalBalanceWidgetProvider::class.java, R.layout.expense_balance_widget_layout)
            ExpenseTotalBalanceWidgetProvider.savePeriod(context, id, period)
            val (start, end) = range.first.atStartOfDay() to range.second.atStartOfDay()
            // The amounts are powers of two, so the sum shows which ones counted: 1 at the first
            // minute and 2 at the last minute are in, while 4 a minute before and 8 at the end are
            // out, giving +3.
            ReactTestApp.setItem("TRANSACTIONS", "[" + listOf(tx("income", 1, start), tx("income", 2, end.minusMinutes(1)),
                tx("income", 4, start.minusMinutes(1)), tx("income", 8, end)).joinToString(",") + "]")
            // The period name is the failure message, so a miss tells which range broke.
            assertEquals(period, "+$3", text(id, R.id.netChangeValue))
        }
    }
}
