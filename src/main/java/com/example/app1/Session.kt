/*
 * Stores the login token, the user profile and a queue of pending JSON objects in one private
 * preferences file. guardar writes the token and user fields and copies the token to Api.token,
 * while cerrar wipes the whole file, queue included. The queue methods share one companion lock,
 * so separate instances never interleave their read-modify-write.
 */
package com.example.app1

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

// ---- Sesión del cliente ----
class Session(context: Context) {
    private val p = context.applicationContext
        .getSharedPreferences("sesion", Context.MODE_PRIVATE)

    val token: String? get() = p.getString("token", null)

    fun perfil(): Perfil? {
        // Missing profile fields become empty strings, never null.
        if (token == null) return null
        return Perfil(
            p.getString("nombre", "") ?: "", p.getString("usuario", "") ?: "",
            p.getString("rol", "") ?: "", p.getString("negocio", "") ?: "",
            p.getString("codigo", "") ?: ""
        )
    }

    /**
     * u.getString throws JSONException on any missing field before apply runs, so nothing is
     * written.
     */
    fun guardar(token: String, u: JSONObject) {
        p.edit()
            .putString("token", token)
            .putString("nombre", u.getString("nombre"))
            .putString("usuario", u.getString("usuario"))
            .putString("rol", u.getString("rol"))
            .putString("negocio", u.getString("negocio"))
            .putString("codigo", u.getString("codigo"))
            .apply()
        Api.token = token
    }

    /**
     * clear() also drops the pending queue.
     */
    fun cerrar() { p.edit().clear().apply(); Api.token = null }

    // ---- Cola local de pendientes ----
    // El candado es compartido por todas las instancias.
    companion object {
        private val LOCK = Any()
    }

    fun pendientes(): List<JSONObject> = synchronized(LOCK) {
        val arr = JSONArray(p.getString("pendientes", "[]"))
        val out = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) out.add(arr.getJSONObject(i))
        out
    }

    // Conserva solo los últimos 500
    fun guardarPendientes(lista: List<JSONObject>) = synchronized(LOCK) {
        val arr = JSONArray()
        // With 600 entries, the last 500 are kept and the first 100 are dropped.
        lista.takeLast(500).forEach { arr.put(it) }
        p.edit().putString("pendientes", arr.toString()).apply()
    }

    fun agregarPendiente(o: JSONObject) = synchronized(LOCK) {
        // The append happens under the lock but does not apply the 500 cap.
        val arr = JSONArray(p.getString("pendientes", "[]"))
        arr.put(o)
        p.edit().putString("pendientes", arr.toString()).apply()
    }
}
