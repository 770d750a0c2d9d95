/*
 * Collects the boss's details either to register a new business or to log in, depending on the
 * crear toggle. Every field state goes to loginJefe, launched in this composable's scope, which
 * also gets cargando and error for the button and the message.
 */
package com.example.app1

import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/**
 * The boss registers a business (crear) or logs in with his email.
 */
@Composable
fun AuthJefe(session: Session, onListo: () -> Unit) {
    val scope = rememberCoroutineScope()
    val crear = remember { mutableStateOf(false) }
    val negocio = remember { mutableStateOf("") }
    val nombre = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val cargando = remember { mutableStateOf(false) }
    TextButton(onClick = { crear.value = !crear.value }) {
        Text(if (crear.value) "Ya tengo cuenta: iniciar sesión" else "Registrar mi negocio")
    }
    // The two extra fields only show while registering, but their states live in AuthJefe, so
    // typed values survive toggling back and forth.
    if (crear.value) {
        Campo(negocio, "Nombre del negocio")
        Campo(nombre, "Tu nombre")
    }
    Campo(email, "Email")
    Campo(clave, "Clave", oculto = true)
    // loginJefe receives crear itself, so it reads the mode from that state at the time it runs.
    Button(enabled = !cargando.value, onClick = {
        cargando.value = true
        error.value = null
        scope.launch { loginJefe(session, onListo, crear, negocio, nombre, email, clave, error, cargando) }
    }) { Text(if (crear.value) "Registrar" else "Ingresar") }
    TextoError(error)
}
