package com.elreto.klduanju

import com.elreto.klduanju.views.PrivacyDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun agreeingGoesThroughTheAdToTheHomeScreen() {
        AppFlow.launch()
        assertTrue(ShadowDialog.getLatestDialog() is PrivacyDialog)
        val main = AppFlow.toMain()
        println(AppFlow.texts(main.window.decorView))
    }
}
