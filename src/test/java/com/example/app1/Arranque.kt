package com.example.app1

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Servidor

/**
 * Not a test: the app's start (README). Runs MainActivity in Robolectric against the server stand-in,
 * writes target/pantalla.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    /**
     * Started per instance so MainActivity has its server before it composes.
     */
    init { Servidor.iniciar() }

    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test fun arrancar() {
        // Lets composition and layout settle, so the view has a size before drawing.
        regla.waitForIdle()
        val vista = regla.activity.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        regla.runOnUiThread { vista.draw(Canvas(imagen)) }
        // The path is relative to the working directory; outputStream throws if the target folder
        // is missing.
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(regla.onRoot().printToString())
        Servidor.detener()
    }
}
