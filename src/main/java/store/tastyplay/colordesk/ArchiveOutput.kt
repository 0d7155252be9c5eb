/*
 * Passes the current library to store.archive and returns whatever that yields.
 */
package store.tastyplay.colordesk

suspend fun ColorViewModel.archiveOutput() = store.archive(library)
