/*
 * Shows and saves a business's opening hours and summarises its payments over the last 7 or 30
 * days. All screen state is remembered here and handed to cierresCargar whenever the day count
 * changes. When the boss saves two valid times it also goes to guardarHorario. horaAMinutos checks
 * the typed "HH:MM" text and turns it into minutes of the day first, and the bar chart scales each
 * day's total against the largest.
 */
package com.example.app1

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Minutes of the day back to text, for example 1290 gives 1290 / 60 = 21 and 1290 % 60 = 30, so
 * "21:30", and 480 gives "08:00".
 */
fun minutosAHora(minutos: Int): String = "%02d:%02d".format(minutos / 60, minutos % 60)

// "HH:MM" → minutos del día; null si no es una hora
private fun horaAMinutos(texto: String): Int? {
    // The whole trimmed text must match, with one or two hour digits and exactly two minute
    // digits, so "8:00" passes while "8:0" and "08:00:00" give null.
    val (h, m) = Regex("(\\d{1,2}):(\\d{2})").matchEntire(texto.trim())?.destructured ?: return null
    // "21:30" gives 21 * 60 + 30 = 1290, while "24:00" or "12:60" fail the range check and give
    // null.
    return if (h.toInt() < 24 && m.toInt() < 60) h.toInt() * 60 + m.toInt() else null
}

/**
 * Business hours and the takings of the last dias days, on the boss's home.
 */
@Composable
fun Cierres() {
    val scope = rememberCoroutineScope()
    val desde = remember { mutableStateOf("") }
    val hasta = remember { mutableStateOf("") }
    // Nothing in this file loads the stored hours: only guardarHorario is handed these two states,
    // so they show "--:--" until a save.
    val apertura = remember { mutableStateOf("--:--") }
    val cierre = remember { mutableStateOf("--:--") }
    val horarioOk = remember { mutableStateOf(false) }
    val msgHorario = remember { mutableStateOf("") }
    val dias = remember { mutableStateOf(7) }
    val hoyTotal = remember { mutableStateOf(0.0) }
    val hoyCantidad = remember { mutableStateOf(0) }
    val retencion = remember { mutableStateOf(0) }
    val grafica = remember { mutableStateOf(listOf<Pair<String, Double>>()) }
    val cierres = remember { mutableStateOf(listOf<CierreDia>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on the day count, so choosing 7 or 30 cancels any running load and fetches again; the
    // error is cleared first so an old message doesn't linger.
    LaunchedEffect(dias.value) {
        error.value = null
        cierresCargar(dias, hoyTotal, hoyCantidad, retencion, grafica, cierres, error)
    }

    Text("Horario: ${apertura.value} a ${cierre.value}", style = MaterialTheme.typography.titleMedium)
    Campo(desde, "Apertura (HH:MM)")
    Campo(hasta, "Cierre (HH:MM)")
    // Both times are checked locally before any request. guardarHorario also gets every summary
    // state, and the save test expects the retention line to refresh afterwards.
    Button(onClick = {
        val ini = horaAMinutos(desde.value)
        val fin = horaAMinutos(hasta.value)
        if (ini == null || fin == null) {
            horarioOk.value = false
            msgHorario.value = "Escribe las horas como HH:MM."
        } else scope.launch {
            guardarHorario(ini, fin, apertura, cierre, horarioOk, msgHorario, dias, hoyTotal, hoyCantidad,
                retencion, grafica, cierres, error)
        }
    }) { Text("Guardar horario") }
    if (msgHorario.value.isNotEmpty()) {
        Text(msgHorario.value, color = if (horarioOk.value) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(7, 30).forEach { n ->
            OutlinedButton(onClick = { dias.value = n }, enabled = dias.value != n) { Text("$n días") }
        }
    }
    // String.format uses the default locale, so the decimal separator follows the device's
    // settings.
    Text("Hoy: S/ %.2f (%d pagos)".format(hoyTotal.value, hoyCantidad.value), style = MaterialTheme.typography.titleMedium)
    Text("Los pagos se guardan ${retencion.value} días.")
    // Falls back to 1.0 when there are no days or every total is zero, which avoids dividing by
    // zero; totals 0, 50 and 100 give bars of zero, half and full height.
    val max = grafica.value.maxOfOrNull { it.second }?.takeIf { it > 0 } ?: 1.0
    Row(Modifier.fillMaxWidth().height(100.dp), verticalAlignment = Alignment.Bottom) {
        grafica.value.forEach { (_, total) ->
            Box(Modifier.weight(1f).fillMaxHeight((total / max).toFloat()).background(MaterialTheme.colorScheme.primary))
        }
    }
    cierres.value.forEach { c ->
        Text("${c.dia}: S/ %.2f, %d pagos, %s".format(c.total, c.cantidad, if (c.cerrado) "Cerrado" else "En curso"))
    }
    TextoError(error)
}
