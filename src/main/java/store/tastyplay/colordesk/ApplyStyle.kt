/*
 * Applies one adjustment set to the chosen projects, stamps their update time, commits the library
 * and clears undo and redo.
 */
package store.tastyplay.colordesk

import android.app.Application

internal suspend fun ColorViewModel.applyStyleTo(ids: Set<String>, a: Adjustments) {
        // A batch of two or more projects needs an active PRO purchase.
        if (ids.size > 1 && !ProPurchase(getApplication<Application>()).active())
            throw IllegalArgumentException("Пакетная обработка — функция PRO. Откройте PRO внизу экрана.")
        val current = library
        val available = current.projects
        // Needs 1 to 12 ids, each matching an existing project, or it throws
        // IllegalArgumentException.
        require(ids.isNotEmpty() && ids.size <= 12 && ids.all { id -> available.any { it.id == id } })
        checkAdjust(a)
        val updated = available.map { project ->
            if (project.id in ids)
                project.copy(adjust = a, updated = System.currentTimeMillis())
            else project
        }
        commit(current.copy(projects = updated))
        undo.clear(); redo.clear(); counts(); refresh()
        message = "Стиль применён: ${ids.size} фото. Кадры и размеры сохранены."
    }
