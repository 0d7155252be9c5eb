/*
 * After checking the name and note, commits a library in which the project with the matching id
 * gets the trimmed name, the note and the current time.
 */
package store.tastyplay.colordesk

internal suspend fun ColorViewModel.renameProject(id: String, name: String, note: String) {
    checkText(name, 80)
    checkText(note, 1200, true)
    require(name.isNotBlank())
    commit(library.copy(projects = library.projects.map {
        if (it.id == id) it.copy(name = name.trim(), note = note, updated = System.currentTimeMillis()) else it
    }))
}
