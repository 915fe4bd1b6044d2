/*
 * Fills NumberListActivity with CloseNumberStore's keys, using dialog modes 6 to add and 5 to
 * remove.
 */
package com.valbetia.admin

import unnamed.CloseNumberStore

/** Closed one-digit (top) numbers of the current sales time. */
class TopCloseNumberActivity : NumberListActivity(6, 5) {
    val topNumbers get() = numbers

    override fun loadNumbers() = CloseNumberStore.loadNumbers(this).keys
}
