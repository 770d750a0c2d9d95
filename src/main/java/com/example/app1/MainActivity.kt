/*
 * Activity that resets the API configuration before setting App as its Compose content.
 */
package com.example.app1

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.cargar(applicationContext)
        setContent { App() }
    }
}
