package store.tastyplay.colordesk

// Удаляем исходники, которых больше нет ни в одном проекте.
    suspend fun ColorViewModel.cleanupFreed() = store.cleanup(library)
