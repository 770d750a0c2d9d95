/*
 * Sends JSON HTTP requests to a process-wide base URL on the IO dispatcher, adding the shared or
 * overriding bearer token, and turns non-2xx replies into ApiError. cargar resets the URL and
 * removes any stored "servidor" preference, and MainActivity calls it before building the UI.
 * mensajeError turns any failure from call into text for the user.
 */
package com.example.app1

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val SERVIDOR_POR_DEFECTO = "https://api.cobros-servidor.example"

object Api {
    /**
     * Volatile, so a value written on the main thread is seen by requests running on IO threads.
     */
    @Volatile var baseUrl: String = SERVIDOR_POR_DEFECTO
    @Volatile var token: String? = null

    fun cargar(context: Context) {
        // Siempre usa el servidor por defecto.
        baseUrl = SERVIDOR_POR_DEFECTO
        // Borra un servidor guardado anteriormente, si lo hay.
        context.applicationContext
            .getSharedPreferences("config", Context.MODE_PRIVATE)
            .let { prefs ->
                if (prefs.contains("servidor")) prefs.edit().remove("servidor").apply()
            }
    }

    /**
     * For example, a 204 with no body returns an empty JSONObject, and a 404 with {"detail":"x"}
     * throws ApiError(404, "x").
     */
    suspend fun call(method: String, path: String, body: JSONObject? = null, tokenOverride: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                conn.setRequestProperty("Accept", "application/json")
                (tokenOverride ?: token)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = conn.responseCode
                // errorStream can be null, so the read falls back to an empty string.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val texto = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) throw ApiError(code, extraerError(texto, code))
                if (texto.isBlank()) JSONObject() else JSONObject(texto)
            } finally {
                conn.disconnect()
            }
        }

    /**
     * A JSON object whose detail isn't a string gives "Datos no válidos". Text that doesn't parse
     * as an object gives "Error <code>".
     */
    private fun extraerError(texto: String, code: Int): String {
        return try {
            val d = JSONObject(texto).opt("detail")
            if (d is String) d else "Datos no válidos"
        } catch (e: Exception) { "Error $code" }
    }
}

fun mensajeError(e: Throwable): String = when (e) {
    is ApiError -> e.message
    else -> "Sin conexión con el servidor. Revisa tu internet."
}
