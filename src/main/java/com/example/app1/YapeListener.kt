package com.example.app1

import android.app.Notification
import android.content.ComponentName
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Lee las notificaciones de Yape/Plin de forma INDEPENDIENTE a la app
 * (no importa si está cerrada o con pantalla apagada) y las manda al
 * servidor.
 */
class YapeListener : NotificationListenerService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()   // un solo envío a la vez → sin pagos duplicados por carrera
    private var latidoJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        Api.cargar(applicationContext)
    }
    override fun onListenerConnected() {
        super.onListenerConnected()
        Api.cargar(applicationContext)
        // This cancels any previous heartbeat loop, so that reconnecting never leaves two loops
        // running.
        latidoJob?.cancel()
        // El latido se manda en cuanto conecta y luego cada minuto
        latidoJob = scope.launch {
            while (isActive) {
                enviarPendientes()   // drena la cola si quedó algo sin enviar
                latido()
                delay(60_000)
            }
        }
        // ✅ Procesar notificaciones que ya estaban activas al conectar
        try {
            // Notifications posted while the service was disconnected are processed here. They may
            // repeat earlier ones, and the uid is what tells them apart.
            activeNotifications?.forEach { procesar(it) }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudieron leer las activas: ${e.message}")
        }
    }

    override fun onListenerDisconnected() {
        // El SO nos desconectó (reinicio, revocación) → pedimos que nos vuelva a conectar
        super.onListenerDisconnected()
        // Without this cancel, the loop would keep calling the server while the listener is
        // disconnected.
        latidoJob?.cancel()
        try {
            requestRebind(ComponentName(this, YapeListener::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo reconectar: ${e.message}")
        }
    }


    override fun onNotificationPosted(sbn: StatusBarNotification) {
        procesar(sbn)
    }
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun procesar(sbn: StatusBarNotification) {
        // Depuración: confirma que el SO REALMENTE entrega la notif (o no) y de quién.
        // Si esta línea ni aparece en Logcat, el SO nunca llamó al listener (permiso/OEM).
        Log.d(TAG, "Notificación de: ${sbn.packageName}")

        val fuente = PAQUETES[sbn.packageName] ?: return   // no es Yape/Plin
        val ctx = applicationContext

        val session = Session(ctx)

        // ✅ Aunque alguien inicie sesión como cajero en el celular, NO debe procesar ni encolar.
        // (Así no queda acumulando notificaciones en la cola.)
        val perfil = session.perfil()
        // A null profile is also rejected, so nothing is queued until a "jefe" session exists.
        if (perfil?.rol != "jefe") return

        val extras = sbn.notification.extras
        val titulo = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val texto = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        val completo = "$titulo $texto".trim()

        // The name is looked for first in the text alone, and only falls back to the title plus
        // text.
        val nombreBruto = (REGEX_NOMBRE.find(texto) ?: REGEX_NOMBRE.find(completo))?.groupValues?.get(1)
        val monto = REGEX_MONTO.find(completo)?.groupValues?.get(1)?.parseMonto()

        if (nombreBruto == null || monto == null) {
            Log.d(TAG, "No coincide con el formato esperado: $completo")
            return
        }

        // This strips an optional leading "¡Yape!" from the captured name, ignoring case.
        val nombre = nombreBruto.replace(Regex("^¡?yape!?\\s*", RegexOption.IGNORE_CASE), "").trim()
        val codigo = REGEX_CODIGO.find(completo)?.groupValues?.get(1).orEmpty()

        val pago = JSONObject()
            .put("fuente", fuente)
            .put("nombre", nombre)
            .put("monto", monto)
            .put("codigo", codigo)
            // uid único por notificación
            .put("uid", "${sbn.key}|${sbn.postTime}")

        // ✅ El pago se ENCOLA al instante y luego se intenta enviar la cola.
        scope.launch {
            // The payment is stored before sending is attempted, so it survives a network failure
            // or the service being killed. enviarPendientes() takes the mutex on its own, so it
            // must stay outside this withLock; Mutex is not reentrant.
            mutex.withLock { session.agregarPendiente(pago) }
            enviarPendientes()   // intenta mandar YA; si falla, queda en cola
        }
    }

    // Manda la cola al servidor. Si sin internet => lanza IOException y paramos.
    // Drena la cola con una sola lectura y una sola escritura.
// Si el internet se cae a mitad de la cola, conserva TODO lo no confirmado.
    private suspend fun enviarPendientes() {
        // The same mutex guards enqueueing, so a payment can never be appended between
        // pendientes() and guardarPendientes() and then lost when the queue is overwritten.
        mutex.withLock {
            Api.cargar(applicationContext)
            val session = Session(applicationContext)
            // Without a token nothing is sent and the queue stays intact until a session exists.
            val token = session.token ?: return
            val pendientes = session.pendientes()
            if (pendientes.isEmpty()) return

            val fallidos = mutableListOf<JSONObject>()
            var i = 0
            for (pago in pendientes) {
                try {
                    Api.call("POST", "/api/pagos", pago, token)
                } catch (e: ApiError) {
                    // 5xx: error temporal del servidor → reintentar luego.
                    // 4xx: pago inválido/duplicado → descartarlo para no trabarnos.
                    if (e.code >= 500) fallidos += pago
                    else Log.w(TAG, "Pago descartado (${e.code}): ${e.message}")
                } catch (e: IOException) {
                    break                 // sin red: corta y conserva el resto
                }
                i++
            }
            // When the loop breaks at index i on an IOException, pendientes.drop(i) keeps that
            // unsent payment and everything after it. Example: 5 queued, the 3rd hits no network,
            // so items 3 to 5 are kept, plus any earlier 5xx failures.
            fallidos += pendientes.drop(i)   // lo que no se llegó a enviar si hubo caída
            session.guardarPendientes(fallidos)
        }
    }

    // Reporta actividad al servidor.
    private suspend fun latido() {
        val token = Session(applicationContext).token ?: return
        try { Api.call("POST", "/api/latido", tokenOverride = token) }
        catch (e: Exception) { Log.w(TAG, "Latido falló: ${e.message}") }
    }

    companion object {
        private const val TAG = "YapeListener"

        // Paquete de la app que notifica → "fuente" que se manda al servidor
        val PAQUETES = mapOf(
            "com.bcp.innovacxion.yapeapp" to "yape",
            "pe.com.interbank.mobilebanking" to "plin",
            "com.bbva.nxt_peru" to "plin",
        )
        val REGEX_NOMBRE = Regex("(.+?)\\s+te envi[oó] un pago")
        val REGEX_MONTO = Regex("S/\\s*(\\d[\\d,]*(?:\\.\\d+)?)")
        val REGEX_CODIGO = Regex("c[oó]d\\. de seguridad es:\\s*(\\d+)", RegexOption.IGNORE_CASE)

        // "1,250.50" → 1250.5; null si no es un número
        fun String.parseMonto(): Double? = replace(",", "").toDoubleOrNull()
    }
}
