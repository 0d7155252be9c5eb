/*
 * Returns whatever store.load yields, with no extra processing.
 */
package store.tastyplay.colordesk

suspend fun ColorViewModel.initialLoad() = store.load()
