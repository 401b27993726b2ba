package net.cylarex.phonebridge3.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class LayoutBindingsTest {
    @Test
    fun everyBindingInflatesItsLayoutAndBindsEveryView() {
        // MaterialCardView and TextInputLayout insist on a Material theme on their context.
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), MaterialR.style.Theme_MaterialComponents_DayNight_NoActionBar)
        val inflater = LayoutInflater.from(context)
        val bindings = listOf(
            DevicesListBinding.inflate(inflater), EditTextAlertDialogViewBinding.inflate(inflater),
            ListItemCategoryBinding.inflate(inflater), ListItemDeviceEntryBinding.inflate(inflater),
            ListItemEntryBinding.inflate(inflater), ListItemPluginHeaderBinding.inflate(inflater),
            ListItemSystemvolumeBinding.inflate(inflater), MouseReceiverCursorBinding.inflate(inflater),
        )
        for (binding in bindings) {
            assertNotNull(binding.root)
            binding.javaClass.fields.forEach { assertNotNull("${binding.javaClass.simpleName}.${it.name}", it.get(binding)) }
        }
    }
}
