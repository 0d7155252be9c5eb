/*
 * Fetches a project preview from the store while holding the renders mutex, so these calls run one
 * at a time.
 */
package store.tastyplay.colordesk

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock

internal suspend fun ColorViewModel.readyPreview(project: ColorProject, key: String): Preview = renders.withLock {
    store.preview(project, key, currentCoroutineContext())
}
