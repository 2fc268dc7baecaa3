/*
 * A React Native native module that runs two calculations over transaction lists passed from
 * JavaScript. Each runs on its own new thread and reports only through its promise.
 * heavyCalculation sorts cleared, non-transfer transactions into day, week, month, year and
 * all-time sections, with per-category totals and income and expense sums. It also collects
 * pending transactions and keeps a running balance per account. calculateBalance starts from each
 * account's initial balance, applies cleared transactions, and splits the resulting total into
 * included and excluded assets. Each call builds its own maps, so no state carries over between
 * calls.
 */
package com.solridex.habit.tracker.transaction.overview

import bridge.MapBridge
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class OverviewModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up by this name, so renaming it breaks every caller on the JS
     * side.
     */
    override fun getName(): String = "OverviewModule"

    /**
     * The date arguments must match the formatters below. currentDate is compared as "dd/MM/yyyy".
     * startWeek and endWeek are parsed as "dd/MM/yyyy hh:mm a". currentMonth is compared as "MMM
     * yyyy", for example "Mar 2024", and currentYear as "yyyy".
     */
    @ReactMethod
    fun heavyCalculation(
        transactions: ReadableArray,
        currentDate: String,
        startWeek: String,
        endWeek: String,
        currentMonth: String,
        currentYear: String,
        promise: Promise
    ) {
        // A new raw thread is started per call, so the loop never blocks the calling thread, and
        // the caller only sees the result once the promise settles.
        Thread {
            // Locale.ENGLISH keeps AM/PM and month-name parsing independent of the device locale
            val locale = Locale.ENGLISH
            // "hh" is the 12-hour clock, so it needs the AM/PM marker, as in "05/03/2024 02:30
            // PM"; a 24-hour time such as "14:30 PM" fails to parse.
            val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", locale)
            val standardDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", locale)
            val monthFormatter = DateTimeFormatter.ofPattern("MMM yyyy", locale)
            val yearFormatter = DateTimeFormatter.ofPattern("yyyy", locale)

            // Collects the raw maps of pending transactions unchanged, for the "pending" output.
            val pendingList = Arguments.createArray()

            // Running balance per account id
            val accountMap = mutableMapOf<String, Double>()

            // Every section starts with an empty categories map and Double totals; addToSection
            // casts these values back to Double, so they must stay Double.
            val sections = mapOf(
                "day" to mutableMapOf<String, Any>(
                    "categories" to mutableMapOf<String, MutableMap<String, Any>>(),
                    "income" to 0.0,
                    "expense" to 0.0
                ),
                "week" to mutableMapOf<String, Any>(
                    "categories" to mutableMapOf<String, MutableMap<String, Any>>(),
                    "income" to 0.0,
                    "expense" to 0.0
                ),
                "month" to mutableMapOf<String, Any>(
                    "categories" to mutableMapOf<String, MutableMap<String, Any>>(),
                    "income" to 0.0,
                    "expense" to 0.0
                ),
                "year" to mutableMapOf<String, Any>(
                    "categories" to mutableMapOf<String, MutableMap<String, Any>>(),
                    "income" to 0.0,
                    "expense" to 0.0
                ),
                "allTime" to mutableMapOf<String, Any>(
                    "categories" to mutableMapOf<String, MutableMap<String, Any>>(),
                    "income" to 0.0,
                    "expense" to 0.0
                )
            )

            try {
                // The week bounds are parsed before the loop, so a malformed bound rejects the
                // promise before any transaction is read.
                val start = LocalDateTime.parse(startWeek, dateFormatter)
                val end = LocalDateTime.parse(endWeek, dateFormatter)

                for (i in 0 until transactions.size()) {
                    // A null entry, or one whose startDate or type is null, is skipped entirely:
                    // it counts in no section, no balance and not even the pending list.
                    val transaction = transactions.getMap(i) ?: continue
                    val startDate = transaction.getString("startDate") ?: continue

                    // A startDate that does not match the pattern throws and rejects the whole
                    // batch. The same happens with the week bounds.
                    val date = LocalDateTime.parse(startDate, dateFormatter)

                    // Drops the time so the day check is an exact string match against
                    // currentDate.
                    val dateString = date.format(standardDateFormatter)

                    // A present, non-null transferId marks the transaction as a transfer;
                    // transfers never reach the category sections.
                    val transferId = if (transaction.hasKey("transferId") && !transaction.isNull("transferId")) transaction.getString(
                        "transferId"
                    ) else null
                    val isPending = if (transaction.getBoolean("isPending")) 1 else 0
                    val type = transaction.getString("type") ?: continue

                    val subCategoryId =
                        if (transaction.hasKey("subCategoryId") && !transaction.isNull("subCategoryId")) transaction.getString(
                            "subCategoryId"
                        ) ?: "" else ""
                    var categoryId =
                        if (transaction.hasKey("categoryId") && !transaction.isNull("categoryId")) transaction.getString("categoryId") ?: "" else ""
                    // A blank categoryId falls back to "income" for income and to "expense" for
                    // any other type.
                    if (categoryId.isBlank()) categoryId = if (type == "income") "income" else "expense"

                    // A missing or non-numeric amount becomes 0.0; the transaction is still
                    // counted and can create a category entry whose total is zero.
                    val amount = transaction.getString("amount")?.toDoubleOrNull() ?: 0.0
                    val accountId = if (transaction.hasKey("accountId") && !transaction.isNull("accountId")) transaction.getString("accountId") else null
                    val toAccountId = if (transaction.hasKey("toAccountId") && !transaction.isNull("toAccountId")) transaction.getString("toAccountId") else null

                    // Captures the current transaction's values and adds its amount in three
                    // places: the parent category, the sub-category (kept in the same flat map
                    // under its own id) and the section's income or expense sum. Example: an
                    // expense of 12.5 with category "food" and sub-category "lunch" gives food
                    // 12.5, lunch 12.5 and expense 12.5.
                    fun addToSection(sectionMap: MutableMap<String, Any>) {
                        @Suppress("UNCHECKED_CAST")
                        val categories = sectionMap["categories"] as MutableMap<String, MutableMap<String, Any>>

                        // --- Parent category block ---
                        val validParentCatId = if (categoryId.isBlank()) {
                            if (type == "income") "income" else "expense"
                        } else categoryId
                        var parentCat = categories[validParentCatId]
                        if (parentCat == null) {
                            // The "type" of a category entry is taken from whichever transaction
                            // creates it first.
                            parentCat = mutableMapOf("total" to 0.0, "type" to type)
                            categories[validParentCatId] = parentCat
                        }
                        parentCat["total"] = (parentCat["total"] as Double) + amount
                        categories[validParentCatId] = parentCat

                        // --- Sub-category block ---
                        if (!subCategoryId.isBlank()) {
                            var subCat = categories[subCategoryId]
                            if (subCat == null) {
                                subCat = mutableMapOf<String, Any>(
                                    "total" to 0.0,
                                    "type" to type
                                )
                                categories[subCategoryId] = subCat
                            }
                            subCat["total"] = (subCat["total"] as Double) + amount
                            categories[subCategoryId] = subCat
                        }

                        // Any type other than "income" counts as expense here.
                        if (type == "income") {
                            sectionMap["income"] = (sectionMap["income"] as Double) + amount
                        } else {
                            sectionMap["expense"] = (sectionMap["expense"] as Double) + amount
                        }
                        sectionMap["categories"] = categories
                    }

                    // --- Logic Blocks ---
                    if (dateString == currentDate && transferId == null && isPending == 0) addToSection(sections.getValue("day"))
                    // Both week bounds are inclusive and compared to the minute, so a transaction
                    // stamped exactly at endWeek is included.
                    if (date >= start && date <= end && transferId == null && isPending == 0) addToSection(sections.getValue("week"))
                    // The month key is built with an English locale, so currentMonth must use
                    // English abbreviations such as "Jan 2025".
                    if (date.format(monthFormatter) == currentMonth && transferId == null && isPending == 0) addToSection(
                        sections.getValue("month")
                    )
                    if (date.format(yearFormatter) == currentYear && transferId == null && isPending == 0) addToSection(
                        sections.getValue("year")
                    )

                    // --- Account Balance & Pending Logic (CLEARED ONLY) ---
                    if (isPending == 0) {
                        // A cleared non-transfer goes into the all-time section and moves its own
                        // account: income adds the amount and anything else subtracts it. Example:
                        // balance 100 and an expense of 30 gives 70.
                        if (transferId == null) {
                            // All-time category tally — cleared, non-transfer only
                            addToSection(sections.getValue("allTime"))

                            if (accountId != null) {
                                val current = accountMap[accountId] ?: 0.0
                                val change = if (type == "income") amount else -amount
                                accountMap[accountId] = current + change
                            }
                        } else {
                            // TRANSFERS between accounts
                            if (toAccountId != null) {
                                // For a transfer, only toAccountId changes, signed by type; its
                                // accountId is left untouched. Example: an expense-typed transfer
                                // of 50 to "B" takes B from 0 to -50.
                                val current = accountMap[toAccountId] ?: 0.0
                                val change = if (type == "income") amount else -amount
                                accountMap[toAccountId] = current + change
                            }
                        }
                    } else {
                        // A pending transaction is listed whether or not it is a transfer, and it
                        // is kept out of every section and balance.
                        pendingList.pushMap(transaction)
                    }
                }

                val finalResult = Arguments.createMap()
                // The day section is returned under the key "days", unlike the other section
                // names.
                finalResult.putMap("days", MapBridge.toWritableMap(sections.getValue("day")))
                finalResult.putMap("week", MapBridge.toWritableMap(sections.getValue("week")))
                finalResult.putMap("month", MapBridge.toWritableMap(sections.getValue("month")))
                finalResult.putMap("year", MapBridge.toWritableMap(sections.getValue("year")))
                finalResult.putMap("allTime", MapBridge.toWritableMap(sections.getValue("allTime")))
                finalResult.putArray("pending", pendingList)

                // Plain balance per account id
                val accountResult = Arguments.createMap()
                // Balances start at zero without initial balances, and only accounts touched by a
                // cleared transaction appear.
                accountMap.forEach { (accId, balance) ->
                    accountResult.putDouble(accId, balance)
                }
                finalResult.putMap("accounts", accountResult)

                promise.resolve(finalResult)
            } catch (e: Exception) {
                // Any exception rejects with code "ERR": a date parse failure, a failed cast, or a
                // failed read on the bridge map.
                promise.reject("ERR", e)
            }
        }.start()
    }

    /**
     * Applies cleared transactions to accounts that have an initial balance, then reports the
     * total, the included/excluded split, the included percentage and the per-account balances.
     */
    @ReactMethod
    fun calculateBalance(
        accounts: ReadableArray,
        transactions: ReadableArray,
        promise: Promise
    ) {
        // 1. Run the calculation in a background thread
        Thread {
            try {
                // Map to store balances: { "accountId": { "isIncluded": bool, "balance": double } }
                val accountBalanceMap = mutableMapOf<String, MutableMap<String, Any?>>()
                var totalBalance = 0.0

                // 2. Process Accounts
                for (i in 0 until accounts.size()) {
                    val account = accounts.getMap(i) ?: continue
                    // An account without an id is skipped. A repeated id overwrites the earlier
                    // map entry, but both initial balances are still added to the total.
                    val id = account.getString("id") ?: continue
                    val isIncluded = account.getBoolean("isIncluded")

                    // Parse initial balance
                    val initialRaw = account.getString("initialBalance")
                    // A missing or non-numeric initial balance counts as 0.0.
                    val initialBalance = initialRaw?.toDoubleOrNull() ?: 0.0

                    // The total includes every account's initial balance, whether the account is
                    // included or not.
                    totalBalance += initialBalance

                    accountBalanceMap[id] = mutableMapOf<String, Any?>(
                        "isIncluded" to isIncluded,
                        "balance" to initialBalance
                    )
                }

                // 3. Process Transactions
                for (i in 0 until transactions.size()) {
                    val raw = transactions.getMap(i) ?: continue
                    val isPending = raw.getBoolean("isPending")

                    // RULE: Skip all pending transactions
                    if (isPending) continue

                    // Parse amount
                    val amountValue = raw.getString("amount")?.toDoubleOrNull() ?: 0.0

                    val type = raw.getString("type") ?: ""
                    val transferId = if (raw.hasKey("transferId")) raw.getString("transferId") else null

                    val targetId = if (raw.hasKey("toAccountId")) raw.getString("toAccountId") else null
                    val sourceId = if (raw.hasKey("accountId")) raw.getString("accountId") else null

                    // TRANSFER LOGIC: apply to the destination account
                    if (!transferId.isNullOrEmpty() && !targetId.isNullOrEmpty() && accountBalanceMap.containsKey(targetId)) {

                        // The transfer branch applies only when the target account is known;
                        // otherwise control falls to the source branch below. Here only "income"
                        // and "expense" change the balance, and any other type leaves it as is.
                        // Example: an income-typed transfer of 20 to a known account adds 20 to it
                        // and to the total.
                        val acc = accountBalanceMap[targetId]!!
                        if (type == "income") {
                            acc["balance"] = acc["balance"] as Double + amountValue
                            totalBalance += amountValue // Add to total for destination too
                        } else if (type == "expense") {
                            acc["balance"] = acc["balance"] as Double - amountValue
                            totalBalance -= amountValue
                        }

                    } else if (!sourceId.isNullOrEmpty() && accountBalanceMap.containsKey(sourceId)) {

                        // NORMAL TRANSACTION
                        val acc = accountBalanceMap[sourceId]!!
                        // Unlike the transfer branch, any type other than "income" subtracts. A
                        // transaction whose account ids are all unknown changes nothing, not even
                        // the total.
                        if (type == "income") {
                            acc["balance"] = (acc["balance"] as Double) + amountValue
                            totalBalance += amountValue
                        } else {
                            // Expense
                            acc["balance"] = (acc["balance"] as Double) - amountValue
                            totalBalance -= amountValue
                        }
                    }
                }

                // 4. Calculate Asset split
                var includedAssets = 0.0
                var excludedAssets = 0.0

                // Each final balance goes to the included or excluded sum according to its
                // account's flag.
                for (data in accountBalanceMap.values) {
                    val bal = data["balance"] as Double
                    val isInc = data["isIncluded"] as Boolean
                    if (isInc) includedAssets += bal else excludedAssets += bal
                }

                // The ratio is truncated by toInt, and a zero total gives 0 instead of dividing by
                // zero. Example: included 2000 of a 3000 total gives 66. With distinct ids the two
                // sums add up to totalBalance, up to floating-point rounding.
                val percentage = if (totalBalance == 0.0) 0 else ((includedAssets / totalBalance) * 100).toInt()

                // 5. Prepare Response for React Native
                val resMap = Arguments.createMap()
                resMap.putDouble("totalBalance", totalBalance)
                resMap.putDouble("includedAssets", includedAssets)
                resMap.putDouble("excludedAssets", excludedAssets)
                resMap.putInt("percentage", percentage)

                // Convert the accountBalanceMap to a WritableMap
                val resAccounts = Arguments.createMap()
                // The per-account result is keyed by account id, with the flag and the final
                // balance.
                for ((id, data) in accountBalanceMap) {
                    val accData = Arguments.createMap()
                    accData.putBoolean("isIncluded", data["isIncluded"] as Boolean)
                    accData.putDouble("balance", data["balance"] as Double)
                    resAccounts.putMap(id, accData)
                }
                resMap.putMap("accountMap", resAccounts)

                // Return data to React Native
                promise.resolve(resMap)
            } catch (e: Exception) {
                // Any failure rejects with code "CALC_ERROR", this message and the original
                // exception as the cause.
                promise.reject("CALC_ERROR", "Failed to calculate balance", e)
            }
        }.start()
    }
}
