/*
 * Checks, under Robolectric, the overview module's two calls. heavyCalculation totals cleared
 * transactions for the current day, a week range, a month label, a year label and all time, and it
 * also returns pending rows and per-account sums. calculateBalance turns accounts and transactions
 * into balances and an included share. Each test runs a call through settle and compares the whole
 * result map, with section building the expected shape of one period. Bad input is checked through
 * rejection codes: ERR from heavyCalculation and CALC_ERROR from calculateBalance.
 */
package com.solridex.habit.tracker.transaction.overview

import com.solridex.habit.tracker.ReactTestApp
import com.solridex.habit.tracker.jsArray
import com.solridex.habit.tracker.jsMap
import com.solridex.habit.tracker.result
import com.solridex.habit.tracker.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverviewModuleTest {
    private val overview get() = ReactTestApp.module<OverviewModule>("OverviewModule")

    /**
     * Each category pair is id to (total, type), so "food" to (250.5 to "expense") becomes food:
     * {total: 250.5, type: expense}.
     */
    private fun section(income: Double, expense: Double, vararg categories: Pair<String, Pair<Double, String>>) =
        mapOf("income" to income, "expense" to expense,
            "categories" to categories.associate { (id, c) -> id to mapOf("total" to c.first, "type" to c.second) })

    @Test
    fun heavyCalculationSumsClearedTransactionsPerPeriodAndAccount() {
        // Amounts arrive as strings, and dates as day/month/year with a 12-hour time; the third
        // row falls in February and has no category, and the last is pending.
        val rows = jsArray(
            jsMap("startDate" to "10/03/2024 09:30 AM", "isPending" to false, "type" to "income", "amount" to "1000",
                "categoryId" to "salary", "accountId" to "acc1"),
            jsMap("startDate" to "05/03/2024 02:00 PM", "isPending" to false, "type" to "expense", "amount" to "250.5",
                "categoryId" to "food", "subCategoryId" to "groceries", "accountId" to "acc1"),
            jsMap("startDate" to "20/02/2024 10:00 AM", "isPending" to false, "type" to "expense", "amount" to "100", "accountId" to "acc2"),
            jsMap("startDate" to "10/03/2024 08:00 PM", "isPending" to true, "type" to "expense", "amount" to "40", "accountId" to "acc1"))

        val r = settle { overview.heavyCalculation(rows, "10/03/2024", "04/03/2024 12:00 AM", "10/03/2024 11:59 PM", "Mar 2024", "2024", it) }.result

        // The week 04/03 to 10/03 and the month Mar 2024 both hold the 10 March income and the 5
        // March expense, and the subcategory groceries gets its own entry of 250.5.
        val march = section(1000.0, 250.5, "salary" to (1000.0 to "income"), "food" to (250.5 to "expense"), "groceries" to (250.5 to "expense"))
        // Year and all time add the February 100 expense, which, having no categoryId, is filed
        // under the key expense: 250.5 + 100 = 350.5.
        val year = section(1000.0, 350.5, "salary" to (1000.0 to "income"), "food" to (250.5 to "expense"),
            "groceries" to (250.5 to "expense"), "expense" to (100.0 to "expense"))
        // Only the 10 March income counts for the current day; the pending 40 that day is left
        // out, so expense is 0.
        assertEquals(section(1000.0, 0.0, "salary" to (1000.0 to "income")), r["days"])
        assertEquals(listOf(march, march, year, year), listOf(r["week"], r["month"], r["year"], r["allTime"]))
        // Pending rows come back with their fields as given, the amount still the string 40.
        assertEquals(listOf("40"), (r["pending"] as List<*>).map { (it as Map<*, *>)["amount"] })
        // Only cleared rows count: acc1 = 1000 - 250.5 = 749.5 and acc2 = -100.
        assertEquals(mapOf("acc1" to 749.5, "acc2" to -100.0), r["accounts"])
    }

    @Test
    fun calculateBalanceSplitsIncludedAndExcludedAssets() {
        // c's initialBalance is not a number, and the expected result treats it as 0.
        val accounts = jsArray(jsMap("id" to "a", "isIncluded" to true, "initialBalance" to "500"),
            jsMap("id" to "b", "isIncluded" to false, "initialBalance" to "200"),
            jsMap("id" to "c", "isIncluded" to true, "initialBalance" to "none"))
        // The pending 999 is left out of every balance.
        val transactions = jsArray(jsMap("isPending" to false, "amount" to "100", "type" to "income", "accountId" to "a"),
            jsMap("isPending" to false, "amount" to "50", "type" to "expense", "accountId" to "b"),
            jsMap("isPending" to true, "amount" to "999", "type" to "income", "accountId" to "a"),
            jsMap("isPending" to false, "amount" to "30", "type" to "expense", "transferId" to "t1", "accountId" to "a", "toAccountId" to "c"))

        // Expected balances: a = 500 + 100 = 600, b = 200 - 50 = 150 and c = -30 after the
        // transfer row. This gives 600 - 30 = 570 included, 150 excluded and 720 in total.
        val r = settle { overview.calculateBalance(accounts, transactions, it) }.result

        // 570 of 720 is included: 79 %
        assertEquals(mapOf("totalBalance" to 720.0, "includedAssets" to 570.0, "excludedAssets" to 150.0, "percentage" to 79,
            "accountMap" to mapOf("a" to mapOf("isIncluded" to true, "balance" to 600.0), "b" to mapOf("isIncluded" to false, "balance" to 150.0),
                "c" to mapOf("isIncluded" to true, "balance" to -30.0))), r)
    }

    @Test
    fun unparsableTransactionDateRejects() {
        // This date lacks the time part of the day/month/year hh:mm AM form, so the call rejects.
        val rows = jsArray(jsMap("startDate" to "10/03/2024", "isPending" to false, "type" to "income", "amount" to "1"))
        val p = settle { overview.heavyCalculation(rows, "10/03/2024", "04/03/2024 12:00 AM", "10/03/2024 11:59 PM", "Mar 2024", "2024", it) }
        assertEquals("ERR", p.code)
    }

    @Test
    fun unreadableWeekBoundOrMissingFlagRejects() {
        // The week start here also lacks its time, so it is unreadable.
        val week = settle { overview.heavyCalculation(jsArray(), "10/03/2024", "04/03/2024", "10/03/2024 11:59 PM", "Mar 2024", "2024", it) }
        assertEquals("ERR", week.code)
        // Account a has no isIncluded flag, which makes calculateBalance reject.
        val balance = settle { overview.calculateBalance(jsArray(jsMap("id" to "a", "initialBalance" to "5")), jsArray(), it) }
        assertEquals("CALC_ERROR", balance.code)
    }
}
