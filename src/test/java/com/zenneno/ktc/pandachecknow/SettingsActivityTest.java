/*
 * Checks the settings screen against the "Settings" preferences file that MainActivity also reads,
 * often building MainActivity afterwards to see a setting take effect. The service switch is
 * checked against the intents recorded by the shadow application and against the running-service
 * list fed to the shadow ActivityManager. Pictures are real 40x20 JPEGs written to the cache
 * directory and served through content URIs registered on the shadow resolver, and each opened
 * stream is kept so a test can check it was closed. The static helpers getResizeScale and
 * modifyOrientation are called directly with worked sizes and pixels.
 */
package com.zenneno.ktc.pandachecknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Each FileInputStream handed out for a picture URI, in opening order.
     */
    private final List<FileInputStream> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /**
     * Joins the strings of the ids, so listening plus enabled matches the switch text made of
     * those two parts.
     */
    private static String label(int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(RuntimeEnvironment.getApplication().getString(id));
        }
        return text.toString();
    }

    private void serviceRuns(boolean runs) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, NetCheckService.class);
        // The settings screen reads this list on resume to set the switch and to skip starting a
        // service that already runs.
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(runs ? Collections.singletonList(info) : Collections.emptyList());
    }

    private static void press(BootstrapButton button) {
        // Only an ACTION_DOWN at (1, 1) is sent, with no up event, and that alone must select the
        // button and store the mode.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** A 40x20 picture, red on the left half and blue on the right, with the given EXIF orientation. */
    private Uri picture(String name, int orientation) throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                // Columns 0 to 19 are red and 20 to 39 blue, so after a turn or mirror the red
                // half's new place shows what was done.
                image.setRGB(x, y, x < 20 ? 0xFF0000 : 0x0000FF);
            }
        }
        File file = new File(app.getCacheDir(), name + ".jpg");
        // JPEG is lossy, so colours come back only near pure red and pure blue.
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // The orientation is written into the file itself, so it is seen through the content URI's
        // stream.
        exif.saveAttributes();
        Uri uri = Uri.parse("content://com.zenneno.ktc.pandachecknow.test/" + name);
        // No real provider backs the URI; the shadow resolver opens the file afresh for each
        // request.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                FileInputStream stream = new FileInputStream(file);
                opened.add(stream);
                return stream;
            } catch (FileNotFoundException e) {
                // The supplier may not throw a checked exception, so a missing file is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    private static boolean reddish(int pixel) {
        // Loose thresholds absorb the JPEG colour shift: strong red with little blue counts as the
        // red half.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 80;
    }

    @Test
    public void serviceSwitchStartsAndStopsTheServiceAndFollowsIt() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        SwitchCompat sw = activity.findViewById(R.id.swNetCheckService);
        // No service is reported running yet, so the switch starts off.
        assertFalse(sw.isChecked());

        sw.setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetCheckService.class.getName(), started.getComponent().getClassName());
        assertEquals(label(R.string.lbl_srv_listening, R.string.lbl_srv_enabled), sw.getText().toString());
        // The very first start shows no info dialog.
        assertNull("no dialog the first time", ShadowDialog.getLatestDialog());

        // The reported list stays as set here even after the switch stops the service, so the
        // resume below sees the service running and checks the switch again without starting it.
        serviceRuns(true);
        sw.setChecked(false);
        assertEquals(NetCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(label(R.string.lbl_srv_listening, R.string.lbl_srv_disabled), sw.getText().toString());

        controller.pause().resume();
        assertTrue(sw.isChecked());
        assertNull("the running service is not started again", shadowOf(app).getNextStartedService());
        serviceRuns(false);
        // With no service reported, resume unchecks the switch and restores the disabled text.
        controller.pause().resume();
        assertFalse(sw.isChecked());
        assertEquals(label(R.string.lbl_srv_listening, R.string.lbl_srv_disabled), sw.getText().toString());
    }

    @Test
    public void serviceInfoDialogFirstLaterAndNever() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat sw = activity.findViewById(R.id.swNetCheckService);

        sw.setChecked(true);
        assertNull("first start", ShadowDialog.getLatestDialog());
        sw.setChecked(false);
        // Starts after the first show the info dialog.
        sw.setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("later starts", dialog.isShowing());

        // The negative button means never again: later starts open no new dialog, so the latest
        // one is still this dismissed dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sw.setChecked(false);
        sw.setChecked(true);
        assertEquals("never again", dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void zoomModeIsStoredShownAndUsedByTheMainScreen() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        BootstrapButton normal = activity.findViewById(R.id.btnImgNormal);
        BootstrapButton zoom = activity.findViewById(R.id.btnImgZoom);
        // Normal mode is selected when nothing is stored.
        assertTrue(normal.isSelected());

        press(zoom);
        assertTrue(prefs.getBoolean("IMAGE_ZOOM_MODE", false));
        assertTrue(zoom.isSelected());
        assertFalse(normal.isSelected());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A main screen built now reads the stored zoom mode.
        ImageView image = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.imgCellStatus);
        assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());

        press(normal);
        assertFalse(prefs.getBoolean("IMAGE_ZOOM_MODE", true));
        // Resume reloads the selection from preferences.
        controller.pause().resume();
        assertTrue(normal.isSelected());
        assertFalse(zoom.isSelected());
    }

    @Test
    public void resizeScaleFillsInZoomAndOnlyShrinksInNormal() {
        // Robolectric's default screen is 320x470 px.
        Bitmap small = Bitmap.createBitmap(32, 94, Bitmap.Config.ARGB_8888);
        Bitmap wide = Bitmap.createBitmap(640, 470, Bitmap.Config.ARGB_8888);
        // The expected values match the smaller of the width and height ratios, capped at 1, in
        // normal mode. For 32x94, 320/32 = 10 and 470/94 = 5, capped to 1; for 640x470, 320/640 =
        // 0.5 and 470/470 = 1, so the result is 0.5.
        assertEquals(1f, SettingsActivity.getResizeScale(app, small, false), 0.001f);
        assertEquals(0.5f, SettingsActivity.getResizeScale(app, wide, false), 0.001f);
        // With the flag set, 320/470 (about 0.68) matches the wide bitmap's sides taken swapped:
        // the smaller of 320/470 and 470/640.
        assertEquals(320f / 470f, SettingsActivity.getResizeScale(app, wide, true), 0.001f);

        prefs.edit().putBoolean("IMAGE_ZOOM_MODE", true).commit();
        // Zoom mode matches the larger ratio and may enlarge: 10 for the small bitmap and 1 for
        // the wide one.
        assertEquals(10f, SettingsActivity.getResizeScale(app, small, false), 0.001f);
        assertEquals(1f, SettingsActivity.getResizeScale(app, wide, false), 0.001f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownPictureIsPickedStoredShownAndUsedByTheMainScreen() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((BootstrapButton) activity.findViewById(R.id.btnRakutan)).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The picker asks for any image through the document UI under READ_REQUEST_CODE_RAKUTEN.
        assertEquals(SettingsActivity.READ_REQUEST_CODE_RAKUTEN, picker.requestCode);

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick stores nothing.
        assertNull(prefs.getString("IMAGE_URI_RAKUTEN", null));

        Uri uri = picture("rotated", ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // A picked URI is stored as its string, and the picture is shown in the preview.
        assertEquals(uri.toString(), prefs.getString("IMAGE_URI_RAKUTEN", null));
        // Robolectric's MediaStore decodes every picture as a 100x100 bitmap, so the EXIF turn
        // is checked in orientationRotatesFlipsOrKeepsThePicture.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgRakuten)).getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // This slot puts the main screen in state R, so its image must be the stored picture,
        // which is also decoded to 100 px wide.
        Sims.set("44011");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap onMain = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imgCellStatus)).getDrawable()).getBitmap();
        assertEquals(100, onMain.getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePictureFallsBackToTheBundledDrawable() {
        // A stored URI that the resolver cannot open must leave the bundled ic_panda_a in the
        // preview instead of failing.
        prefs.edit().putString("IMAGE_URI_AU", "content://com.zenneno.ktc.pandachecknow.test/missing").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgAu)).getDrawable()).getBitmap();
        // sameAs compares pixels, so the fallback is checked by content.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_panda_a)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orientationRotatesFlipsOrKeepsThePicture() throws Exception {
        Uri rotated = picture("rotate", ExifInterface.ORIENTATION_ROTATE_90);
        Uri flipped = picture("flip", ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
        Uri normal = picture("normal", ExifInterface.ORIENTATION_NORMAL);
        Uri transposed = picture("transpose", ExifInterface.ORIENTATION_TRANSPOSE);
        Bitmap original;
        try (InputStream in = app.getContentResolver().openInputStream(normal)) {
            // Decoded from the normal file, this is 40x20 with red on the left; every call below
            // turns this same bitmap by its URI's EXIF tag.
            original = BitmapFactory.decodeStream(in);
        }

        Bitmap bitmap = SettingsActivity.modifyOrientation(app, original, rotated);
        // A 90-degree turn swaps the sides to 20x40 and puts the red left half on top, checked at
        // (10, 5).
        assertEquals(20, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertTrue("left half on top", reddish(bitmap.getPixel(10, 5)));
        bitmap = SettingsActivity.modifyOrientation(app, original, flipped);
        // A horizontal mirror puts blue at x 5 and red at x 35.
        assertFalse("mirrored", reddish(bitmap.getPixel(5, 10)));
        assertTrue("mirrored", reddish(bitmap.getPixel(35, 10)));
        bitmap = SettingsActivity.modifyOrientation(app, original, normal);
        assertTrue("kept", reddish(bitmap.getPixel(5, 10)));
        // The normal tag leaves the size and the colours where they were.
        assertEquals(40, bitmap.getWidth());
        bitmap = SettingsActivity.modifyOrientation(app, original, transposed);
        // Transpose also swaps the sides and puts the red half on top.
        assertEquals(20, bitmap.getWidth());
        assertTrue("left half on top", reddish(bitmap.getPixel(10, 5)));
        // Every stream the resolver handed out, including those modifyOrientation opened, must be
        // closed by now.
        for (FileInputStream stream : opened) {
            assertFalse("closed", stream.getChannel().isOpen());
        }
    }

    @Test
    public void backgroundColourIsPickedStoredAndShown() {
        prefs.edit().putInt("BACKGROUND_COLOR", Color.GREEN).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((BootstrapButton) activity.findViewById(R.id.btnBackground)).performClick();
        // The picker is shown as a fragment, so the looper is idled to show it before the fragment
        // manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ColorPickerDialog picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ColorPickerDialog) {
                picker = (ColorPickerDialog) fragment;
            }
        }
        assertNotNull(picker);
        // The view is read from the dialog's private colorPicker field and must start at the
        // stored green.
        ColorPickerView view = ReflectionHelpers.getField(picker, "colorPicker");
        assertEquals(Color.GREEN, view.getColor());

        // The second argument tells listeners of the change, as a user's pick would.
        view.setColor(Color.MAGENTA, true);
        Button ok = ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK stores the colour and repaints the background preview.
        assertEquals(Color.MAGENTA, prefs.getInt("BACKGROUND_COLOR", 0));
        assertEquals(Color.MAGENTA, ((ColorDrawable) activity.findViewById(R.id.viewBackground).getBackground()).getColor());
    }

    @Test
    public void resetRestoresTheDefaultsOnlyOnOk() {
        prefs.edit().putInt("PANDA_LOT_WIDTH", 75).putBoolean("IMAGE_ZOOM_MODE", true)
                .putString("IMAGE_URI_RAKUTEN", "content://x/r").putInt("BACKGROUND_COLOR", Color.RED).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Cancel must leave every stored setting as it was; the lottery width stands for them all.
        shadowOf(activity).clickMenuItem(R.id.initsettings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(75, prefs.getInt("PANDA_LOT_WIDTH", 0));

        shadowOf(activity).clickMenuItem(R.id.initsettings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK resets the width to the first LOT_WIDTH value, turns zoom off, drops own pictures,
        // restores the default background colour and selects normal mode.
        assertEquals(MainActivity.LOT_WIDTH[0], prefs.getInt("PANDA_LOT_WIDTH", 0));
        assertFalse(prefs.getBoolean("IMAGE_ZOOM_MODE", true));
        assertTrue(SettingsActivity.isDefaultImage(activity));
        int white = app.getColor(R.color.colorDefaultBackground);
        assertEquals(white, ((ColorDrawable) activity.findViewById(R.id.viewBackground).getBackground()).getColor());
        assertTrue(((BootstrapButton) activity.findViewById(R.id.btnImgNormal)).isSelected());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgRakuten)).getDrawable()).getBitmap();
        // The R preview is the bundled drawable again.
        assertEquals(R.drawable.ic_panda_r, shadowOf(shown).getCreatedFromResId());
    }

    @Test
    public void upArrowNavigatesUpToTheMainScreen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The up arrow is handled (AppCompat navigates up to the parent); Robolectric's
        // Activity.navigateUpTo itself starts nothing.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // The parent intent must point at MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
