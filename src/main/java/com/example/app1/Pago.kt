/*
 * Immutable value holding one payment record; data class supplies equality and copy.
 */
package com.example.app1

data class Pago(
    val id: Long, val fuente: String, val nombre: String, val monto: Double,
    val codigo: String, val ts: Long, val estado: String,
    val verNombre: String, val verEn: Long
)
