/*
 * Immutable value type with five fields and generated equality and copy.
 */
package com.example.app1

data class CierreDia(
    val dia: String,
    val total: Double,
    val cantidad: Int,
    val cerrado: Boolean,
    val enCurso: Boolean,
)
