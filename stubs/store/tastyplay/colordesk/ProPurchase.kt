// Stand-in for the maker's PRO purchase (billing) shell, which this build can't have: no purchase
// can be made here, so PRO is never active.
package store.tastyplay.colordesk

import android.content.Context

class ProPurchase(context: Context) {
    fun active(): Boolean = false
}
