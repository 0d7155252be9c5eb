/*
 * Checks that StyleSelectionToggle caps a shared selection at twelve project ids and refuses a
 * thirteenth until one is deselected.
 */
package store.tastyplay.colordesk

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

class StyleSelectionToggleTest {
    @Test fun selectsAtMostTwelve() {
        val sel = mutableStateOf(emptySet<String>()); val ps = List(13) { fullProject() }
        ps.forEach { StyleSelectionToggle(it, sel)(true) }
        assertEquals(ps.take(12).map { it.id }.toSet(), sel.value)
        // Deselecting the first project frees a slot, so the thirteenth now gets in.
        StyleSelectionToggle(ps[0], sel)(false); StyleSelectionToggle(ps[12], sel)(true)
        assertEquals(ps.drop(1).map { it.id }.toSet(), sel.value)
    }
}
