/*
 * Hands a staged ImportedBook to store.materialize and returns its result.
 */
package store.tastyplay.colordesk

suspend fun ColorViewModel.confirmImportCopies(staged: ImportedBook) = store.materialize(staged)
