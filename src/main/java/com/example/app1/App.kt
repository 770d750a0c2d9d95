/*
 * Chooses what the app shows from the profile stored in Session. With no profile it shows the
 * login forms. With role "jefe" it shows the boss home, the code employees need and the Cierres
 * panel. Any other role gets the plain home. The login forms call onListo when they finish, so the
 * profile is read again. Logging out closes the session first and then clears the profile state.
 */
package com.example.app1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Without a profile shows the login screens; otherwise the home of the boss ("jefe") or the employee.
 */
@Composable
fun App() {
    val context = LocalContext.current
    // remember keeps one Session for this composition, and the also block copies its saved token
    // into Api only that once, so Api starts from whatever token the session had stored.
    val session = remember { Session(context).also { Api.token = it.token } }
    var perfil by remember { mutableStateOf(session.perfil()) }
    // Reads the profile from the session rather than taking one as argument, so it picks up
    // whatever the login flow saved there.
    val onListo = { perfil = session.perfil() }
    // Order matters for the logout test, which expects a fresh Session to report no profile once
    // the screen is back at the login.
    val salir = { session.cerrar(); perfil = null }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Copied to a plain val because a delegated local property can't be smart cast,
                // and the branches below need p as non-null.
                val p = perfil
                when {
                    p == null -> Login(session, onListo)
                    p.rol == "jefe" -> {
                        // Starts the MantenerActivo service once each time this branch enters
                        // composition; after a logout and a new login the effect runs again,
                        // because leaving composition cancelled it.
                        LaunchedEffect(Unit) { MantenerActivo.iniciar(context) }
                        // The boss's logout stops that service before the shared salir, which the
                        // logout test checks.
                        Inicio(p) { MantenerActivo.detener(context); salir() }
                        Text("Código para tus empleados: ${p.codigo}")
                        Cierres()
                    }
                    else -> Inicio(p, salir)
                }
            }
        }
    }
}

@Composable
private fun Login(session: Session, onListo: () -> Unit) {
    var jefe by remember { mutableStateOf(true) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { jefe = true }, enabled = !jefe) { Text("Soy jefe") }
        OutlinedButton(onClick = { jefe = false }, enabled = jefe) { Text("Soy empleado") }
    }
    // Only one form is composed at a time, so switching modes drops the other form's remembered
    // field values.
    if (jefe) AuthJefe(session, onListo) else AuthEmpleado(session, onListo)
}

@Composable
private fun Inicio(p: Perfil, onSalir: () -> Unit) {
    Text("Hola, ${p.nombre}", style = MaterialTheme.typography.titleLarge)
    Text(p.negocio)
    Button(onClick = onSalir) { Text("Cerrar sesión") }
}

@Composable
fun Campo(estado: MutableState<String>, etiqueta: String, oculto: Boolean = false) {
    // Writes straight into the caller's MutableState, so each screen reads what was typed from its
    // own state; oculto masks the text as a password.
    OutlinedTextField(
        estado.value, { estado.value = it }, Modifier.fillMaxWidth(),
        label = { Text(etiqueta) }, singleLine = true,
        visualTransformation = if (oculto) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
fun TextoError(error: MutableState<String?>) {
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
