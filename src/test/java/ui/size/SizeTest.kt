/*
 * Checks the size types. Dimension.Px rejects zero, and a Size is unspecified only when both sides
 * are Undefined. ContextSize resolves to a square whose sides equal the screen's longer side in
 * pixels. The last test runs at mdpi, where one dp is one pixel, so a 360 by 640 dp screen gives
 * 640 px in portrait and again after switching to landscape.
 */
package ui.size

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SizeTest {

    @Test
    fun aPixelDimensionMustBePositive() {
        assertThrows(IllegalArgumentException::class.java) { Dimension.Px(0) }
    }

    @Test
    fun onlyAnUndefinedSizeIsUnspecified() {
        assertTrue(Size(Dimension.Undefined, Dimension.Undefined).isUnspecified)
        assertFalse(Size(Dimension.Px(1), Dimension.Undefined).isUnspecified)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    fun contextSizeIsTheLongerScreenSideInEitherOrientation() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(Size(Dimension.Px(640), Dimension.Px(640)), runBlocking { ContextSize(context).resolve() })
        // A new ContextSize is built after the qualifiers change, so it reads the landscape
        // configuration, where the longer side is now the width.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-mdpi")
        assertEquals(Size(Dimension.Px(640), Dimension.Px(640)), runBlocking { ContextSize(context).resolve() })
    }
}
