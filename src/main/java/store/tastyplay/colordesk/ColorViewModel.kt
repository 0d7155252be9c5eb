/*
 * Holds the Compose-observable state of a photo colour-editing library and routes every user
 * action through it. The init block loads the library on the IO dispatcher, seeding built-in
 * styles when it is uninitialised and writable. Most actions run through job, which drops calls
 * while loading or busy and serialises the rest on a mutex. Each change goes through commit, which
 * saves before swapping the in-memory library. Per-project undo and redo stacks are reset whenever
 * a project is opened, and refresh re-renders the preview, discarding results that no longer match
 * the open project.
 */
package store.tastyplay.colordesk

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ColorViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = ColorStore(app)
    /**
     * Taken by job around every action block, so two calls that both pass the busy check run one
     * after the other instead of interleaving saves.
     */
    private val writes = Mutex()
    internal val renders = Mutex()

    var library by mutableStateOf(ColorLibrary())
        private set
    var loaded by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    var readOnly by mutableStateOf(false)
        private set
    var selected by mutableStateOf<String?>(null)
        private set
    var preview by mutableStateOf<Preview?>(null)
        private set
    var rendering by mutableStateOf(false)
        private set
    var previewError by mutableStateOf<String?>(null)
        private set
    var imported by mutableStateOf<ImportedBook?>(null)
        private set

    /**
     * Previous EditStates of the open project only; edit caps it at 20 entries, and open and
     * openAfterJob clear both stacks.
     */
    internal val undo = ArrayDeque<EditState>()
    internal val redo = ArrayDeque<EditState>()
    var undoCount by mutableStateOf(0)
        private set
    var redoCount by mutableStateOf(0)
        private set

    /**
     * Null when nothing is selected or the selected id has left the library, for example after
     * deleteProject.
     */
    val current: ColorProject?
        get() = library.projects.firstOrNull { it.id == selected }

    init {
        viewModelScope.launch {
            busy = true
            try {
                val loadedLibrary = withContext(Dispatchers.IO) { initialLoad() }
                // Adds built-in styles only when no system style is present, so a library that
                // already has them gets no duplicates.
                fun seeded(book: ColorLibrary): ColorLibrary =
                    if (book.styles.any { it.system }) book else book.copy(styles = book.styles + Studio.builtInStyles())
                library = loadedLibrary
                // A non-null store.blocked marks the loaded data as not writable; seeding is then
                // skipped and the blocked text is shown as the message.
                readOnly = store.blocked != null
                if (!loadedLibrary.initialized && !readOnly) library = withContext(Dispatchers.IO) { seededLoad(seeded(loadedLibrary), getApplication()) }
                if (readOnly) message = store.blocked
            } catch (e: Exception) {
                message = e.message ?: "Библиотека не открыта"
            } finally {
                // Set in finally so actions unlock even when loading failed.
                loaded = true
                busy = false
            }
        }
    }

    /**
     * Returns silently while loading or busy. CancellationException is rethrown so scope
     * cancellation is not turned into a user message, and any other failure, including a failed
     * require, becomes the message text.
     */
    private fun job(block: suspend () -> Unit) {
        if (!loaded || busy) return
        viewModelScope.launch {
            writes.withLock {
                busy = true
                try { block() }
                catch (e: OutOfMemoryError) { message = "Недостаточно памяти. Закройте лишние приложения и выберите меньшее фото." }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { message = e.message ?: "Действие не завершено" }
                finally { busy = false }
            }
        }
    }

    /**
     * Saves first; if store.save throws, library and readOnly keep their old values. Only a
     * successful save clears readOnly.
     */
    internal suspend fun commit(next: ColorLibrary, recovery: Boolean = false) {
        withContext(Dispatchers.IO) { store.save(next, recovery) }
        library = next
        readOnly = false
    }

    /**
     * Resets history because the stacks hold edit states of a single project.
     */
    fun open(id: String) {
        if (busy) return
        selected = id
        undo.clear(); redo.clear(); counts(); preview = null
        refresh()
    }

    fun back() { if (!busy) { selected = null; previewJob?.cancel(); preview = null; rendering = false } }

    internal fun counts() { undoCount = undo.size; redoCount = redo.size }

    private var previewJob: Job? = null

    /**
     * Changing the id, source hash, adjustments or geometry yields a new key, which forces a new
     * render.
     */
    private fun key(p: ColorProject): String = "${p.id}:${p.source.sha}:${p.adjust}:${p.geometry}"

    /**
     * Cancels any earlier render. A result is applied only if the open project still has the same
     * key, so a render started before an edit or switch is dropped.
     */
    internal fun refresh() {
        val project = current ?: return
        val k = key(project)
        previewJob?.cancel()
        rendering = true
        previewError = null
        previewJob = viewModelScope.launch {
            try {
                val ready = withContext(Dispatchers.Default) { readyPreview(project, k) }
                if (current?.let { key(it) } == k) preview = ready
            }
            catch (e: CancellationException) { throw e }
            catch (e: OutOfMemoryError) { previewError = "Недостаточно памяти для предпросмотра" }
            catch (e: Exception) { previewError = e.message ?: "Фото не открыто" }
            finally { if (isActive && current?.let { key(it) } == k) rendering = false }
        }
    }

    /**
     * Does nothing when the state equals the current one. The old state is pushed only after
     * commit succeeds; pushing a 21st entry drops the oldest. A new edit clears redo.
     */
    fun edit(state: EditState) = job {
        val project = current ?: return@job
        val old = editState(project)
        if (old == state) return@job
        val edited = withEdit(project, state); checkProject(edited)
        val next = library.projects.map { if (it.id == project.id) edited else it }
        commit(library.copy(projects = next)); undo += old; while (undo.size > 20) undo.removeFirst(); redo.clear(); counts(); refresh()
    }
    /**
     * project is read before commit, so editState(project) pushes the pre-undo state onto redo.
     * The undo entry is popped only after a successful save.
     */
    fun undo() = job {
        val project = current ?: return@job
        val old = undo.lastOrNull() ?: return@job
        val next = library.projects.map { if (it.id == project.id) withEdit(project, old) else it }
        commit(library.copy(projects = next)); undo.removeLast(); redo += editState(project); counts(); refresh()
    }
    fun redo() = job {
        val project = current ?: return@job
        val next = redo.lastOrNull() ?: return@job
        val updated = library.projects.map { if (it.id == project.id) withEdit(project, next) else it }
        commit(library.copy(projects = updated)); redo.removeLast(); undo += editState(project); counts(); refresh()
    }
    /**
     * Also marks the library initialised; with 24 projects already stored, the require fails and
     * its text becomes the message.
     */
    fun add(uri: Uri) = job {
        require(!readOnly); require(library.projects.size < 24) { "Можно хранить 24 проекта" }
        val source = withContext(Dispatchers.Default) { addPhotoSource(uri) }
        val project = ColorProject(source = source)
        commit(library.copy(projects = library.projects + project, initialized = true))
        openAfterJob(project.id)
    }

    /**
     * Same reset as open without the busy check, because it runs inside job while busy is true.
     */
    private fun openAfterJob(id: String) {
        selected = id
        undo.clear(); redo.clear(); counts(); preview = null
        refresh()
    }

    fun variant() = job {
        val original = current ?: return@job
        require(library.projects.size < 24)
        // The name is cut to 64 characters before the suffix is added.
        val copy = original.copy(id = uid(), name = original.name.take(64) + " · вариант", created = System.currentTimeMillis(), updated = System.currentTimeMillis())
        commit(library.copy(projects = library.projects + copy)); openAfterJob(copy.id)
    }
    fun rename(id: String, name: String, note: String) = job {
        renameProject(id, name, note)
    }
    fun deleteProject(id: String) = job {
        commit(library.copy(projects = library.projects.filterNot { it.id == id }))
        // Closes the editor when the deleted project was the open one.
        if (selected == id) { selected = null; previewJob?.cancel(); preview = null; rendering = false }
    }
    fun saveStyle(name: String) = job {
        val project = current ?: return@job
        require(library.styles.size < 48); checkText(name, 60); require(name.isNotBlank())
        // Stored with the trimmed name and the open project's adjustments.
        commit(library.copy(styles = library.styles + ColorStyle(name = name.trim(), adjust = project.adjust)))
    }
    fun deleteStyle(id: String) = job { commit(library.copy(styles = library.styles.filterNot { it.id == id })) }
    fun applyStyle(ids: Set<String>, a: Adjustments) = job { applyStyleTo(ids, a) }

    fun export(ids: Set<String>, kind: String) = job {
        exportProjects(ids, kind)
    }

    /**
     * The new book goes first in outputs, so newest outputs lead; 72 existing outputs block
     * another.
     */
    fun archive() = job { require(library.outputs.size < 72); val book = withContext(Dispatchers.IO) { archiveOutput() }; commit(library.copy(outputs = listOf(book) + library.outputs)); message = "ZIP-книга готова в «Файлы». Сохраните её во внешнюю папку." }
    /**
     * Discards any earlier staged import and deletes its directory first.
     */
    fun previewImport(uri: Uri) = job { cancelImport(); imported = withContext(Dispatchers.IO) { stageImport(uri) } }
    /**
     * Runs outside job, so it works while busy; it deletes the staging directory.
     */
    fun cancelImport() { imported?.directory?.deleteRecursively(); imported = null }
    fun confirmImport() = job {
        val book = imported ?: return@job; val base = library
        // Totals are checked for the whole import; for example, 20 projects plus 5 imported is 25
        // and is rejected.
        require(base.projects.size + book.library.projects.size <= 24 && base.styles.size + book.library.styles.size <= 48) { "Недостаточно мест для всей копии" }
        val copy = withContext(Dispatchers.IO) { confirmImportCopies(book) }
        // In read-only mode the imported copy replaces the library outright and is saved with
        // recovery set.
        val next = if (readOnly) copy else base.copy(projects = base.projects + copy.projects, styles = base.styles + copy.styles, initialized = true)
        commit(next, readOnly); cancelImport(); message = "Добавлены независимые копии: ${copy.projects.size} фото, ${copy.styles.size} стилей."
    }
    fun theme(value: Int) = job { commit(library.copy(theme = value)) }
    fun deleteOutput(id: String) = job { commit(library.copy(outputs = library.outputs.filterNot { it.id == id })) }
    /**
     * Integer division: 1500 freed bytes reports 1 KiB.
     */
    fun cleanup() = job { val bytes = withContext(Dispatchers.IO) { cleanupFreed() }; message = "Освобождено ${bytes / 1024} КиБ. Внешние копии остаются." }
    fun saveOutput(id: String, uri: Uri) = job {
        val output = library.outputs.firstOrNull { it.id == id } ?: error("Результат не найден")
        withContext(Dispatchers.IO) { saveOutput(output, uri) }
        message = "Файл сохранён в выбранную папку."
    }
    fun saveRecovery(uri: Uri) = job {
        withContext(Dispatchers.IO) { writeRecovery(uri) }
        message = "Повреждённый индекс сохранён отдельно."
    }
    /**
     * Not routed through job, so it is not blocked by busy.
     */
    suspend fun file(output: ColorOutput): File = withContext(Dispatchers.IO) { store.outputFile(output) }
    /**
     * Removes a staged import directory left behind when the model is discarded.
     */
    override fun onCleared() { cancelImport(); super.onCleared() }
}
