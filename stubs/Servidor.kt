/*
 * Stand-in for the app's real server (https://api.cobros-servidor.example), which can't be had here.
 * Serves the endpoints the app calls over HTTPS on 127.0.0.1:443, with data kept in memory; the
 * businesses and employees load from stubs/semilla.json. The JVM reaches it through the settings in
 * surefire's argLine (hosts file and trust store, made by build-android.sh).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDateTime
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Servidor {
    class Negocio(val codigo: String, val nombre: String, var apertura: Int, var cierre: Int)
    class Usuario(val id: Long, val nombre: String, val usuario: String, val clave: String, val rol: String, val negocio: Negocio) {
        var latido: LocalDateTime? = null
    }
    class Pago(val negocio: Negocio, val datos: JSONObject, val cuando: LocalDateTime)
    class Falla(val codigo: Int, mensaje: String) : Exception(mensaje)

    /** Days the payments are kept, as the server reports it. */
    var retencion = 60
    val negocios = mutableMapOf<String, Negocio>()
    val usuarios = mutableListOf<Usuario>()
    val tokens = mutableMapOf<String, Usuario>()
    val pagos = mutableListOf<Pago>()
    private var server: HttpsServer? = null

    /** Starts listening, if not already; conSemilla resets the data to the seed file's. */
    @Synchronized fun iniciar(conSemilla: Boolean = true) {
        if (conSemilla) {
            negocios.clear(); usuarios.clear(); tokens.clear(); pagos.clear()
            val semilla = JSONObject(File("stubs/semilla.json").readText()).getJSONArray("negocios")
            for (i in 0 until semilla.length()) {
                val n = semilla.getJSONObject(i)
                val negocio = Negocio(n.getString("codigo"), n.getString("nombre"), n.getInt("apertura"), n.getInt("cierre"))
                negocios[negocio.codigo] = negocio
                val j = n.getJSONObject("jefe")
                usuarios += Usuario(usuarios.size + 100L, j.getString("nombre"), j.getString("email"), j.getString("password"), "jefe", negocio)
                val e = n.getJSONArray("empleados")
                for (k in 0 until e.length()) {
                    val o = e.getJSONObject(k)
                    usuarios += Usuario(o.getLong("id"), o.getString("nombre"), "", o.getString("password"), "cajero", negocio)
                }
            }
        }
        if (server != null) return
        val clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val almacen = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { almacen.load(it, clave) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(almacen, clave) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            createContext("/api/") { manejar(it) }
            start()
        }
    }

    @Synchronized fun detener() {
        server?.stop(0)
        server = null
    }

    private fun manejar(ex: HttpExchange) {
        val (codigo, respuesta) = try {
            val cuerpo = JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" })
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { 200 to responder(ex.requestMethod + " " + ex.requestURI.path, ex.requestURI.query, cuerpo, token) }
        } catch (e: Falla) {
            e.codigo to JSONObject().put("detail", e.message)
        } catch (e: Exception) {
            500 to JSONObject().put("detail", "Error interno del servidor.")
        }
        val bytes = respuesta.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sesion(u: Usuario): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return JSONObject().put("token", token).put("usuario", JSONObject().put("nombre", u.nombre)
            .put("usuario", u.usuario).put("rol", u.rol).put("negocio", u.negocio.nombre).put("codigo", u.negocio.codigo))
    }

    private fun texto(b: JSONObject, campo: String): String =
        b.optString(campo).trim().ifEmpty { throw Falla(422, "Completa todos los campos.") }

    private fun responder(ruta: String, query: String?, b: JSONObject, token: String?): JSONObject {
        Regex("GET /api/negocio/([^/]+)/empleados").matchEntire(ruta)?.let { m ->
            val negocio = negocios[m.groupValues[1]] ?: throw Falla(404, "No existe un negocio con ese código.")
            val lista = usuarios.filter { it.negocio == negocio && it.rol == "cajero" }
            return JSONObject().put("negocio", negocio.nombre)
                .put("empleados", JSONArray(lista.map { JSONObject().put("id", it.id).put("nombre", it.nombre) }))
        }
        if (ruta == "POST /api/registrar") {
            val (negocioNombre, nombre, email, clave) = listOf("negocio", "nombre", "email", "password").map { texto(b, it) }
            if (usuarios.any { it.usuario == email }) throw Falla(409, "Ese email ya está registrado.")
            var codigo: String
            do codigo = UUID.randomUUID().toString().take(6).uppercase() while (codigo in negocios)
            val negocio = Negocio(codigo, negocioNombre, 0, 1440).also { negocios[codigo] = it }
            return sesion(Usuario(usuarios.size + 100L, nombre, email, clave, "jefe", negocio).also { usuarios += it })
        }
        if (ruta == "POST /api/login") {
            val clave = texto(b, "password")
            val u = if (b.has("codigo")) {
                val negocio = negocios[texto(b, "codigo")] ?: throw Falla(404, "No existe un negocio con ese código.")
                usuarios.find { it.negocio == negocio && it.rol == "cajero" && it.id == b.getLong("empleado_id") }
            } else usuarios.find { it.rol == "jefe" && it.usuario == texto(b, "usuario") }
            if (u == null || u.clave != clave) throw Falla(401, "Usuario o clave incorrectos.")
            return sesion(u)
        }
        val u = tokens[token] ?: throw Falla(401, "Sesión no válida. Vuelve a ingresar.")
        if (ruta == "POST /api/latido") {
            u.latido = LocalDateTime.now()
            return JSONObject()
        }
        if (u.rol != "jefe") throw Falla(403, "Solo el jefe puede hacer esto.")
        val negocio = u.negocio
        when (ruta) {
            "PUT /api/horario" -> {
                val (apertura, cierre) = listOf(b.getInt("apertura"), b.getInt("cierre"))
                if (apertura !in 0..1440 || cierre !in 0..1440) throw Falla(422, "Horario no válido.")
                negocio.apertura = apertura
                negocio.cierre = cierre
                return JSONObject()
            }
            "POST /api/pagos" -> {
                for (campo in listOf("fuente", "nombre", "monto", "codigo", "uid")) {
                    if (!b.has(campo)) throw Falla(422, "Falta el campo $campo.")
                }
                b.getDouble("monto")
                if (pagos.any { it.datos.getString("uid") == b.getString("uid") }) throw Falla(409, "Ese pago ya fue registrado.")
                pagos += Pago(negocio, b, LocalDateTime.now())
                return JSONObject()
            }
            "GET /api/cierres" -> return cierres(negocio, query?.substringAfter("dias=")?.toIntOrNull() ?: 7)
        }
        throw Falla(404, "No encontrado.")
    }

    /** Sums the business's payments per day over the last dias days. */
    private fun cierres(negocio: Negocio, dias: Int): JSONObject {
        val ahora = LocalDateTime.now()
        val minuto = ahora.hour * 60 + ahora.minute
        val r = JSONObject().put("retencion", retencion).put("grafica", JSONArray()).put("cierres", JSONArray())
        for (atras in dias - 1 downTo 0) {
            val dia = ahora.toLocalDate().minusDays(atras.toLong())
            val delDia = pagos.filter { it.negocio == negocio && it.cuando.toLocalDate() == dia }
            val total = delDia.sumOf { it.datos.getDouble("monto") }
            r.getJSONArray("grafica").put(JSONObject().put("dia", dia.toString()).put("total", total))
            if (atras == 0) r.put("hoy", JSONObject().put("total", total).put("cantidad", delDia.size))
            if (delDia.isNotEmpty()) r.getJSONArray("cierres").put(JSONObject().put("dia", dia.toString()).put("total", total)
                .put("cantidad", delDia.size).put("cerrado", atras > 0 || minuto >= negocio.cierre)
                .put("en_curso", atras == 0 && minuto >= negocio.apertura && minuto < negocio.cierre))
        }
        return r
    }
}
