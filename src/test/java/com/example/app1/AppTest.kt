/*
 * Drives the whole app UI in Robolectric against Servidor. The tests cover boss registration and
 * login, the employee flow, saving hours, today's totals and logout. Helpers find nodes by their
 * visible text, and esperar waits up to 10 s for a text to appear, because requests finish off the
 * UI thread.
 */
package com.example.app1

import android.app.Application
import android.content.ComponentName
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit builds a new instance for each test, so Servidor is reset to its seed data before
     * every test's activity starts.
     */
    init { Servidor.iniciar() }

    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    private fun escribir(campo: String, texto: String) = regla.onNodeWithText(campo).performTextInput(texto)
    /**
     * The screen is a scrolling column, so a node may have to be scrolled into view before it can
     * be clicked.
     */
    private fun pulsar(texto: String) = regla.onNodeWithText(texto).performScrollTo().performClick()
    /**
     * fetchSemanticsNodes lists every match, so the wait ends as soon as one node shows the text;
     * after 10 s waitUntil throws.
     */
    private fun esperar(texto: String) = regla.waitUntil(10_000) { regla.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
    private fun entrarJefe(clave: String) {
        escribir("Email", "rosa@bodega.pe")
        escribir("Clave", clave)
        pulsar("Ingresar")
    }
    // Also waits for the summary to load: a request still running when a test ends breaks the next one's start.
    private fun esperarInicioJefe(nombre: String) {
        esperar("Hola, $nombre")
        esperar("Los pagos se guardan ${Servidor.retencion} días.")
    }

    @Test fun alIniciarMuestraElLogin() {
        regla.onNodeWithText("Soy jefe").assertExists()
        regla.onNodeWithText("Soy empleado").assertExists()
    }

    @Test fun jefeRegistraSuNegocio() {
        pulsar("Registrar mi negocio")
        escribir("Nombre del negocio", "Botica Sol")
        escribir("Tu nombre", "Carlos")
        escribir("Email", "carlos@sol.pe")
        escribir("Clave", "sol123")
        // Text matching is exact by default, and the toggle now reads differently, so only the
        // submit button matches "Registrar".
        pulsar("Registrar")
        esperarInicioJefe("Carlos")
        regla.onNodeWithText("Botica Sol").assertExists()
    }

    @Test fun jefeIngresaYUnaClaveMalaMuestraElError() {
        entrarJefe("mala")
        esperar("Usuario o clave incorrectos.")
        // Replaces the wrong key rather than appending to it, so the second attempt sends only the
        // right key.
        regla.onNodeWithText("Clave").performTextReplacement("rosa123")
        pulsar("Ingresar")
        esperarInicioJefe("Rosa Quispe")
    }

    @Test fun empleadoBuscaSuNegocioEIngresa() {
        pulsar("Soy empleado")
        escribir("Código del negocio", "NO-EXISTE")
        pulsar("Buscar")
        esperar("No existe un negocio con ese código.")
        regla.onNodeWithText("Código del negocio").performTextReplacement("BOD123")
        pulsar("Buscar")
        esperar("Luis Rojas")
        pulsar("Luis Rojas")
        escribir("Clave de Luis Rojas", "luis123")
        pulsar("Entrar")
        esperar("Hola, Luis Rojas")
        pulsar("Cerrar sesión")
        // The code field shows the code typed earlier, read back from preferences after the
        // logout.
        pulsar("Soy empleado")
        regla.onNodeWithText("Código del negocio").assertTextContains("BOD123")
    }

    @Test fun jefeGuardaSuHorario() {
        entrarJefe("rosa123")
        esperarInicioJefe("Rosa Quispe")
        escribir("Apertura (HH:MM)", "8:00")
        escribir("Cierre (HH:MM)", "21:30")
        // Raised before saving, so the retention text awaited at the next esperarInicioJefe only
        // appears once the summary has been loaded again after the save.
        Servidor.retencion++
        pulsar("Guardar horario")
        esperar("✅ Horario guardado.")
        esperarInicioJefe("Rosa Quispe")
        regla.onNodeWithText("Horario: 08:00 a 21:30").assertExists()
        // "8:00" and "21:30" reach Servidor as 480 and 1290 minutes.
        assertEquals(480 to 1290, Servidor.negocios["BOD123"]!!.let { it.apertura to it.cierre })
    }

    @Test fun jefeVeLosCobrosDeHoy() {
        val negocio = Servidor.negocios["BOD123"]!!
        // Payments are added straight to Servidor with the current time, so they count as today's;
        // 56.7 + 10.0 gives the 66.70 awaited below.
        fun pago(monto: Double) { Servidor.pagos += Servidor.Pago(negocio, JSONObject().put("monto", monto).put("uid", "$monto"), LocalDateTime.now()) }
        pago(56.7)
        pago(10.0)
        entrarJefe("rosa123")
        esperar("Hoy: S/ 66.70 (2 pagos)")
        // single() fails unless exactly one closing line starts with today's date and that total.
        regla.onAllNodesWithText("${LocalDate.now()}: S/ 66.70, 2 pagos", substring = true).fetchSemanticsNodes().single()
        pago(3.3)
        // The new payment alone doesn't refresh the screen; switching to 30 days reruns the load,
        // which then sums 70.00 over 3 payments.
        pulsar("30 días")
        esperar("Hoy: S/ 70.00 (3 pagos)")
    }

    @Test fun cerrarSesionVuelveAlLoginYDetieneElServicio() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        entrarJefe("rosa123")
        esperarInicioJefe("Rosa Quispe")
        // The service is started from a LaunchedEffect, so the test waits for Robolectric's record
        // of it before checking which service it was.
        regla.waitUntil { app.peekNextStartedService() != null }
        assertEquals(ComponentName(regla.activity, MantenerActivo::class.java), app.nextStartedService.component)
        pulsar("Cerrar sesión")
        esperar("Soy empleado")
        assertEquals(ComponentName(regla.activity, MantenerActivo::class.java), app.nextStoppedService.component)
        assertEquals(null, Session(regla.activity).perfil())
    }
}
