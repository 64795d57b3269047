/*
 * Renders the main screen once under Robolectric and saves it as a PNG, so it can be looked at
 * without a device, then prints the label and the time. The permission and the slots are set
 * before the activity is built, since setup is when the activity first computes the state.
 */
package com.zenneno.ktc.pandachecknow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not part of the test run: Robolectric stands for Android and starts the app as the
 * launcher does (the manifest's Application, then MainActivity created, started and resumed),
 * with READ_PHONE_STATE granted and the SIM slots given in -Dslots (see Sims; none means no SIM).
 * It writes target/main-screen.png and prints the state label and the time shown.
 * mvn -B -q test -Dtest=Launch -Dslots="44051:44011 44010"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String slots = System.getProperty("slots", "").trim();
        // An empty property must give an empty array, because splitting an empty string yields one
        // empty slot; "44051:44011 44010" gives two slots.
        Sims.set(slots.isEmpty() ? new String[0] : slots.split("\\s+"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // After setup the decor view already has its laid-out size, and drawing into the bitmap
        // relies on the class's native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("State: " + ((TextView) activity.findViewById(R.id.txtOperatorState)).getText());
        System.out.println("Time:  " + ((TextView) activity.findViewById(R.id.txtDateTime)).getText());
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
