/*
 * Settings screen that toggles the NetCheckService, chooses normal or zoom scaling, replaces three
 * panda images with user-picked documents, picks a background color and resets these choices.
 * Every choice is stored in the private "Settings" SharedPreferences file, and the public static
 * helpers getBitmapImage, getBackgroundColor, isZoomModeEnabled and isDefaultImage read the same
 * keys without needing this activity. Each image button launches the document picker with its own
 * request code, and onActivityResult saves the returned URI under the matching key and reloads the
 * previews. Loading decodes the stored URI, corrects its EXIF orientation and scales it to the
 * screen through getResizeScale, falling back to a bundled drawable when that fails. onResume
 * re-syncs the switch, buttons and previews with the stored and running state.
 */
package com.zenneno.ktc.pandachecknow;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements ColorPickerDialogListener {

    /**
     * Passed to the color picker as its id; onColorSelected receives it back but doesn't branch on
     * it, since this screen shows only one picker.
     */
    public static final int COLOR_PICKER_DIALOG_ID = 0;

    /**
     * The request codes also act as image-slot selectors: the picker buttons tag their intents
     * with them, and getBitmapImage and onActivityResult switch on the same values to pick the
     * preference key and fallback drawable. Both switches send any other code to the
     * READ_REQUEST_CODE_NO slot.
     */
    public static final int READ_REQUEST_CODE_RAKUTEN = 10;
    public static final int READ_REQUEST_CODE_AU = 11;
    public static final int READ_REQUEST_CODE_NO = 12;

    /**
     * Banner built in code and appended to the settingscontents layout by loadAdBanner.
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The completion callback does nothing, so loadAdBanner runs right away without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        loadAdBanner();

        SwitchCompat swEnableSrv = findViewById(R.id.swNetCheckService);

        // Fires on user toggles and also when updateServiceSwitch calls setChecked with a
        // different value. startWatching and stopWatching each check isServiceRunning before
        // acting, so such a sync only relabels the switch and never starts or stops the service a
        // second time.
        swEnableSrv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    startWatching();
                } else {
                    stopWatching();
                }
            }
        });

        BootstrapButton btnImgNormal = findViewById(R.id.btnImgNormal);
        // Only the checked event writes the preference; the unchecked event is ignored, so zoom
        // mode changes only when one of the two buttons becomes checked.
        btnImgNormal.setOnCheckedChangedListener(new BootstrapButton.OnCheckedChangedListener() {
            @Override
            public void OnCheckedChanged(BootstrapButton bb, boolean isChecked) {
                if(isChecked) {
                    setZoomMode(false);
                }
            }
        });

        BootstrapButton btnImgZoom = findViewById(R.id.btnImgZoom);
        btnImgZoom.setOnCheckedChangedListener(new BootstrapButton.OnCheckedChangedListener() {
            @Override
            public void OnCheckedChanged(BootstrapButton bb, boolean isChecked) {
                if(isChecked) {
                    setZoomMode(true);
                }
            }
        });

        updateZoomModeSelection();

        // Panda Image Selection
        BootstrapButton btnRakuten = findViewById(R.id.btnRakutan);
        // Each slot button opens the system document picker for any image type.
        // ACTION_OPEN_DOCUMENT is what lets onActivityResult take a persistable grant on the
        // returned URI, so the saved URI can still be opened after the app restarts.
        btnRakuten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent exIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                exIntent.addCategory(Intent.CATEGORY_OPENABLE);
                exIntent.setType("image/*");
                startActivityForResult(exIntent, READ_REQUEST_CODE_RAKUTEN);
            }
        });
        BootstrapButton btnAu = findViewById(R.id.btnAu);
        btnAu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent exIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                exIntent.addCategory(Intent.CATEGORY_OPENABLE);
                exIntent.setType("image/*");
                startActivityForResult(exIntent, READ_REQUEST_CODE_AU);
            }
        });
        BootstrapButton btnNoConn = findViewById(R.id.btnNoConnection);
        btnNoConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent exIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                exIntent.addCategory(Intent.CATEGORY_OPENABLE);
                exIntent.setType("image/*");
                startActivityForResult(exIntent, READ_REQUEST_CODE_NO);
            }
        });

        BootstrapButton btnBG = findViewById(R.id.btnBackground);
        btnBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeds the custom picker with the stored color, with presets and the alpha slider
                // off; the chosen color comes back through onColorSelected.
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(false)
                        .setDialogId(COLOR_PICKER_DIALOG_ID)
                        .setColor(SettingsActivity.getBackgroundColor(SettingsActivity.this))
                        .setShowAlphaSlider(false)
                        .show(SettingsActivity.this);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // initsettings does not reset at once; it opens a confirmation dialog, and the reset
        // happens only on OK.
        switch (item.getItemId()) {
            case R.id.initsettings:
                initSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The banner is built in code because the anchored adaptive size depends on the runtime screen
     * width in dp, computed as pixel width over density: 1080 px at density 2.625 gives 411.43,
     * truncated to 411. The ad unit id and size are both set before loadAd, which the SDK
     * requires.
     */
    private void loadAdBanner() {
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        LinearLayout settingsLayout = findViewById(R.id.settingscontents);
        settingsLayout.addView(mAdView);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        mAdView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so the switch, zoom buttons and previews match
        // state that changed while the screen was hidden, such as the service having stopped.
        updateServiceSwitch();

        updateZoomModeSelection();

        // 画像系読み込み
        loadImages();

    }

    private void updateServiceSwitch() {
        SwitchCompat swEnableSrv = findViewById(R.id.swNetCheckService);

        String swTextOn = getString(R.string.lbl_srv_listening) + getString(R.string.lbl_srv_enabled);
        String swTextOff = getString(R.string.lbl_srv_listening) + getString(R.string.lbl_srv_disabled);

        if (isServiceRunning()) {
            swEnableSrv.setText(swTextOn);
            swEnableSrv.setChecked(true);
        } else {
            swEnableSrv.setText(swTextOff);
            swEnableSrv.setChecked(false);
        }
    }

    private void updateZoomModeSelection() {
        BootstrapButton btnImgNormal = findViewById(R.id.btnImgNormal);
        BootstrapButton btnImgZoom = findViewById(R.id.btnImgZoom);
        if(isZoomModeEnabled(this)) {
            btnImgNormal.setSelected(false);
            btnImgZoom.setSelected(true);
        } else {
            btnImgNormal.setSelected(true);
            btnImgZoom.setSelected(false);
        }
    }

    /**
     * Called from onResume, onActivityResult and the reset dialog. Each slot is decoded again from
     * its stored URI, so a fresh pick or a reset shows at once, and a slot without a usable URI
     * shows its bundled drawable.
     */
    private void loadImages() {
        Bitmap bmp;

        bmp = getBitmapImage(this, READ_REQUEST_CODE_RAKUTEN);
        ((ImageView) findViewById(R.id.imgRakuten)).setImageBitmap(bmp);

        bmp = getBitmapImage(this, READ_REQUEST_CODE_AU);
        ((ImageView) findViewById(R.id.imgAu)).setImageBitmap(bmp);

        bmp = getBitmapImage(this, READ_REQUEST_CODE_NO);
        ((ImageView) findViewById(R.id.imgNoConnection)).setImageBitmap(bmp);

        // background color
        View view = findViewById(R.id.viewBackground);
        view.setBackgroundColor(getBackgroundColor(this));
    }

    /**
     * Maps the request code to a preference key and a bundled fallback drawable, then tries the
     * stored URI. Any exception while parsing, decoding or orienting yields the fallback: a
     * missing key leaves uriStr null, which makes Uri.parse throw, so after initSettings clears
     * the keys each slot reverts to its default. A URI that can no longer be opened ends the same
     * way.
     */
    public static Bitmap getBitmapImage(Context context, int requestCode) {
        SharedPreferences sp = context.getSharedPreferences("Settings", MODE_PRIVATE);

        String uriStr;
        Uri uri;
        int drawableId;

        switch (requestCode) {
            case READ_REQUEST_CODE_RAKUTEN:
                uriStr = sp.getString("IMAGE_URI_RAKUTEN", null);
                drawableId = R.drawable.ic_panda_r;
                break;

            case READ_REQUEST_CODE_AU:
                uriStr = sp.getString("IMAGE_URI_AU", null);
                drawableId = R.drawable.ic_panda_a;
                break;

            case READ_REQUEST_CODE_NO:
            default:
                uriStr = sp.getString("IMAGE_URI_NO", null);
                drawableId = R.drawable.ic_panda_n;
                break;
        }

        // URI指定があれば取得、ないときはデフォルト
        Bitmap bmp;
        try {
            uri =  Uri.parse(uriStr);
            // Decodes at full resolution; reorienting and scaling to the screen happen afterwards
            // in modifyOrientation.
            bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            bmp = modifyOrientation(context, bmp, uri);
        } catch (Exception e) {
            bmp = BitmapFactory.decodeResource(context.getResources(), drawableId);
        }
        return bmp;
    }

    /**
     * Opens its own stream on the URI to read the EXIF orientation tag. If the stream can't be
     * opened or the EXIF data can't be parsed, the decoded bitmap is returned as is, without
     * scaling. Otherwise every branch returns a new bitmap that is both reoriented and scaled,
     * since rotate, flip and resize each apply getResizeScale.
     */
    public static Bitmap modifyOrientation(Context context, Bitmap bitmap, Uri uri) {

        ExifInterface exif;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if(is == null) return bitmap;
            exif = new ExifInterface(is);
        } catch (IOException e) {
            return bitmap;
        } finally {
            // Closed here because the ExifInterface constructor has already read the tags it
            // needs.
            if(is != null) try { is.close(); } catch (IOException ignored) { }
        }
        // A missing tag counts as ORIENTATION_NORMAL, which leads to a plain resize.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            // Transpose and transverse combine a 90 or 270 degree rotation with a horizontal
            // mirror. rotate already scales to the screen, so flip's second getResizeScale comes
            // out at about 1 in both modes: in normal mode both ratios are at least 1 and the
            // clamp applies, and in zoom mode one ratio is about 1 and the other below it.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return flip(context, rotate(context, bitmap, 90), true, false);

            case ExifInterface.ORIENTATION_TRANSVERSE:
                return flip(context, rotate(context, bitmap, 270), true, false);

            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(context, bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(context, bitmap, 270);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(context, bitmap, 180);

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flip(context, bitmap, false, true);

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flip(context, bitmap, true, false);

            case ExifInterface.ORIENTATION_NORMAL:
                return resize(context, bitmap);
        }
        return resize(context, bitmap);
    }

    public static Bitmap resize(Context context, Bitmap bitmap) {
        Matrix matrix = new Matrix();

        float scale = getResizeScale(context, bitmap, false); //  サイズを調整

        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * A 90 or 270 degree turn swaps width and height, so the scale is computed against the swapped
     * screen sides; 180, the only other angle passed in, uses the plain comparison. Because the
     * scale is uniform, applying it after the rotation gives the same output size as applying it
     * before.
     */
    public static Bitmap rotate(Context context, Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();

        matrix.postRotate(degree); // 回転角の指定

        boolean isTransposition = false;
        if(degree == 90 || degree == 270) {
            isTransposition = true;
        }

        float scale = getResizeScale(context, bitmap, isTransposition); //  サイズを調整

        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A factor of -1 mirrors that axis around the origin; createBitmap shifts the transformed
     * bounds back to start at zero, so no translate is needed. h mirrors left to right, v top to
     * bottom.
     */
    public static Bitmap flip(Context context, Bitmap bitmap, boolean h, boolean v) {
        Matrix matrix = new Matrix();
        matrix.preScale(h ? -1 : 1, v ? -1 : 1);

        float scale = getResizeScale(context, bitmap, false); //  サイズを調整

        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Compares the full physical screen size, including system bars, with the bitmap. Zoom mode
     * takes the larger ratio, so the image covers the screen and overflows one side; normal mode
     * takes the smaller ratio, so the whole image fits. On a 1080x2340 screen a 4000x3000 bitmap
     * gives ratios 0.27 and 0.78: normal mode scales it to 1080x810 and zoom mode to 3120x2340.
     */
    public static float getResizeScale(Context context, Bitmap bitmap, boolean isTransposition) {
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        if(wm == null) {
            return 1; //  そのまま
        }
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        float scaleX, scaleY;

        if(!isTransposition) {
            scaleX = (float)size.x / bitmap.getWidth();
            scaleY = (float)size.y / bitmap.getHeight();
        } else {
            // 90, 270 回転後
            scaleX = (float)size.y / bitmap.getWidth();
            scaleY = (float)size.x / bitmap.getHeight();
        }

        float scale;
        // Only normal mode is capped at 1, so zoom mode also enlarges small images: a 500x500
        // bitmap on a 1080x2340 screen is scaled by 4.68 to 2340x2340.
        if(isZoomModeEnabled(context)) {
            // Zoomあり
            scale = Math.max(scaleX, scaleY);
        } else {
            // Zoomなし
            scale = Math.min(scaleX, scaleY);
            // 拡大する必要なし
            if (scale > 1) {
                scale = 1;
            }
        }

        return scale;
    }



    /**
     * Returns the stored color, or the app's default background color when none is saved; it feeds
     * the preview and seeds the color picker.
     */
    public static int getBackgroundColor(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Settings", MODE_PRIVATE);
        return sp.getInt("BACKGROUND_COLOR", context.getColor(R.color.colorDefaultBackground));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (resultCode == Activity.RESULT_OK && resultData != null) {
            Uri uri = null;
            String uriStr = null;
            if (resultData != null) {
                uri = resultData.getData();
                if(uri != null) {
                    // flag取得
                    int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // URI permission を更新
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    // URI保存
                    uriStr = uri.toString();
                }
            }

            SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            switch (requestCode) {
                case READ_REQUEST_CODE_RAKUTEN:
                    editor.putString("IMAGE_URI_RAKUTEN", uriStr);
                    break;

                case READ_REQUEST_CODE_AU:
                    editor.putString("IMAGE_URI_AU", uriStr);
                    break;

                case READ_REQUEST_CODE_NO:
                default:
                    editor.putString("IMAGE_URI_NO", uriStr);
                    break;
            }
            editor.commit();

            loadImages();
        }
    }


    @Override
    public void onColorSelected(int dialogId, int color) {
        SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("BACKGROUND_COLOR", color);
        editor.commit();

        View view = findViewById(R.id.viewBackground);
        view.setBackgroundColor(color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Only writes the preference; the previews are not rescaled until loadImages next runs, on
     * resume, after a pick or after a reset.
     */
    private void setZoomMode(boolean isZoom) {
        SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("IMAGE_ZOOM_MODE", isZoom);
        editor.commit();
    }

    /**
     * Read by getResizeScale on every call, so each decode uses the mode stored at that moment.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isZoomModeEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Settings", MODE_PRIVATE);
        return sp.getBoolean("IMAGE_ZOOM_MODE", false); // default: Off = false
    }


    /**
     * Looks only at the RAKUTEN slot's key, so a custom image in the AU or NO slot alone still
     * reports true.
     */
    public static boolean isDefaultImage(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Settings", MODE_PRIVATE);
        return sp.getString("IMAGE_URI_RAKUTEN", null) == null;
    }


    /**
     * The reset runs only from the dialog's OK button. It sets PANDA_LOT_WIDTH to the first entry
     * of MainActivity.LOT_WIDTH, turns zoom off, clears the three image URIs (a null string
     * removes the key) and restores the default background color, then refreshes the buttons and
     * previews. The service, its switch and the service-dialog flags are left as they are.
     */
    private void initSettings() {
        AlertDialog.Builder initDialog = new AlertDialog.Builder(this);

        initDialog.setTitle(R.string.lbl_settings_title);
        initDialog.setMessage(getString(R.string.lbl_settings_dialog_msg));

        initDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();

                        editor.putInt("PANDA_LOT_WIDTH", MainActivity.LOT_WIDTH[0]);
                        editor.putBoolean("IMAGE_ZOOM_MODE", false);
                        editor.putString("IMAGE_URI_RAKUTEN", null);
                        editor.putString("IMAGE_URI_AU", null);
                        editor.putString("IMAGE_URI_NO", null);
                        editor.putInt("BACKGROUND_COLOR", getColor(R.color.colorDefaultBackground));
                        editor.commit();

                        updateZoomModeSelection();
                        loadImages();
                    }
                });
        initDialog.setNegativeButton("CANCEL", null);
        initDialog.show();

    }

    /**
     * Searches the running services for NetCheckService by class name. On newer Android versions
     * getRunningServices reports only the caller's own services, which still covers this check.
     */
    private boolean isServiceRunning() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(NetCheckService.class.getName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * The label changes before the running check, so a setChecked from updateServiceSwitch only
     * relabels the switch. On API 26 and later the service must be started with
     * startForegroundService, which requires the service to call startForeground soon after it
     * starts.
     */
    private void startWatching() {
        SwitchCompat swEnableSrv = findViewById(R.id.swNetCheckService);

        swEnableSrv.setText(getString(R.string.lbl_srv_listening) + getString(R.string.lbl_srv_enabled));

        // すでにサービスが起動していたら何もしない
        if(isServiceRunning()) return;

        showServiceEnabledInfoDialog();

        Intent intent = new Intent(getApplication(), NetCheckService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //  for Oreo
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void stopWatching() {
        SwitchCompat swEnableSrv = findViewById(R.id.swNetCheckService);

        swEnableSrv.setText(getString(R.string.lbl_srv_listening) + getString(R.string.lbl_srv_disabled));

        // サービスが停止中であれば何もしない
        if(!isServiceRunning()) return;

        Intent intent = new Intent(getApplication(), NetCheckService.class);
        stopService(intent);
    }

    /**
     * Two flags control the dialog, both defaulting to true. SERVICE_DIALOG_NO_DISPLAY_1ST
     * suppresses the dialog on the very first start and is cleared right away. While
     * SERVICE_DIALOG_NO_DISPLAY stays true the dialog is shown, and its negative button sets that
     * flag to false. So the first start shows nothing, and later starts show the dialog until the
     * user taps the no-display button once.
     */
    private void showServiceEnabledInfoDialog(){
        SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
        boolean no_display_1st = sp.getBoolean("SERVICE_DIALOG_NO_DISPLAY_1ST", true);
        boolean no_display = sp.getBoolean("SERVICE_DIALOG_NO_DISPLAY", true);

        // 初回表示時はfalseに
        if(no_display_1st) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("SERVICE_DIALOG_NO_DISPLAY_1ST", false);
            editor.commit();
        }

        // 初回表示でなく、ユーザ希望で非表示でもない場合
        if(!no_display_1st && no_display) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.lbl_dialog_service_msg1) + "\n" + getString(R.string.lbl_dialog_service_msg2))
                    .setPositiveButton("OK", null)
                    .setNegativeButton(getString(R.string.lbl_dialog_no_display), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("SERVICE_DIALOG_NO_DISPLAY", false);
                            editor.commit();
                        }
                    })
                    .show();
        }
    }

}
