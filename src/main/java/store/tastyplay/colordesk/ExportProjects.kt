/*
 * Exports the chosen projects one at a time, rendering each on the default dispatcher and adding
 * it to the front of the library's outputs as soon as it is ready. If a later export fails,
 * finished results are kept and the message reports how many succeeded.
 */
package store.tastyplay.colordesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ColorViewModel.exportProjects(ids: Set<String>, kind: String) {
    if (ids.size > 1 && !ProPurchase(getApplication()).active()) {
        throw IllegalArgumentException("Пакетная обработка — функция PRO. Откройте PRO внизу экрана.")
    }
    require(ids.isNotEmpty() && ids.size <= 12)
    val selected = library.projects.filter { it.id in ids }
    // Unknown ids shrink the selection and fail this check, as does exceeding 72 outputs: with 70
    // stored, three more are refused.
    require(selected.size == ids.size && library.outputs.size + ids.size <= 72) { "До 72 результатов; удалите ненужные файлы" }
    var done = 0
    try {
        selected.forEach { project ->
            val out = withContext(Dispatchers.Default) { exportOutput(project, kind) }
            commit(library.copy(outputs = listOf(out) + library.outputs))
            done++
        }
        message = "Подготовлено $done $kind. Сохраните или передайте их в «Файлы»."
    } catch (error: Exception) {
        message = "Подготовлено $done из ${selected.size}. ${error.message ?: "Экспорт прерван"}"
    }
}
