/*
 * Saves opening and closing times given in minutes, shows them as hour strings with a status
 * message, and reloads the closings summary; on failure the status flag and message report the
 * error instead.
 */
package com.example.app1

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun guardarHorario(
    ini: Int,
    fin: Int,
    apertura: MutableState<String>,
    cierre: MutableState<String>,
    horarioOk: MutableState<Boolean>,
    msgHorario: MutableState<String>,
    dias: MutableState<Int>,
    hoyTotal: MutableState<Double>,
    hoyCantidad: MutableState<Int>,
    retencion: MutableState<Int>,
    grafica: MutableState<List<Pair<String, Double>>>,
    cierres: MutableState<List<CierreDia>>,
    error: MutableState<String?>,
) {
    try {
        Api.call("PUT", "/api/horario", JSONObject().put("apertura", ini).put("cierre", fin))
        // Local fields change only after the PUT succeeds, so a failed save leaves the old times
        // shown.
        apertura.value = minutosAHora(ini)
        cierre.value = minutosAHora(fin)
        horarioOk.value = true
        msgHorario.value = "✅ Horario guardado."
        // recarga el resumen
        cierresCargar(dias, hoyTotal, hoyCantidad, retencion, grafica, cierres, error)
    } catch (e: Exception) {
        horarioOk.value = false
        msgHorario.value = mensajeError(e)
    }
}
