/*
 * Entry activity: installs ProUi, then shows ColorDeskApp inside ProShell, driven by the
 * activity's ColorViewModel.
 */
package store.tastyplay.colordesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProUi.install(this)
        // The provider keeps one model per activity across recreation such as rotation, so edit
        // state survives.
        val model = ViewModelProvider(this)[ColorViewModel::class.java]
        setContent { ProShell { ColorDeskApp(model) } }
    }
}
