/*
 * Checks what MainActivity shows for given SIM slots, set through Sims before each build or
 * refresh. It covers the state label with its brand and image, the check time, and how these are
 * recomputed by the refresh menu, pull to refresh, signal changes and a return from settings.
 * setUp grants READ_PHONE_STATE for every test and opens the same "Settings" preferences file the
 * activity reads, so values written there beforehand reach the activity. The lottery tests swap
 * the activity's private mRand by reflection after setup, so the seed fixes only the draws made by
 * the refresh that follows.
 */
package com.zenneno.ktc.pandachecknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapLabel;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A seed whose first nextInt(200) is 0: the rare branch of the lottery. */
    private static final long RARE_SEED = 180;
    /** A seed whose first nextInt(200) is not 0: the 1-in-PANDA_LOT_WIDTH draw. */
    private static final long LOT_SEED = 0;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The permission test denies it again before starting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The slots must be set before setup, which takes the activity through create, start and
     * resume and computes the first state from them.
     */
    private MainActivity start(String... slots) {
        Sims.set(slots);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtOperatorState)).getText().toString();
    }

    private static int imageResource(Activity activity) {
        ImageView image = activity.findViewById(R.id.imgCellStatus);
        // The shadow bitmap records the resource it was decoded from. The cast fails if an
        // AnimationDrawable is showing, as in the rare lottery branch.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private void refresh(MainActivity activity, String... slots) {
        Sims.set(slots);
        // Tapping the refresh item recomputes, on the same activity, from the slots just set.
        shadowOf(activity).clickMenuItem(R.id.refresh);
    }

    @Test
    public void showsTheNetworkStateWithLabelImageAndTime() {
        MainActivity activity = start("44051:44011");

        BootstrapLabel state = activity.findViewById(R.id.txtOperatorState);
        assertEquals(app.getString(R.string.lbl_area_a), state.getText().toString());
        assertEquals(DefaultBootstrapBrand.WARNING, state.getBootstrapBrand());
        assertEquals(R.drawable.ic_panda_a, imageResource(activity));
        String time = ((TextView) activity.findViewById(R.id.txtDateTime)).getText().toString();
        // A four-digit year, then a two-digit month, day, hour, minute and second, then the fixed
        // suffix.
        assertTrue(time, time.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d に確認"));
    }

    @Test
    public void stateRules() {
        // One activity is refreshed through every case in turn, and each message names the rule it
        // shows.
        MainActivity activity = start();
        assertEquals("no subscription", app.getString(R.string.lbl_area_n), label(activity));

        refresh(activity, "44010", "44011");
        assertEquals("R in any slot", app.getString(R.string.lbl_area_r), label(activity));
        // The first slot already gives R, so the second slot's A code is not reached.
        refresh(activity, "44011", "44051:44011");
        assertEquals("R wins at once", app.getString(R.string.lbl_area_r), label(activity));
        // The six-digit form 440011 is treated like 44011 here, so the slot still gives A.
        refresh(activity, "44051:440011");
        assertEquals("own code in 6-digit form", app.getString(R.string.lbl_area_a), label(activity));
        // A holds its place against a later O, and below a later A replaces an earlier O, so slot
        // order does not decide between them.
        refresh(activity, "44051:44011", "44010");
        assertEquals("A is not replaced by O", app.getString(R.string.lbl_area_a), label(activity));
        refresh(activity, "44010", "44051:44011");
        assertEquals("A replaces an earlier O", app.getString(R.string.lbl_area_a), label(activity));
        refresh(activity, "44010:44010");
        assertEquals("O for another valid code", app.getString(R.string.lbl_area_o), label(activity));
        // The O state uses the same image as A.
        assertEquals(R.drawable.ic_panda_a, imageResource(activity));
        // Both slots are skipped, one with an empty first part and one with 000000, so no slot
        // counts and the state is N.
        refresh(activity, ":44011", "000000:44011");
        assertEquals("empty and 000000 skip the slot", app.getString(R.string.lbl_area_n), label(activity));
        assertEquals(R.drawable.ic_panda_n, imageResource(activity));
    }

    @Test
    public void withoutPermissionAsksForItAndComputesNothing() {
        // Denied before setup, so the activity shows its permission dialog and computes nothing,
        // which leaves the time empty.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = start("44011");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.lbl_dialog_permission_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.txtDateTime)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets anything the click posted run before the last request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_CODE_PERMISSION, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void menuRefreshRecomputesAndShowsTheProgressBarFor500ms() {
        MainActivity activity = start("44011");
        View progress = activity.findViewById(R.id.progressBar);

        refresh(activity, "44010");
        assertEquals(app.getString(R.string.lbl_area_o), label(activity));
        // The label changes at once, while the progress bar stays visible until 500 ms of
        // main-looper time have passed.
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void pullToRefreshRecomputesAndStopsTheSpinner() {
        MainActivity activity = start("44011");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // The slots change without any menu tap, so only the pull's listener can bring in O.
        Sims.set("44010");

        // A completed pull sets the spinner going and calls the listener the activity registered.
        swipe.setRefreshing(true);
        // The listener is taken from the layout's private mListener field and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();

        assertEquals(app.getString(R.string.lbl_area_o), label(activity));
        // The activity's handler must stop the spinner once it has recomputed.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void signalStrengthCallbackRedrawsUntilPaused() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class);
        // Set after the controller is built but before setup, which is when the first state is
        // computed.
        Sims.set("44011");
        MainActivity activity = controller.setup().get();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);

        Sims.set("44051:44011");
        // A new SignalStrength reaches the listener the activity registered, which redraws from
        // the slots just set.
        shadowOf(telephony).setSignalStrength(new SignalStrength());
        assertEquals(app.getString(R.string.lbl_area_a), label(activity));
        assertEquals(R.drawable.ic_panda_a, imageResource(activity));

        controller.pause();
        // With no slots a redraw would give N, so a label that stays A shows the listener does
        // nothing after pause.
        Sims.set();
        shadowOf(telephony).setSignalStrength(new SignalStrength());
        assertEquals(app.getString(R.string.lbl_area_a), label(activity));
    }

    @Test
    public void wordsButtonTogglesAPhraseAndKeepsTheMode() throws Exception {
        List<String> phrases;
        // The phrases are the lines of the pandawords.txt asset, read here so the button's pick
        // can be checked against them.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("pandawords.txt")))) {
            phrases = in.lines().collect(Collectors.toList());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Sims.set("44010");
        BootstrapButton words = controller.setup().get().findViewById(R.id.btnWord);
        assertEquals(app.getString(R.string.lbl_words_button), words.getText().toString());

        words.performClick();
        String shown = words.getText().toString();
        // A phrase is shown wrapped in double quotes, and the text between them must be one whole
        // line of the asset.
        assertTrue(shown, shown.startsWith("\"") && shown.endsWith("\""));
        assertTrue(shown, phrases.contains(shown.substring(1, shown.length() - 1)));
        // The outline is off while a phrase shows and comes back with the plain button label.
        assertFalse(words.isShowOutline());

        // After recreation the new button must still be in phrase mode, so its text still opens
        // with a quote.
        controller.recreate();
        words = controller.get().findViewById(R.id.btnWord);
        assertTrue(words.getText().toString().startsWith("\""));

        words.performClick();
        assertEquals(app.getString(R.string.lbl_words_button), words.getText().toString());
        assertTrue(words.isShowOutline());
    }

    @Test
    public void missingOrEmptyWordsGiveAnEmptyString() {
        // The system asset manager stands in for one without pandawords.txt, so getWords must give
        // an empty string instead of failing.
        Context noAsset = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertEquals("", new PandaWords(noAsset).getWords());
    }

    @Test
    public void lotteryHitShowsTheSpecialImageAndStoresANewWidth() {
        // With a width of 1 the 1-in-width draw is 1 in 1, so it hits on the non-rare number that
        // LOT_SEED yields.
        prefs.edit().putInt("PANDA_LOT_WIDTH", 1).commit();
        MainActivity activity = start("44010");
        // Replaced after setup, so the first draw from this seed is the one made by the refresh
        // below.
        ReflectionHelpers.setField(activity, "mRand", new Random(LOT_SEED));

        // The refresh moves the state from O to R, and the hit shows the special R image.
        refresh(activity, "44011");
        assertEquals(R.drawable.ic_panda_r_sp, imageResource(activity));
        int width = prefs.getInt("PANDA_LOT_WIDTH", 0);
        // A hit stores a new width picked from LOT_WIDTH.
        assertTrue(String.valueOf(width), Arrays.stream(MainActivity.LOT_WIDTH).anyMatch(w -> w == width));
    }

    @Test
    public void lotteryRareBranchPlaysTheAnimation() {
        MainActivity activity = start("44010");
        ReflectionHelpers.setField(activity, "mRand", new Random(RARE_SEED));

        refresh(activity, "44011");
        ImageView image = activity.findViewById(R.id.imgCellStatus);
        // The rare branch shows a running AnimationDrawable instead of a bitmap, which is why
        // imageResource is not used here.
        assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
    }

    @Test
    public void versionLineShowsVersionAndCopyrightIcon() {
        String version = ((TextView) start().findViewById(R.id.txtVersion)).getText().toString();
        assertTrue(version, version.startsWith("Ver." + BuildConfig.VERSION_NAME));
        // Font Awesome's copyright glyph.
        assertTrue(version, version.contains("\uf1f9"));
    }

    @Test
    public void settingsRoundTripReloadsColourImagesAndState() {
        MainActivity activity = start("44010");
        shadowOf(activity).clickMenuItem(R.id.settings);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // A result under this code is what makes the activity reload below.
        assertEquals(MainActivity.REQUEST_CODE_SETTINGS, settings.requestCode);

        prefs.edit().putInt("BACKGROUND_COLOR", Color.BLUE).putBoolean("IMAGE_ZOOM_MODE", true).commit();
        Sims.set();
        // Preferences and slots change while settings is open, and even a cancelled result must
        // reload the background colour, the zoom scale type and the state.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertEquals(Color.BLUE, ((ColorDrawable) activity.findViewById(R.id.maincontents).getBackground()).getColor());
        assertEquals(ImageView.ScaleType.CENTER, ((ImageView) activity.findViewById(R.id.imgCellStatus)).getScaleType());
        assertEquals(app.getString(R.string.lbl_area_n), label(activity));
    }

    @Test
    public void bannerSitsAtTheBottomAndPadsTheContent() {
        MainActivity activity = start();
        RelativeLayout container = activity.findViewById(R.id.maincontainer);
        View banner = container.getChildAt(container.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertNotNull(params);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertTrue(banner.getHeight() > 0);
        // The banner's bottom edge meets the container's bottom, and the scroll area's bottom
        // padding equals the banner's height, so no content sits behind it.
        assertEquals(banner.getBottom(), container.getHeight());
        assertEquals(banner.getHeight(), activity.findViewById(R.id.swiperefresh).getPaddingBottom());
    }
}
