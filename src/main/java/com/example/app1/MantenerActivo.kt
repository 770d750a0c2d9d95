/*
 * Foreground service that posts an ongoing, low-importance notification, which reopens
 * MainActivity when tapped, and asks to be restarted if killed. iniciar and detener start and stop
 * it through the application context and log failures instead of throwing. If startForeground
 * fails, the service stops itself.
 */
package com.example.app1

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Servicio en primer plano que muestra una notificación fija para mantener
 * la app activa.
 */
class MantenerActivo : Service() {

    /**
     * Binding isn't supported, so the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        val canal = NotificationChannel(CANAL, "Vyape activo", NotificationManager.IMPORTANCE_LOW).apply {
            setShowBadge(false)
        }
        // Creating a channel that already exists with the same ID has no effect, so repeated
        // starts leave one channel.
        manager.createNotificationChannel(canal)

        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
        val abrir = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notificacion = Notification.Builder(this, CANAL)
            .setContentTitle("Vyape está activo")
            .setContentText("Leyendo los pagos de este celular")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(abrir)
            .setOngoing(true)
            .build()

        // Si no se puede mostrar la notificación fija, el servicio se detiene
        // sin romper la app.
        try {
            // This needs to run soon after startForegroundService, and the ID must be nonzero.
            startForeground(ID, notificacion)
        } catch (e: Exception) {
            Log.w("MantenerActivo", "No se pudo mostrar la notificación fija: ${e.message}")
            stopSelf()
        }
        // START_STICKY asks the system to recreate the service after killing it, and
        // onStartCommand then receives a null intent.
        return START_STICKY
    }

    companion object {
        private const val CANAL = "vyape_activo"
        private const val ID = 4101

        /**
         * ContextCompat uses startForegroundService on API 26 and later, and startService on
         * earlier versions.
         */
        fun iniciar(contexto: Context) {
            try {
                ContextCompat.startForegroundService(
                    contexto.applicationContext,
                    Intent(contexto.applicationContext, MantenerActivo::class.java),
                )
            } catch (e: Exception) {
                Log.w("MantenerActivo", "No se pudo iniciar: ${e.message}")
            }
        }

        fun detener(contexto: Context) {
            try {
                contexto.applicationContext
                    .stopService(Intent(contexto.applicationContext, MantenerActivo::class.java))
            } catch (e: Exception) {
                Log.w("MantenerActivo", "No se pudo detener: ${e.message}")
            }
        }
    }
}
