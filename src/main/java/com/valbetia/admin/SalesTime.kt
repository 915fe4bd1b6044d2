package com.valbetia.admin

/** One draw of the day; multiplier null means SalesTimeRepository.defaultMultiplier. */
data class SalesTime(
    val id: String,
    val name: String,
    val percent: Double = 10.0,
    val multiplier: Double? = null,
    val breakMinutes: Int = 0,
    val limit: Int = 10,
    val ratio: Float = 80f
)
