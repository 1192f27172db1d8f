package com.selvotix.officedigitizer

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.screens.PageEditScreen

// Bütün sayfa düzenleme akışını tek noktada toplar:
//  - loader: düzenlenecek kaynağı çözer (orijinal Bitmap öncelikli, yoksa dosyadan çöz)
//  - onSave: düzenlenmiş bitmap'i kaydeder, ardından geri döner
//  - onCancel: geri
class PageEditDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Without a pageId argument the destination renders nothing and simply returns.
        val pageId = backStack.arguments?.getLong("pageId") ?: return
        // Keyed on vm, so the screen gets the same loader on every recomposition. A new lambda is
        // built only when the view model changes.
        val loader: suspend (Long) -> Bitmap = remember(vm) {
            { id ->
                // Orijinal varsa direkt kullan (iç dosyadan çözmeye gerek yok); yoksa dosyadan çöz
                vm.pageOriginalBitmap(id) ?: vm.pageBitmap(id)
                    ?: throw IllegalStateException("Sayfa kaynağı bulunamadı")
            }
        }
        // The loader throws when neither the original nor the file bitmap exists, and the
        // exception reaches PageEditScreen.
        PageEditScreen(
            pageId = pageId,
            loader = loader,
            onCancel = { nav.popBackStack() },
            onSave = { bmp -> vm.saveEditedPage(pageId, bmp) { nav.popBackStack() } },
        )
    }
}
