/*
 * Immutable value type with six fields, where clave is the only nullable one.
 */
package com.example.app1

data class Empleado(
    val id: Long,
    val nombre: String,
    val usuario: String,
    val activo: Boolean,
    val conectado: Boolean,
    val clave: String?,
)
