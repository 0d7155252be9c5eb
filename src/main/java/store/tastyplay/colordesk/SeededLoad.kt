/*
 * Builds a starting library from three bundled asset images, storing each as a photo and wrapping
 * it in a sample project, then saves it.
 */
package store.tastyplay.colordesk

import android.app.Application

suspend fun ColorViewModel.seededLoad(initial: ColorLibrary, app: Application): ColorLibrary {
        val samples = listOf(
            "demo-coffee.png" to "Кофе и окно",
            "demo-flowers.png" to "Букет",
            "demo-notebook.png" to "Блокнот",
        )
        val projects = samples.map { (asset, name) ->
            ColorProject(
                name = name,
                source = store.addPhoto(app.assets.open(asset)),
                sample = true,
            )
        }
        // Any projects already in initial are replaced; the library is marked initialized and
        // saved before being returned.
        return initial.copy(projects = projects, initialized = true).also { store.save(it) }
    }
