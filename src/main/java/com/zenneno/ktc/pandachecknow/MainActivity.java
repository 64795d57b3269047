/*
 * Shows which kind of cellular network the phone is on as a label, a status image and a check
 * timestamp, along with an optional quoted-words button and a bottom banner ad. The network kind
 * is derived from each active subscription's network operator code. onResume asks for the
 * phone-state permission if it is missing; otherwise it registers a signal-strength listener and
 * refreshes the whole screen, and onPause removes that listener. getCellState sorts the
 * subscriptions into one of four cell types and stores the result in a static field, which the
 * listener compares against so that it redraws only when the type changes. Images, background
 * color and zoom mode are read through SettingsActivity and reloaded whenever that screen returns,
 * and the R image can be swapped out by two random draws.
 */
package com.zenneno.ktc.pandachecknow;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapLabel;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity
{
	//-----------------------------------------------------------------------------------------------------------
	// Shared Values
	//-----------------------------------------------------------------------------------------------------------
	public final static String PANDA_WORDS_MODE = "PANDA_WORDS_MODE";
	/**
	 * Preference key for the current denominator of the special-image draw in getGaChaImage. The
	 * key is absent until the first win, so draws before that use LOT_WIDTH[0].
	 */
	private final static String PANDA_LOT_WIDTH = "PANDA_LOT_WIDTH";

	//-----------------------------------------------------------------------------------------------------------
	// Constant values
	//-----------------------------------------------------------------------------------------------------------
	public final static int REQUEST_CODE_PERMISSION = 1;
	public final static int REQUEST_CODE_SETTINGS = 2;


	/**
	 * Values returned by getCellState. NetCheckService adds them to a notification ID base, so
	 * each value must stay distinct.
	 */
	public final static int CELL_TYPE_R = 0;
	public final static int CELL_TYPE_A = 1;
	public final static int CELL_TYPE_N = 2;
	public final static int CELL_TYPE_O = 3;

	/**
	 * Candidate denominators for the special-image draw. After a win one entry is picked at
	 * random; for example, 55 then gives a 1-in-55 chance on each draw.
	 */
	public final static int LOT_WIDTH[]= { 20, 30, 50, 55, 75, 100 };
	/**
	 * Denominator of the rare-animation draw: nextInt(200) returns 0 with probability 1/200.
	 */
	public final static int LOT_WIDTH_RARE = 200;

	/**
	 * Last computed cell type. It is static, so it survives activity recreation, and the listener
	 * compares new readings against it. It starts as N, so a first R, A or O reading counts as a
	 * change.
	 */
	private static int mCurrentCellType = CELL_TYPE_N;
	/**
	 * Status bitmaps filled by loadStatusImage. They stay null until onResume or the settings
	 * result has run it.
	 */
	private Bitmap mImgRakuten = null;
	private Bitmap mImgAu = null;
	private Bitmap mImgNoCon = null;

	//-----------------------------------------------------------------------------------------------------------
	// Variables
	//-----------------------------------------------------------------------------------------------------------
	private PandaWords mPandaWords = null;
	private Random mRand = new Random();
	/**
	 * Counter that only numbers the lottery draws in the debug log.
	 */
	private int debugIndex = 0;
	private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		// Initialize Mobile Ads SDK
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		// Load banner ad
		loadAdBanner();

        // SwipeRefreshLayoutの設定
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh);
        // Pull-to-refresh runs the same synchronous update as the refresh menu item.
        // setRefreshing(false) then hides the spinner, because the work has already finished by
        // that point.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        updatePandaWords();
                        updateCellState(getApplicationContext());
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

		BootstrapButton btnPandaWords = findViewById(R.id.btnWord);
		btnPandaWords.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The new state is persisted first, because updatePandaWords reads it back from
				// preferences.
				setPandaWords(!isPandaWordsEnabled());
				updatePandaWords();
			}
		});
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// The update itself runs synchronously, so the progress bar is simply shown for a
			// fixed 500 ms as visible feedback.
			case R.id.refresh:
				final ProgressBar progressbar = findViewById(R.id.progressBar);
				progressbar.setVisibility(View.VISIBLE);

				updatePandaWords();
				updateCellState(getApplicationContext());

				new Handler().postDelayed(new Runnable() {
					public void run() {
						progressbar.setVisibility(View.INVISIBLE);
					}
				}, 500);
				return true;
			// Started for a result so that onActivityResult reloads images and colors when the
			// settings screen closes.
			case R.id.settings:
				final Intent settingIntent = new Intent(this, SettingsActivity.class);
				startActivityForResult(settingIntent, REQUEST_CODE_SETTINGS);
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent nIntent)
	{
		// Any return from settings, whatever its resultCode, reloads the bitmaps and zoom mode,
		// redraws the state, background and version text.
		switch(requestCode)
		{
			case REQUEST_CODE_SETTINGS:
				// Update StatusImage
				loadStatusImage();
				updateCellState(this);
				changeBackgroundColor();
				showVersionInfo();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, nIntent);
				break;
		}

	}

	// AdMob
	private void loadAdBanner(){
		//Load Banner Ad
		mAdView = new AdView(this);
		mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		final RelativeLayout layoutAD = findViewById(R.id.maincontainer);
		final RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutAD.addView(mAdView, rllp);

		// The adaptive banner needs its width in dp, computed as pixels divided by density; for
		// example, 1080 px at density 2.625 gives 411.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		int adWidth = (int) (widthPixels / density);
		AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
		mAdView.setAdSize(adSize);

		AdRequest adRequest = new AdRequest.Builder()
				.build();

		mAdView.loadAd(adRequest);

		final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh);
		// Bottom padding equal to the banner height keeps the refreshable content clear of the
		// banner, which is pinned to the parent's bottom.
		swipeRefreshLayout.setPadding(0, 0, 0, adSize.getHeightInPixels(this));
	}

	@Override
	protected void onResume()
	{
		Log.d("PandaCheckNow", "OnResume");
		super.onResume();
		//Permission のチェック
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			// Without the permission, a dialog whose OK button requests it is shown. The early
			// return skips listener registration and every refresh.
			final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setMessage(getString(R.string.lbl_dialog_permission_msg))
					.setPositiveButton(R.string.lbl_dialog_ok,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											getPermission();
										}
									}
							)
					.show();
			return;
		}

		// Registered here and removed in onPause, so signal reports arrive only while the activity
		// is in the foreground.
		final TelephonyManager mTelMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(mTelMgr != null)
		{
			//Permission チェック済み
			mTelMgr.listen(mTelListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}

		//Load Status Image
		updatePandaWords();
		// loadStatusImage must run before updateCellState, because showStatusImage draws the
		// bitmaps it loads.
		loadStatusImage();
		updateCellState(this);
		changeBackgroundColor();
		showVersionInfo();
	}

	@Override
	protected void onPause()
	{
		Log.d("PandaCheckNow", "OnPause");
		super.onPause();
		//Unregister Telephone Listener
		final TelephonyManager mTelMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(mTelMgr != null)
			mTelMgr.listen(mTelListener, PhoneStateListener.LISTEN_NONE);
	}

	//アクセスパーミッションダイアログの表示
	public void getPermission()
	{
		// Asks for READ_PHONE_STATE, which the subscription and telephony reads in getCellState
		// depend on, using REQUEST_CODE_PERMISSION as the request code.
		ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_PHONE_STATE }, REQUEST_CODE_PERMISSION);
	}

	/**
	 * Runs on every signal-strength report. It reclassifies the network each time but redraws the
	 * image and words only when the type differs from the stored one. The timestamp still updates
	 * on every report, because getCellState refreshes it.
	 */
	private PhoneStateListener mTelListener = new PhoneStateListener()
	{
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			Log.d("PandaCheckNow", "onSignalInfoChanged was called." + signalStrength.toString());
			super.onSignalStrengthsChanged(signalStrength);
			int pastState = mCurrentCellType;
			int nowState = getCellState(getApplicationContext());
			if( pastState != nowState )
			{
				//セルラーの状態が変化した時
				showStatusImage(nowState);
				updatePandaWords();
			}
		}
	};

	/**
	 * Returns the stored type unchanged when the telephony manager, the subscription manager or
	 * the subscription list is unavailable. A fresh classification replaces it only when all three
	 * are present.
	 */
	private int getCellState(Context appContext)
	{
		int nCellType;
		TelephonyManager mTelMgr = (TelephonyManager)appContext.getSystemService(TELEPHONY_SERVICE);
        if(mTelMgr == null)
            return mCurrentCellType;
        final SubscriptionManager mSubscriptionMgr = (SubscriptionManager)appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if(mSubscriptionMgr == null) {
            return mCurrentCellType;
        }
        // With no active subscriptions the result is N.
        if(mSubscriptionMgr.getActiveSubscriptionInfoCount() > 0) {
            // スロットごとの通信会社リストを取得
            final List<SubscriptionInfo> aSubscrInfo = mSubscriptionMgr.getActiveSubscriptionInfoList();
            if(aSubscrInfo == null)
                return mCurrentCellType;
            // スロット数だけ繰り返す
            nCellType = CELL_TYPE_N;
            // Scan order matters. A code matched by isRakuten sets R and ends the loop. Any other
            // valid code sets A when the SIM's own MCC+MNC matches isRakuten, and otherwise sets O
            // only if nothing was set before. So A is never lowered to O, while a later slot can
            // raise O to A; for example, slots giving O then A end as A.
            for(int slot_index = 0; slot_index < aSubscrInfo.size(); slot_index++) {
                // 会社情報を取得
                final SubscriptionInfo info = aSubscrInfo.get(slot_index);
                // 通信会社コードを取得
                final TelephonyManager tmObj = mTelMgr.createForSubscriptionId(info.getSubscriptionId());
                // The registered network's MCC+MNC, which can differ from the SIM's own codes read
                // in isRakuten(SubscriptionInfo). Null or empty codes are skipped, leaving the
                // type unchanged.
                final String strCode = tmObj.getNetworkOperator();
                // 有効な通信会社であれば会社情報を取得して通信会社を設定
                if(strCode != null && strCode.length() > 0) {
                    if (isRakuten(strCode)) {
                        // レアモード
                        nCellType = CELL_TYPE_R;
                        break;
                    } else if(isValidCode(strCode)) {
	                    // 通常モード
                        // 楽天モバイルであれば明示、なければ通常やa
                        if(isRakuten(info)) {
                            nCellType = CELL_TYPE_A;
                        } else {
                            if (nCellType == CELL_TYPE_N) {
                                nCellType = CELL_TYPE_O;
                            }
                        }
                    }
                }
            }
        } else {
            // 会社が無い
            nCellType = CELL_TYPE_N;
        }
        // Stored before returning so the listener's next comparison uses it. The timestamp then
        // records this check, even when the type did not change.
        mCurrentCellType = nCellType;
        updateDateTime();
        return mCurrentCellType;
	}

	/**
	 * Redraws unconditionally, unlike the listener, which redraws only on a change.
	 */
	private void updateCellState(Context appContext)
	{
		//セルラー状態の取得
		showStatusImage(getCellState(appContext));
	}

	// アイコン表示
	private void showStatusImage(int nCellType)
	{
		// Sets the label text and brand color for each type. Any unknown value is shown the same
		// as N.
		Log.d("PandaCheckNow", "showStatusImage");
		final BootstrapLabel txtOperatorState = findViewById(R.id.txtOperatorState);
		final ImageView imgCellStatus = findViewById(R.id.imgCellStatus);
		// 通信会社を表示
		switch(nCellType) {
			case CELL_TYPE_R:
			{
				txtOperatorState.setText(R.string.lbl_area_r);
				txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
				// Dealing Gacha or R Image
				if (SettingsActivity.isDefaultImage(this)) {
					// With the default-image setting on, every redraw in state R goes through the
					// lottery, so the image can change on each refresh.
					setGaChaImage(imgCellStatus);
				} else {
					// R
					imgCellStatus.setImageBitmap(mImgRakuten);
				}
			}
			break;
			case CELL_TYPE_A:
			{
				txtOperatorState.setText(R.string.lbl_area_a);
				txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.WARNING);
				imgCellStatus.setImageBitmap(mImgAu);
			}
			break;
			// 楽天とauと圏外の3種類以外はここへ
			case CELL_TYPE_O:
			{
				// O shows the same bitmap as A, but with a regular-brand label.
				txtOperatorState.setText(R.string.lbl_area_o);
				txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
				// O
				imgCellStatus.setImageBitmap(mImgAu);
			}
			break;
			case CELL_TYPE_N:
			default:
			{
				txtOperatorState.setText(R.string.lbl_area_n);
				txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
				// off
				imgCellStatus.setImageBitmap(mImgNoCon);
			}
			break;
		}

	}

	/**
	 * Each bitmap is looked up by its SettingsActivity request-code key. Zoom mode uses CENTER,
	 * which draws the image unscaled; otherwise FIT_CENTER scales it to fit the view.
	 */
	private void loadStatusImage()
	{
		mImgRakuten = SettingsActivity.getBitmapImage(this, SettingsActivity.READ_REQUEST_CODE_RAKUTEN);
		mImgAu = SettingsActivity.getBitmapImage(this, SettingsActivity.READ_REQUEST_CODE_AU);
		mImgNoCon = SettingsActivity.getBitmapImage(this, SettingsActivity.READ_REQUEST_CODE_NO);
		final ImageView imgCellStatus = findViewById(R.id.imgCellStatus);
		if(SettingsActivity.isZoomModeEnabled(this)) {
			imgCellStatus.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			imgCellStatus.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}

	private void changeBackgroundColor()
	{
		View myContentView = findViewById(R.id.maincontents);
		myContentView.setBackgroundColor(SettingsActivity.getBackgroundColor(this));
	}

	/**
	 * Builds the SIM's own MCC+MNC. On Q and later the string getters are concatenated, and a null
	 * getter becomes the text "null", which never matches. Older versions format the ints with
	 * %d%d, which drops leading zeros; for example, MCC 440 and MNC 11 give "44011".
	 */
	public static boolean isRakuten(SubscriptionInfo info)
	{
		if(info == null)
			return false;
		final String strCode;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			strCode = info.getMccString() + info.getMncString();
		} else {
			strCode = String.format("%d%d", info.getMcc(), info.getMnc());
		}
		return isRakuten(strCode);
	}

	/**
	 * Exact comparison against the two listed codes. Null returns false.
	 */
	public static boolean isRakuten(String strOperatorCode)
	{
		// Check rakuten mobile
		if(strOperatorCode != null)
		{
			switch(strOperatorCode)
			{
				case "44011":
				case "440011": // Japan-Rakuten mobile
					return true;
			}
		}
		return false;
	}

	/**
	 * Only null and the six-zero string are rejected; every other string counts as valid.
	 */
	public static boolean isValidCode(String strOperatorCode)
	{
		return(strOperatorCode != null && !strOperatorCode.equals("000000"));
	}
	
	/**
	 * PandaWords is created on first enabled use and then reused. When enabled, the button shows
	 * getWords() in double quotes with no outline; when disabled, it shows the outlined default
	 * label.
	 */
	private void updatePandaWords()
	{
		String strWords;
		final BootstrapButton btnWords = findViewById(R.id.btnWord);
		if(isPandaWordsEnabled())
		{
			if(mPandaWords == null)
				mPandaWords = new PandaWords(this);
			strWords = "\"" + mPandaWords.getWords() + "\"";
			btnWords.setShowOutline(false);
		}
		else
		{
			strWords = this.getString(R.string.lbl_words_button);
			btnWords.setShowOutline(true);
		}

		btnWords.setText(strWords);
	}
	
	private void setPandaWords(boolean bState)
	{
		// commit writes synchronously before returning.
		final SharedPreferences pref = this.getSharedPreferences("Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PANDA_WORDS_MODE, bState);
		editor.commit();
	}
	
	
	/**
	 * Defaults to false, so the words stay off until the button is first pressed.
	 */
	public boolean isPandaWordsEnabled()
	{
		final SharedPreferences pref = this.getSharedPreferences("Settings", MODE_PRIVATE);
		return pref.getBoolean(PANDA_WORDS_MODE, false);
	}
	
	/* Gacha functions */
	private void setGaChaImage(ImageView imgCellStatus)
	{
		/*
			A image in default = mImgRakuten
			B image in rare case = ic_panda_r_rare
			C image by lot = ic_panda_r_sp
		*/
		int selCase = mRand.nextInt(LOT_WIDTH_RARE);
		// A 1-in-200 draw plays the rare drawable. That resource is cast to AnimationDrawable, so
		// it must be an animation list or the cast throws.
		if(selCase == 0)
		{
			// play B (Rare)
			imgCellStatus.setImageResource(R.drawable.ic_panda_r_rare);
			//Play rare animation
			AnimationDrawable aniMsg = (AnimationDrawable)imgCellStatus.getDrawable();
			aniMsg.start();
		}
		else
		{
			// play A or C
			imgCellStatus.setImageBitmap(getGaChaImage(mImgRakuten));
		}
	}

	/**
	 * Second draw, using the stored denominator. Reaching it requires missing the rare draw, so
	 * with a width of 20 the special image appears with probability 199/200 × 1/20 per redraw.
	 */
	private Bitmap getGaChaImage(Bitmap imgRakuten)
	{
		// Resource for special image
		Bitmap resBitmap = null;

		final SharedPreferences pref = this.getSharedPreferences("Settings", MODE_PRIVATE);
		// Uses LOT_WIDTH[0], which is 20, until the first win writes the key.
		int nLotWidth = pref.getInt(PANDA_LOT_WIDTH, LOT_WIDTH[0]);

		int nNumber = mRand.nextInt(nLotWidth);
		Log.d("getGaChaImage", "Lottery(" + debugIndex++ + ")" + nLotWidth + ": " + nNumber);
		if(nNumber == 0)
		{
			// Create special image
			resBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_panda_r_sp);
			// Update next lot width
			SharedPreferences.Editor editor = pref.edit();
			// Picked uniformly from the six widths, so the same width can be chosen again.
			editor.putInt(PANDA_LOT_WIDTH, LOT_WIDTH[mRand.nextInt(LOT_WIDTH.length)]);
			editor.commit();
		}
		else
		{
			// play A (normal)
			resBitmap = imgRakuten;
		}
		return resBitmap;
	}

	private void updateDateTime()
	{
		//update current date time
        TextView dateTxt = findViewById(R.id.txtDateTime);
        // Fixed pattern formatted in the device's default locale, followed by the " に確認" suffix.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        dateTxt.setText(sdf.format(date) + " に確認");
	}

	private void showVersionInfo()
	{
		AwesomeTextView txtVersion = findViewById(R.id.txtVersion);
		// {fa_copyright} is icon markup that AwesomeTextView renders through setMarkdownText.
		String strInfo = "Ver." + BuildConfig.VERSION_NAME;
		strInfo += "  {fa_copyright} 2021 examplemaker";
		txtVersion.setMarkdownText(strInfo);
	}
}
