/*
 * Connects the UI to the repository. It publishes the home-screen state, which combines the
 * registers with a debounced full-text search, and the list of all tags. It also holds the
 * scan-preview state in memory: the captured but unsaved page URIs, the document that new pages
 * should be appended to, and the index of a page being replaced. Edits to the preview copy the
 * current list, change the copy and publish it as a new list, so collectors always get a fresh
 * value. Repository actions are launched in viewModelScope and report back through onDone or
 * onResult callbacks. Only the onResult variants turn exceptions into a Result.
 */
package com.selvotix.officedigitizer.ui

import android.app.Activity
import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.model.RegisterSortMode
import com.selvotix.officedigitizer.data.repository.SelvotixOfficeDigitizerRepository
import com.selvotix.officedigitizer.data.repository.PdfExportOptions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Built through [factory] with a single repository, which stays reachable from inside the module.
 */
class AppViewModel(
    internal val repository: SelvotixOfficeDigitizerRepository,
) : ViewModel() {
    /**
     * Raw text as typed. It goes straight into homeUiState, so the search field updates at once,
     * and reaches the repository only through the debounced searchResults.
     */
    private val searchQuery = MutableStateFlow("")
    /**
     * Lives only in this ViewModel, not in the database; pages are persisted only by
     * createDocument or appendPagesToDocument.
     */
    private val pendingScanUris = MutableStateFlow<List<Uri>>(emptyList())

    /** ID des Dokuments, an das neu gescannte Seiten angehängt werden sollen. */
    private val pendingAppendDocumentId = MutableStateFlow<Long?>(null)
    /**
     * Read-only view; writes go through setPendingAppendDocumentId.
     */
    val pendingAppendDocumentIdFlow: StateFlow<Long?> = pendingAppendDocumentId.asStateFlow()

    /** Gescannte, noch nicht gespeicherte Seiten. */
    val pendingScanUrisFlow: StateFlow<List<Uri>> = pendingScanUris.asStateFlow()

    /** Zielindex für einen Seiten-Austausch in der Scan-Vorschau. */
    private val pendingReplaceIndex = MutableStateFlow<Int?>(null)
    val pendingReplaceIndexFlow: StateFlow<Int?> = pendingReplaceIndex.asStateFlow()

    /** Serialisiert die Aufrufe von [reorderRegisters]. */
    private val reorderRegistersMutex = Mutex()

    /**
     * Properties and init blocks run in declaration order, so this sync is launched before the
     * search flows are set up and before the default register is ensured. runCatching discards any
     * failure, so a failed sync does not stop startup.
     */
    init {
        viewModelScope.launch {
            runCatching {
                repository.syncGalleryVisibility()
            }
        }
    }

    /** Suchergebnisse zur entprellten Suchanfrage. */
    private val searchResults: Flow<List<DocumentWithDetails>> = searchQuery
        .debounce(150)
        .flatMapLatest { query ->
            if (query.isBlank()) {
                // A blank query such as "   " gives an empty result without asking the repository.
                flowOf(emptyList())
            } else {
                // Trimmed, so " invoice " searches "invoice". flatMapLatest cancels the previous
                // search flow when a new query passes the 150 ms debounce, so typing "a", "ab",
                // "abc" quickly runs only one search.
                repository.searchDocuments(query.trim())
            }
        }

    /**
     * combine emits only after all three sources have emitted once, so HomeUiState() is shown
     * until registers and the first debounced result arrive. The query in the state is the
     * undebounced one, so results can lag the text for 150 ms. WhileSubscribed(5_000) keeps the
     * upstream running for five seconds after the last collector leaves.
     */
    val homeUiState: StateFlow<HomeUiState> = combine(
        repository.getRegisterSummaries(),
        searchQuery,
        searchResults,
    ) { registers, query, results ->
        HomeUiState(
            searchQuery = query,
            registers = registers,
            searchResults = results,
        )
    }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            HomeUiState(),
        )

    /** Alle in Dokumenten vergebenen Tags. */
    val allTags: StateFlow<List<String>> = repository
        .getAllTags()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Unlike the gallery sync above, this call is not wrapped in runCatching.
     */
    init {
        viewModelScope.launch {
            repository.ensureDefaultRegister()
        }
    }

    fun onSearchQueryChange(value: String) {
        searchQuery.value = value
    }

    /**
     * Replaces the whole list; the append target and replace index are left as they are.
     */
    fun setPendingScanUris(uris: List<Uri>) {
        pendingScanUris.value = uris
    }

    /** Verwirft die gemerkten Scan-URIs und einen gesetzten Austausch-Zielindex. */
    fun clearPendingScanUris() {
        // The append target is not reset here; it is cleared with
        // setPendingAppendDocumentId(null).
        pendingScanUris.value = emptyList()
        pendingReplaceIndex.value = null
    }

    /** Merkt sich, an welches Dokument gescannte Seiten angehängt werden sollen. */
    fun setPendingAppendDocumentId(id: Long?) {
        pendingAppendDocumentId.value = id
    }

    /** Merkt sich den Zielindex für einen Seiten-Austausch; zurückgesetzt wird er über [clearPendingScanUris]. */
    fun setPendingReplaceIndex(index: Int?) {
        pendingReplaceIndex.value = index
    }

    /** Dreht die gerade gescannten (noch nicht gespeicherten) Seiten und ersetzt
     * die Liste durch die rotierten URIs. */
    fun rotatePendingScanUris() = viewModelScope.launch {
        // The list read here is passed to the repository, and the list it returns replaces the
        // pending list as a whole.
        pendingScanUris.value = repository.rotateUris(pendingScanUris.value)
    }

    /** Dreht eine einzelne gerade gescannte (noch nicht gespeicherte) Seite. */
    fun rotatePendingScanUri(index: Int) = viewModelScope.launch {
        // Works on a copy, so collectors never see a partly changed list.
        val current = pendingScanUris.value.toMutableList()
        if (index in current.indices) {
            val rotated = repository.rotateUris(listOf(current[index]))
            // If the repository returns nothing, the list stays unchanged. For index 1 of [a, b,
            // c], only b is replaced by its rotated URI.
            if (rotated.isNotEmpty()) {
                current[index] = rotated.first()
                pendingScanUris.value = current
            }
        }
    }

    /** Entfernt einen einzelnen Vorschau-Kandidaten. */
    fun removePendingScanUri(index: Int) {
        val current = pendingScanUris.value.toMutableList()
        // An index outside the list, e.g. 3 for three entries, is ignored. Removing shifts every
        // later entry down by one.
        if (index in current.indices) {
            current.removeAt(index)
            pendingScanUris.value = current
        }
    }

    /** Ersetzt einen Vorschau-Kandidaten durch eine neue URI. */
    fun replacePendingScanUri(index: Int, uri: Uri) {
        val current = pendingScanUris.value.toMutableList()
        // Same range guard as above; an out-of-range index leaves the list unchanged.
        if (index in current.indices) {
            current[index] = uri
            pendingScanUris.value = current
        }
    }

    /** Hängt frisch eingescannte Seiten an ein bereits bestehendes Dokument an. */
    fun appendPagesToDocument(
        documentId: Long,
        uris: List<Uri>,
        onDone: () -> Unit = {},
    ) = viewModelScope.launch {
        // onDone runs only after appendPages returns, so the caller can navigate once the pages
        // exist.
        repository.appendPages(documentId, uris)
        onDone()
    }

    fun observeRegister(id: Long): Flow<RegisterEntity?> = repository.observeRegister(id)

    fun observeDocuments(registerId: Long): Flow<List<DocumentWithDetails>> =
        repository.observeDocuments(registerId)

    fun observeDocument(id: Long): Flow<DocumentWithDetails?> = repository.observeDocument(id)

    fun createRegister(name: String, onDone: (Long) -> Unit = {}) = viewModelScope.launch {
        // onDone receives the ID that the repository returns for the new register.
        onDone(repository.createRegister(name))
    }

    fun renameRegister(id: Long, name: String) = viewModelScope.launch {
        repository.renameRegister(id, name)
    }

    fun setRegisterFavorite(id: Long, favorite: Boolean) = viewModelScope.launch {
        repository.setRegisterFavorite(id, favorite)
    }

    fun setRegisterSortMode(id: Long, mode: RegisterSortMode) = viewModelScope.launch {
        repository.setRegisterSortMode(id, mode)
    }

    fun reorderRegisters(ids: List<Long>) = viewModelScope.launch {
        // The mutex lets only one repository reorder run at a time, so the writes of two quick
        // drag operations do not interleave.
        reorderRegistersMutex.withLock {
            repository.reorderRegisters(ids)
        }
    }

    fun deleteRegister(id: Long) = viewModelScope.launch {
        repository.deleteRegister(id)
    }

    fun createDocument(
        registerId: Long,
        name: String,
        pageUris: List<Uri>,
        tags: List<String>,
        onDone: (Long) -> Unit = {},
    ) = viewModelScope.launch {
        // onDone receives the ID of the new document from the repository.
        onDone(repository.createDocument(registerId, name, pageUris, tags))
    }

    fun updateDocument(
        id: Long,
        name: String,
        registerId: Long,
        tags: List<String>,
        onDone: () -> Unit = {},
    ) = viewModelScope.launch {
        repository.updateDocument(id, name, registerId, tags)
        onDone()
    }

    fun deleteDocument(id: Long, onDone: () -> Unit = {}) = viewModelScope.launch {
        repository.deleteDocument(id)
        onDone()
    }

    fun setDocumentFavorite(id: Long, favorite: Boolean) = viewModelScope.launch {
        repository.setDocumentFavorite(id, favorite)
    }

    fun moveDocument(id: Long, registerId: Long) = viewModelScope.launch {
        repository.moveDocument(id, registerId)
    }

    /** Legt die Seiten der gewählten PDF als neues Dokument an; onResult erhält dessen ID. */
    fun importPickedPdf(uri: Uri, resolver: ContentResolver, onResult: (Result<Long>) -> Unit = {}) =
        viewModelScope.launch {
            // A failing import reaches onResult as Result.failure instead of being thrown in the
            // scope.
            onResult(runCatching { repository.importPickedPdf(uri, resolver) })
        }

    fun reorderDocuments(ids: List<Long>) = viewModelScope.launch {
        repository.reorderDocuments(ids)
    }

    fun rotateDocument(id: Long) = viewModelScope.launch {
        repository.rotateDocument(id)
    }

    fun rotatePage(pageId: Long) = viewModelScope.launch {
        repository.rotatePage(pageId)
    }

    fun deletePage(pageId: Long) = viewModelScope.launch {
        repository.deletePage(pageId)
    }

    fun reorderPages(documentId: Long, orderedIds: List<Long>) = viewModelScope.launch {
        repository.reorderPages(documentId, orderedIds)
    }

    /**
     * Suspends, so callers must already be in a coroutine; null when no page has this ID.
     */
    suspend fun getPage(pageId: Long): PageEntity? = repository.getPage(pageId)

    /** Die unbearbeitete Fassung einer schon bearbeiteten Seite, sonst null. */
    suspend fun pageOriginalBitmap(pageId: Long): Bitmap? =
        getPage(pageId)?.originalFilePath?.let { repository.decodeBitmap(it) }

    /**
     * Decodes the page's current filePath; null when the page does not exist.
     */
    suspend fun pageBitmap(pageId: Long): Bitmap? = getPage(pageId)?.let { repository.decodeBitmap(it.filePath) }

    fun saveEditedPage(pageId: Long, bitmap: Bitmap, onDone: () -> Unit = {}) = viewModelScope.launch {
        repository.saveEditedPage(pageId, bitmap)
        // Called only after the edited bitmap has been saved by the repository.
        onDone()
    }

    fun recognizePageText(pageId: Long, onResult: (Result<String>) -> Unit = {}) = viewModelScope.launch {
        // The recognized text, or the thrown exception, is passed to onResult as a Result.
        onResult(runCatching { repository.recognizePageText(pageId) })
    }

    fun exportPdf(
        document: DocumentWithDetails,
        options: PdfExportOptions = PdfExportOptions(),
        onResult: (Result<Uri>) -> Unit,
    ) = viewModelScope.launch {
        // Without explicit options, the default PdfExportOptions() is used; on success, onResult
        // receives the Uri the repository returns.
        onResult(runCatching { repository.exportPdf(document, options) })
    }

    fun printDocument(
        activity: Activity,
        document: DocumentWithDetails,
        options: PdfExportOptions = PdfExportOptions(),
        onResult: (Result<Unit>) -> Unit,
    ) = viewModelScope.launch {
        // The Activity is passed through to the repository together with the document and options.
        onResult(runCatching { repository.printDocument(activity, document, options) })
    }

    /** Migriert die Exporte von [oldUri] nach [newUri]; das Ergebnis enthält eine Anzahl. */
    fun migrateExport(oldUri: String?, newUri: String, onResult: (Result<Int>) -> Unit) =
        viewModelScope.launch {
            // oldUri may be null; the count returned by the repository arrives in onResult.
            onResult(runCatching { repository.migrateExport(oldUri, newUri) })
        }

    fun setGalleryVisible(visible: Boolean, onResult: (Result<Unit>) -> Unit) =
        viewModelScope.launch {
            // Failures of the repository call reach onResult as Result.failure.
            onResult(runCatching { repository.setGalleryVisible(visible) })
        }

    fun createBackup(targetUri: Uri, onResult: (Result<Unit>) -> Unit) =
        viewModelScope.launch {
            // Failures of the repository call reach onResult as Result.failure.
            onResult(runCatching { repository.createBackup(targetUri) })
        }

    fun restoreBackup(sourceUri: Uri, onResult: (Result<Unit>) -> Unit) =
        viewModelScope.launch {
            // Failures of the repository call reach onResult as Result.failure.
            onResult(runCatching { repository.restoreBackup(sourceUri) })
        }

    companion object {
        /**
         * Ignores modelClass and always builds an AppViewModel with the given repository. The cast
         * to T cannot be checked because of type erasure, hence the suppressed warning.
         */
        fun factory(repository: SelvotixOfficeDigitizerRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppViewModel(repository) as T
            }
    }
}
