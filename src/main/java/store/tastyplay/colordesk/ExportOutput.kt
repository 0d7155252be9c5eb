/*
 * Renders one output of the given kind for a project while holding the renders lock, so exports
 * through it run one at a time.
 */
package store.tastyplay.colordesk

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.sync.withLock

suspend fun ColorViewModel.exportOutput(project: ColorProject, kind: String): ColorOutput {
        renders.withLock {
            return store.image(project, kind, coroutineContext)
        }
    }
