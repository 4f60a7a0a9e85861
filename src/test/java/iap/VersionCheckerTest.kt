package iap

import android.content.Context
import android.os.Looper
import app.prefs.PreferenceHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A paid feature stays locked until its purchase is recorded; no Play Store here, so billing never grants one. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aFeatureUnlocksOnlyOnceItsPurchaseIsRecorded() {
        val checker = VersionChecker(context)
        assertFalse(checker.isFeatureUnlocked(1))
        assertFalse(checker.isUnlocked())
        // Let the billing connection attempt fail: it must neither crash nor grant anything.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(checker.isFeatureUnlocked(1))
        assertFalse(checker.isFeatureUnlocked(5))

        // What handleInventoryResult writes for an owned multiple-accounts product
        PreferenceHelper.getDefault(context).edit().putString("widget_fg_color", "#FF000000").apply()
        assertTrue(checker.isFeatureUnlocked(1))
        assertFalse(checker.isFeatureUnlocked(5))
        assertTrue(checker.isUnlocked())
    }
}
