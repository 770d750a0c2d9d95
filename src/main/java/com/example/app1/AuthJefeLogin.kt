/*
 * Either registers a new business owner or logs one in, chosen by the crear flag, then stores the
 * returned token and user in the session and calls onListo; exceptions become an error message and
 * loading is cleared afterwards.
 */
package com.example.app1

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loginJefe(
    session: Session,
    onListo: () -> Unit,
    crear: MutableState<Boolean>,
    negocio: MutableState<String>,
    nombre: MutableState<String>,
    email: MutableState<String>,
    clave: MutableState<String>,
    error: MutableState<String?>,
    cargando: MutableState<Boolean>,
) {
    try {
        val r = if (crear.value) {
            val body = JSONObject()
                .put("negocio", negocio.value)
                .put("nombre", nombre.value)
                .put("email", email.value)
                .put("password", clave.value)
            Api.call("POST", "/api/registrar", body)
        } else {
            // Login sends the email under the key usuario, without negocio or nombre.
            val body = JSONObject()
                .put("usuario", email.value)
                .put("password", clave.value)
            Api.call("POST", "/api/login", body)
        }
        session.guardar(r.getString("token"), r.getJSONObject("usuario"))
        onListo()
    } catch (e: Exception) {
        error.value = mensajeError(e)
    }
    cargando.value = false
}
