/*
 * Tests the parts that run without the UI. These are the keep-alive service's notification and the
 * notification listener sending payments and heartbeats to Servidor. They also cover its queue of
 * unsent payments, Api's error messages and cargarEmpleados for a business without employees.
 * Logins go straight through Api.call and are stored with session.guardar. The listener's
 * callbacks are called by hand, and esperar polls because its requests finish on other threads.
 */
package com.example.app1

import android.app.Application
import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class ServiciosTest {
    init { Servidor.iniciar() }

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val session = Session(ctx)
    /**
     * Only onCreate has run; each test calls the listener's callbacks itself.
     */
    private val oyente = Robolectric.buildService(YapeListener::class.java).create().get()
    private val yape = "com.bcp.innovacxion.yapeapp"

    /**
     * runBlocking because Api.call suspends; the token and user are then saved through
     * session.guardar.
     */
    private fun entrar(datos: JSONObject) = runBlocking { Api.call("POST", "/api/login", datos) }
        .let { session.guardar(it.getString("token"), it.getJSONObject("usuario")) }
    private fun entrarJefe() = entrar(JSONObject().put("usuario", "rosa@bodega.pe").put("password", "rosa123"))
    /**
     * Fails the test through assertTrue once 10 s pass, checking every 50 ms.
     */
    private fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!condicion()) { assertTrue(System.currentTimeMillis() < fin); Thread.sleep(50) }
    }
    private fun avisar(paquete: String, texto: String) {
        val aviso = Notification.Builder(ctx, "c").setContentTitle("Confirmación de Pago").setContentText(texto).build()
        oyente.onNotificationPosted(StatusBarNotification(paquete, paquete, 1, null, 0, 0, 0, aviso, Process.myUserHandle(), System.nanoTime()))
    }
    /**
     * Builds a payment in the shape POST /api/pagos expects; a null uid makes org.json leave that
     * key out.
     */
    private fun pago(uid: String?, monto: Any) = JSONObject().put("fuente", "yape").put("nombre", "X").put("monto", monto).put("codigo", "").put("uid", uid)

    @Test fun mantenerActivoMuestraSuNotificacionFija() {
        // startCommand delivers a start, which is when the service is expected to post its
        // foreground notification.
        val servicio = Robolectric.buildService(MantenerActivo::class.java).create().startCommand(0, 1).get()
        val aviso = shadowOf(servicio).lastForegroundNotification
        assertTrue(aviso.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test fun unPagoDeYapeLlegaAlServidor() {
        entrarJefe()
        avisar(yape, "Yanina Man* te envió un pago por S/ 56.7. El cód. de seguridad es: 666")
        esperar { Servidor.pagos.size == 1 }
        val p = Servidor.pagos[0].datos
        // The amount arrives as a Double and the security code as text, both read from the notice
        // text.
        assertEquals(listOf("yape", "Yanina Man*", 56.7, "666"), listOf(p["fuente"], p["nombre"], p["monto"], p["codigo"]))
        assertTrue(p.getString("uid").isNotEmpty())
    }

    @Test fun elLatidoLlegaAlServidor() {
        entrarJefe()
        oyente.onListenerConnected()
        // The first seeded user is always the first business's boss, since the seed loop adds each
        // boss before its employees.
        esperar { Servidor.usuarios[0].latido != null }
    }

    @Test fun soloLeePagosDeYapeOPlinConUnJefeYLeeSuTexto() {
        // Sent before any login, so it must be ignored, as must the next one sent under an
        // employee and the one from a package the listener doesn't read.
        avisar(yape, "Ana te envió un pago por S/ 5")
        entrar(JSONObject().put("codigo", "BOD123").put("empleado_id", 1).put("password", "luis123"))
        avisar(yape, "Ana te envió un pago por S/ 6")
        entrarJefe()
        avisar("com.whatsapp", "Ana te envió un pago por S/ 7")
        // The only notice expected to be stored: the name is taken after the exclamation prefix,
        // and 1,250.50 is read as 1250.5.
        avisar("pe.com.interbank.mobilebanking", "¡Yape! Ana Díaz te envió un pago por S/ 1,250.50")
        esperar { Servidor.pagos.isNotEmpty() }
        // Gives any wrongly accepted notice time to arrive, so single() can catch a second
        // payment.
        Thread.sleep(300)
        val p = Servidor.pagos.single().datos
        assertEquals(listOf("plin", "Ana Díaz", 1250.5, ""), listOf(p["fuente"], p["nombre"], p["monto"], p["codigo"]))
    }

    @Test fun laColaGuardaLo5xxYLoNoEnviadoYDescartaLo4xx() {
        listOf(pago("a", 1.0), pago(null, 2.0), pago("c", "abc")).forEach { session.agregarPendiente(it) }
        // Nobody is logged in yet, so after the pause all three payments must still be queued.
        oyente.onListenerConnected()
        Thread.sleep(500)
        assertEquals(3, session.pendientes().size)
        entrarJefe()
        Servidor.detener()
        oyente.onListenerConnected()
        // The heartbeat failure in the log shows the listener tried and failed to reach the
        // stopped server, and the queue must stay whole.
        esperar { ShadowLog.getLogsForTag("YapeListener").any { it.msg.startsWith("Latido falló") } }
        assertEquals(3, session.pendientes().size)
        // Restarting without the seed keeps the stored token valid on Servidor.
        Servidor.iniciar(conSemilla = false)
        oyente.onListenerConnected()
        // Sending the queue splits by reply. "a" is accepted and leaves the queue, and the payment
        // without uid gets a 4xx and is dropped. "abc" can't be read as an amount, so Servidor
        // answers 500 and "c" stays.
        esperar { session.pendientes().size == 1 }
        assertEquals("c", session.pendientes()[0].getString("uid"))
        assertEquals(listOf("a"), Servidor.pagos.map { it.datos["uid"] })
    }

    @Test fun apiTraduceLosErroresDelServidor() {
        // Each path returns a fixed status and body: a string detail, a list detail and a non-JSON
        // body.
        val respuestas = mapOf("/a" to (400 to """{"detail":"Mal"}"""), "/b" to (422 to """{"detail":[1]}"""), "/c" to (502 to "<html>"))
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        servidor.createContext("/") { ex ->
            val (codigo, texto) = respuestas.getValue(ex.requestURI.path)
            ex.sendResponseHeaders(codigo, 0)
            ex.responseBody.use { it.write(texto.toByteArray()) }
        }
        servidor.start()
        Api.baseUrl = "http://127.0.0.1:${servidor.address.port}"
        fun mensaje(ruta: String) = mensajeError(runCatching { runBlocking { Api.call("GET", ruta) } }.exceptionOrNull()!!)
        assertEquals(listOf("Mal", "Datos no válidos", "Error 502"), listOf("/a", "/b", "/c").map(::mensaje))
        servidor.stop(0)
        // With the server stopped, the connection error becomes the offline message.
        assertEquals("Sin conexión con el servidor. Revisa tu internet.", mensaje("/a"))
        // Reloads Api's settings from the context after this test pointed baseUrl at its own
        // server.
        Api.cargar(ctx)
    }

    @Test fun unNegocioSinEmpleadosNoSeRecuerda() {
        val nuevo = JSONObject().put("negocio", "Botica Sol").put("nombre", "Carlos").put("email", "c@sol.pe").put("password", "x")
        val codigo = runBlocking { Api.call("POST", "/api/registrar", nuevo) }.getJSONObject("usuario").getString("codigo")
        val prefs = ctx.getSharedPreferences("config", 0)
        val (error, negocio) = mutableStateOf<String?>(null) to mutableStateOf<String?>(null)
        // Passes fresh states in place of the screen's; the business was just registered, so it
        // has no employees.
        runBlocking { cargarEmpleados(prefs, mutableStateOf(codigo), error, negocio, mutableStateOf(listOf()), mutableStateOf(true)) }
        assertEquals("Tu jefe todavía no agregó empleados.", error.value)
        assertNull(negocio.value)
        assertNull(prefs.getString("ultimo_codigo", null))
    }
}
