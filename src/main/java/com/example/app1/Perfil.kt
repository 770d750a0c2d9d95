/*
 * Immutable profile value, built by Session.perfil from stored preference strings.
 */
package com.example.app1

data class Perfil(
    val nombre: String, val usuario: String, val rol: String,
    val negocio: String, val codigo: String
)
