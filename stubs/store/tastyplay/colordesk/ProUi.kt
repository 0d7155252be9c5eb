// Stand-in for the maker's PRO purchase shell: the shell needs nothing at start in this build.
package store.tastyplay.colordesk

import androidx.activity.ComponentActivity

object ProUi {
    fun install(activity: ComponentActivity) = Unit
}
