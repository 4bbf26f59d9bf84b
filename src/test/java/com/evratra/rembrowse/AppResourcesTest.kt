/*
 * Checks under Robolectric that a string, a drawable and a font load through their R ids, and that
 * the drawable and font ids equal fixed values.
 */
package com.evratra.rembrowse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun resourcesLoadUnderTheirPinnedIds() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("New tab", context.getString(R.string.action_new_tab))
        // The code was built against these numeric ids.
        assertEquals(0x7f04002b, R.drawable.rembrowse_mark)
        assertEquals(0x7f050001, R.font.jetbrains_mono)
        // These non-null loads show that the fixed ids still point at resources that can really be
        // used.
        assertNotNull(context.getDrawable(R.drawable.rembrowse_mark))
        assertNotNull(context.resources.getFont(R.font.jetbrains_mono))
    }
}
