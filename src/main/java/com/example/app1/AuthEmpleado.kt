/*
 * Runs the employee login in two requests, both launched in this composable's coroutine scope.
 * Buscar hands the typed code to cargarEmpleados, which fills the business name and the list of
 * (id, name) pairs. Picking a name reveals the key field, and Entrar passes that pair to
 * loginEmpleado. The code field starts from the last code saved in the "config" preferences; the
 * tests expect that code to still be there after a logout.
 */
package com.example.app1

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * The employee types his business code, picks himself from its employees and types his clave.
 */
@Composable
fun AuthEmpleado(session: Session, onListo: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("config", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // getString is typed as nullable in Kotlin, hence the fallback to an empty field on first use.
    val codigo = remember { mutableStateOf(prefs.getString("ultimo_codigo", "") ?: "") }
    val clave = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val cargando = remember { mutableStateOf(false) }
    val negocio = remember { mutableStateOf<String?>(null) }
    val lista = remember { mutableStateOf(listOf<Pair<Long, String>>()) }
    var yo by remember { mutableStateOf<Pair<Long, String>?>(null) }
    Campo(codigo, "Código del negocio")
    // cargando is set before launching and handed to cargarEmpleados, so turning it back off is
    // left to that call.
    Button(enabled = !cargando.value, onClick = {
        cargando.value = true
        error.value = null
        scope.launch { cargarEmpleados(prefs, codigo, error, negocio, lista, cargando) }
    }) { Text("Buscar") }
    negocio.value?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
    // Tapping a name only sets yo; the key field and Entrar appear because yo is no longer null.
    lista.value.forEach { e -> TextButton(onClick = { yo = e }) { Text(e.second) } }
    yo?.let { e ->
        Campo(clave, "Clave de ${e.second}", oculto = true)
        // Shares the cargando flag with Buscar, so only one of the two requests can be started at
        // a time.
        Button(enabled = !cargando.value, onClick = {
            cargando.value = true
            error.value = null
            scope.launch { loginEmpleado(e, session, onListo, codigo, clave, error, cargando) }
        }) { Text("Entrar") }
    }
    TextoError(error)
}
