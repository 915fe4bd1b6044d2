/*
 * Fills NumberListActivity with ModeHolder's close-number keys, using dialog modes 2 to add and 1
 * to remove.
 */
package com.valbetia.admin

import unnamed.ModeHolder

/** Closed three-digit numbers of the current sales time. */
class CloseNumberActivity : NumberListActivity(2, 1) {
    val closeNumbers get() = numbers

    override fun loadNumbers() = ModeHolder.loadCloseNumbers(this).keys

    companion object {
        val allNumbers = mutableListOf<String>()
    }
}
