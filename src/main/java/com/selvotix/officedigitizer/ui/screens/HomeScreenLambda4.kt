package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.Composer
import com.selvotix.officedigitizer.ui.HomeUiState

// Lambda: (Composer, Int) -> Unit { private val state: HomeUiState private val onSearchChange: (String) -> Unit private val onNewDocument: () -> Unit private val onScan: () -> Unit private val onImport: () -> Unit private val onRegisterClick: (Long) -> Unit private val onDeleteDocument: (Long) -> Unit private val onDeleteRegister: (Long) -> Unit private val onToggleRegisterFavorite: (Long, Boolean) -> Unit private val onReorderRegisters: (List<Long>) -> Unit private val onToggleDocumentFavorite: (Long, Boolean) -> Unit private val onDocumentClick: (Long) -> Unit private val `$changed`: Int private val `$default`: Int }
internal class HomeScreenLambda4(
    private val  `state`: HomeUiState,
    private val  `onSearchChange`: (String) -> Unit,
    private val  `onNewDocument`: () -> Unit,
    private val  `onScan`: () -> Unit,
    private val  `onImport`: () -> Unit,
    private val  `onRegisterClick`: (Long) -> Unit,
    private val  `onDeleteDocument`: (Long) -> Unit,
    private val  `onDeleteRegister`: (Long) -> Unit,
    private val  `onToggleRegisterFavorite`: (Long, Boolean) -> Unit,
    private val  `onReorderRegisters`: (List<Long>) -> Unit,
    private val  `onToggleDocumentFavorite`: (Long, Boolean) -> Unit,
    private val  `onDocumentClick`: (Long) -> Unit,
    private val  `$changed`: Int,
    private val  `$default`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Forwards every captured callback unchanged, together with the composer and change bits it is
   * called with. Each call renders the home content from the state captured when this object was
   * built, not from any newer state.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    homeScreenContent(
        state = state,
        onSearchChange = `onSearchChange`,
        onNewDocument = `onNewDocument`,
        onScan = `onScan`,
        onImport = `onImport`,
        onRegisterClick = `onRegisterClick`,
        onDeleteDocument = `onDeleteDocument`,
        onDeleteRegister = `onDeleteRegister`,
        onToggleRegisterFavorite = `onToggleRegisterFavorite`,
        onReorderRegisters = `onReorderRegisters`,
        onToggleDocumentFavorite = `onToggleDocumentFavorite`,
        onDocumentClick = `onDocumentClick`,
        `$changed` = `$changed`,
        `$default` = `$default`,
        composer = p1,
        changed = p2)
  }
}
