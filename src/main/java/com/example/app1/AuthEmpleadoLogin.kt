/*
 * Logs an employee in with the business code, the id from the selected pair and the password, then
 * stores the returned token and user in the session and calls onListo.
 */
package com.example.app1

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loginEmpleado(
    yo: Pair<Long, String>,
    session: Session,
    onListo: () -> Unit,
    codigo: MutableState<String>,
    clave: MutableState<String>,
    error: MutableState<String?>,
    cargando: MutableState<Boolean>,
) {
    try {
        val body = JSONObject()
            .put("codigo", codigo.value.trim())
            .put("empleado_id", yo.first)
            .put("password", clave.value)
        val r = Api.call("POST", "/api/login", body)
        session.guardar(r.getString("token"), r.getJSONObject("usuario"))
        // Skipped when the call or parsing throws.
        onListo()
    } catch (e: Exception) {
        error.value = mensajeError(e)
    }
    cargando.value = false
}
