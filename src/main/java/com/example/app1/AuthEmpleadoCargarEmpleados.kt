/*
 * Loads the employees of the business whose code was typed and publishes them through Compose
 * state; any caught exception becomes an error message, and the loading flag is cleared afterwards
 * either way.
 */
package com.example.app1

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.net.URLEncoder

suspend fun cargarEmpleados(
    prefs: SharedPreferences,
    codigo: MutableState<String>,
    error: MutableState<String?>,
    negocio: MutableState<String?>,
    lista: MutableState<List<Pair<Long, String>>>,
    cargando: MutableState<Boolean>,
) {
    try {
        val r = Api.call("GET", "/api/negocio/${URLEncoder.encode(codigo.value.trim(), "UTF-8")}/empleados")
        val arr = r.getJSONArray("empleados")
        val encontrados = (0 until arr.length()).map {
            val e = arr.getJSONObject(it)
            e.getLong("id") to e.getString("nombre")
        }
        // An empty list sets only the error, so negocio, lista and the saved code stay unchanged.
        if (encontrados.isEmpty()) {
            error.value = "Tu jefe todavía no agregó empleados."
        } else {
            negocio.value = r.getString("negocio")
            prefs.edit().putString("ultimo_codigo", codigo.value.trim()).apply()
            lista.value = encontrados
        }
    } catch (e: Exception) {
        error.value = mensajeError(e)
    }
    cargando.value = false
}
