/*
 * Checks under Robolectric that the test application is a TestBootstrap and that starting it
 * registered the Android Bootstrap icon sets with TypefaceProvider.
 */
package com.zenneno.ktc.pandachecknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beardedhen.androidbootstrap.TypefaceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestBootstrapTest {
    /**
     * The count must be exactly three, so registering one more or one fewer set fails here.
     */
    @Test
    public void applicationStartRegistersTheBootstrapIconSets() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TestBootstrap);
        // Font Awesome, Typicons and Material Icons.
        assertEquals(3, TypefaceProvider.getRegisteredIconSets().size());
    }
}
