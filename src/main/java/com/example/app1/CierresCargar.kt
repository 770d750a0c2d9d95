/*
 * Fetches the payment summary for the chosen number of days and copies each JSON field into the
 * caller's states. The response carries today's total and count, the retention days, one chart
 * point per day and the closing lines.
 */
package com.example.app1

import androidx.compose.runtime.MutableState

/**
 * Loads the summary of the last dias days; any failure becomes a message in error.
 */
suspend fun cierresCargar(
    dias: MutableState<Int>,
    hoyTotal: MutableState<Double>,
    hoyCantidad: MutableState<Int>,
    retencion: MutableState<Int>,
    grafica: MutableState<List<Pair<String, Double>>>,
    cierres: MutableState<List<CierreDia>>,
    error: MutableState<String?>,
) {
    // States are assigned one after another, so a response that fails partway leaves the earlier
    // ones updated.
    try {
        // The day count is read when the call starts, and LaunchedEffect in Cierres restarts this
        // call when it changes.
        val r = Api.call("GET", "/api/cierres?dias=${dias.value}")
        val hoy = r.getJSONObject("hoy")
        hoyTotal.value = hoy.getDouble("total")
        hoyCantidad.value = hoy.getInt("cantidad")
        retencion.value = r.getInt("retencion")
        val g = r.getJSONArray("grafica")
        grafica.value = (0 until g.length()).map {
            val d = g.getJSONObject(it)
            d.getString("dia") to d.getDouble("total")
        }
        val c = r.getJSONArray("cierres")
        cierres.value = (0 until c.length()).map {
            val d = c.getJSONObject(it)
            CierreDia(d.getString("dia"), d.getDouble("total"), d.getInt("cantidad"), d.getBoolean("cerrado"), d.getBoolean("en_curso"))
        }
    } catch (e: Exception) {
        // The tests show mensajeError giving the server's detail text, "Datos no válidos" for a
        // list detail, "Error N" for a non-JSON body or a connection message.
        error.value = mensajeError(e)
    }
}
