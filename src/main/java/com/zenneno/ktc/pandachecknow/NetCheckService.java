/*
 * Runs as a foreground service that follows signal-strength reports and keeps one persistent
 * notification naming the current network kind. onStartCommand posts the service notification
 * through startForeground, registers the listener, and posts the initial area notification. Each
 * later report recomputes the type and, only when it changes, posts that type's notification and
 * cancels the other two. Area notification IDs are the base 3516 plus the cell type value, each
 * type with its own channel. The classification and the stored last type are separate from
 * MainActivity's, and onDestroy unregisters the listener and cancels all three area notifications.
 */
package com.zenneno.ktc.pandachecknow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.List;

public class NetCheckService extends Service {
    /**
     * The service ID sits just below the area IDs, which start at 3516 (R), 3517 (A) and 3518 (N),
     * so none of them collide.
     */
    private static final int NOTIFICATION_ID_SRV = 3515;
    private static final int NOTIFICATION_ID_AREA = 3516;

    /**
     * Static last classified type. Here it only ever holds R, A or N, because this getCellState
     * never assigns O.
     */
    private static int mCurrentCellType = MainActivity.CELL_TYPE_N;
    /**
     * One channel for the service notification and one per area kind. On O and later this lets
     * each be configured separately in system settings.
     */
    private static final String CHANNEL_ID_SRV = "pandchecknowservice";
    private static final String CHANNEL_ID_R = "pandchecknowrakuten";
    private static final String CHANNEL_ID_N = "pandchecknowno";
    private static final String CHANNEL_ID_A = "pandchecknowau";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DEBUG", "called TestService.onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DEBUG", "called NetCheckService.onStartCommand()");
        // サービスが起動した旨を通知
        startForeground(NOTIFICATION_ID_SRV, buildServiceNotification());
        // The service notification is posted before watching starts, since the initial area
        // notification follows right away.
        startCellInfoWatching();
        // If the system kills the process, the service is not restarted until something starts it
        // again.
        return START_NOT_STICKY;
    }

    private void startCellInfoWatching() {
        // After registering, the initial notification is posted unconditionally. The listener only
        // posts on a change, so a first reading equal to the stored state would otherwise show
        // nothing.
        final TelephonyManager mTelMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(mTelMgr != null)
        {
            //Register Telephone Listener
            mTelMgr.listen(mTelListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        // 初期状態の取得
        updateAreaNotification(getCellState(getApplicationContext()));
    }

    // サービス開始通知の表示
    private Notification buildServiceNotification() {
        // 通知のタイトル
        String strTitle = getResources().getString(R.string.msg_srv_notify_srv);
        // 通知の本文
        String strServiceState = getResources().getString(R.string.msg_srv_listening);

        // 通知をタップ時に この　アプリが起動する
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK lets the tap open MainActivity from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both builders use request code 123 with an equal intent and flags 0, so they resolve to
        // the same PendingIntent.
        PendingIntent pendingIntent =
                // 上記のIntentを起動させるPendingIntent
                PendingIntent.getActivity(getApplicationContext(), 123, intent, 0);

        final NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = null;
        if(notificationManager != null) {
            // On O and later a channel must exist before posting, and the title doubles as the
            // channel name. Creating an already existing channel again only updates its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SRV, strTitle, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                Notification.Builder nb = new Notification.Builder(getApplicationContext(), CHANNEL_ID_SRV)
                        .setContentTitle(strTitle)
                        // 本文
                        .setContentText(strServiceState)
                        .setSmallIcon(R.drawable.ic_netcheck_w)
                        .setContentIntent(pendingIntent);
                n = nb.build();
            } else {
                Notification.Builder nb = new Notification.Builder(getApplicationContext())
                        .setContentTitle(strTitle)
                        // 本文
                        .setContentText(strServiceState)
                        .setSmallIcon(R.drawable.ic_netcheck_w)
                        .setContentIntent(pendingIntent);
                n = nb.build();
            }
        }
        // Null when the NotificationManager is unavailable.
        return n;
    }

    // エリア表示のNotification
    private Notification buildAreaNotification(int nCellState) {
        // 通知のタイトル
        String strTitle;
        // 通知の本文
        final String strBody;
        // 通知アイコン
        final int nIconID;
        // Channel ID
        final String strChannelID;

        // Maps the type to its strings, icon and channel. The default branch covers N and any
        // other value.
        switch(nCellState) {
            case  MainActivity.CELL_TYPE_R:
                strBody = getResources().getString(R.string.msg_srv_area_changed_r);
                strTitle = getResources().getString(R.string.msg_srv_notify_area_r);
                nIconID = R.drawable.ic_notify_r_w;
                strChannelID = CHANNEL_ID_R;
                break;
            case  MainActivity.CELL_TYPE_A:
                strBody = getResources().getString(R.string.msg_srv_area_changed_a);
                strTitle = getResources().getString(R.string.msg_srv_notify_area_a);
                nIconID = R.drawable.ic_notify_a_w;
                strChannelID = CHANNEL_ID_A;
                break;
            default:
                strBody = getResources().getString(R.string.msg_srv_area_changed_n);
                strTitle = getResources().getString(R.string.msg_srv_notify_area_n);
                nIconID = R.drawable.ic_notify_n_w;
                strChannelID = CHANNEL_ID_N;
                break;
        }
        // 通知をタップ時に この　アプリが起動する
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent =
                // 上記のIntentを起動させるPendingIntent
                PendingIntent.getActivity(getApplicationContext(), 123, intent, 0);

        Notification n = null;
        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is named after that state's title.
                NotificationChannel channel = new NotificationChannel(strChannelID, strTitle, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                Notification.Builder nb = new Notification.Builder(getApplicationContext(), strChannelID)
                        // タイトル
                        .setContentTitle(strTitle)
                        // 本文
                        .setContentText(strBody)
                        .setSmallIcon(nIconID)
                        .setContentIntent(pendingIntent);
                n = nb.build();
            } else {
                Notification.Builder nb = new Notification.Builder(getApplicationContext())
                        .setContentTitle(strTitle)
                        // 本文
                        .setContentText(strBody)
                        .setSmallIcon(nIconID)
                        .setContentIntent(pendingIntent);
                n = nb.build();
            }
        }
        // FLAG_NO_CLEAR keeps the area notification from being removed by clear-all. The service
        // notification does not get this flag.
        if(n != null)
            n.flags |= Notification.FLAG_NO_CLEAR;
        return n;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // The listener is removed and the notifications cancelled before super.onDestroy.
        stopCellInfoWatching();
        super.onDestroy();
        Log.d("DEBUG", "called NetCheckService.onDestroy()");
    }

    private void stopCellInfoWatching() {
        //Unregister Telephone Listener
        final TelephonyManager mTelMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(mTelMgr != null)
            mTelMgr.listen(mTelListener, PhoneStateListener.LISTEN_NONE);

        final NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // Cancels every area ID; cancelling one that is not showing has no effect.
            notificationManager.cancel(MainActivity.CELL_TYPE_A + NOTIFICATION_ID_AREA);
            notificationManager.cancel(MainActivity.CELL_TYPE_R + NOTIFICATION_ID_AREA);
            notificationManager.cancel(MainActivity.CELL_TYPE_N + NOTIFICATION_ID_AREA);
        }
    }

    /**
     * Posts with ID base+type, for example R (0) as 3516 or A (1) as 3517; notifying on an ID
     * already showing replaces it. It then cancels the other two IDs, so only one area
     * notification remains.
     */
    private void updateAreaNotification(int nCellState) {
        final NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.notify(nCellState + NOTIFICATION_ID_AREA, buildAreaNotification(nCellState));
            switch(nCellState) {
                case  MainActivity.CELL_TYPE_R:
                    // 他のNotificationは削除(A, N)
                    notificationManager.cancel(MainActivity.CELL_TYPE_A + NOTIFICATION_ID_AREA);
                    notificationManager.cancel(MainActivity.CELL_TYPE_N + NOTIFICATION_ID_AREA);
                    break;
                case MainActivity.CELL_TYPE_A:
                    // 他のNotificationは削除(R, N)
                    notificationManager.cancel(MainActivity.CELL_TYPE_R + NOTIFICATION_ID_AREA);
                    notificationManager.cancel(MainActivity.CELL_TYPE_N + NOTIFICATION_ID_AREA);
                    break;
                default:
                    // 他のNotificationは削除(A, R)
                    notificationManager.cancel(MainActivity.CELL_TYPE_A + NOTIFICATION_ID_AREA);
                    notificationManager.cancel(MainActivity.CELL_TYPE_R + NOTIFICATION_ID_AREA);
                    break;
            }
        }
    }

    /**
     * Compares each report's classification with the stored static state and touches notifications
     * only on a change.
     */
    private PhoneStateListener mTelListener = new PhoneStateListener() {
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d("PandaCheckNow", "onSignalInfoChanged was called." + signalStrength.toString());
            super.onSignalStrengthsChanged(signalStrength);
            int pastState = mCurrentCellType;
            int nowState = getCellState(getApplicationContext());
            if( pastState != nowState ) {
                //セルラーの状態が変化した時
                // 通信状況表示用のNotificationを変更
                updateAreaNotification(nowState);
            }
        }
    };

    /**
     * Uses the same early returns as MainActivity's version, giving back the stored type. The scan
     * is simpler: a code matched by isRakuten gives R and stops the loop, and any other valid code
     * gives A. The SIM's own codes are not checked here, and no timestamp is updated. For example,
     * slot one valid but not matched and slot two matched gives R; no usable code leaves N.
     */
    private int getCellState(Context appContext) {
        int nCellType;
        TelephonyManager mTelMgr = (TelephonyManager)appContext.getSystemService(TELEPHONY_SERVICE);
        if(mTelMgr == null)
            return mCurrentCellType;
        final SubscriptionManager mSubscriptionMgr = (SubscriptionManager)appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if(mSubscriptionMgr == null) {
            return mCurrentCellType;
        }
        if(mSubscriptionMgr.getActiveSubscriptionInfoCount() > 0) {
            // スロットごとの通信会社リストを取得
            final List<SubscriptionInfo> aSubscrInfo = mSubscriptionMgr.getActiveSubscriptionInfoList();
            if(aSubscrInfo == null)
                return mCurrentCellType;
            // スロット数だけ繰り返す
            nCellType = MainActivity.CELL_TYPE_N;
            for(int slot_index = 0; slot_index < aSubscrInfo.size(); slot_index++) {
                // 通信会社コードを取得
                final SubscriptionInfo info = aSubscrInfo.get(slot_index);
                final TelephonyManager tmObj = mTelMgr.createForSubscriptionId(info.getSubscriptionId());
                final String strCode = tmObj.getNetworkOperator();
                // 有効な通信会社であれば会社情報を取得して通信会社を設定
                if(strCode != null && strCode.length() > 0) {
                    if (MainActivity.isRakuten(strCode)) {
                        // 楽天あり
                        nCellType = MainActivity.CELL_TYPE_R;
                        break;
                    } else if(MainActivity.isValidCode(strCode)) {
                        // 楽天ナシ A
                        nCellType = MainActivity.CELL_TYPE_A;
                    }
                }
            }
        } else {
            // 会社が無い
            nCellType = MainActivity.CELL_TYPE_N;
        }
        // Stored before returning so the listener's next comparison sees the new value.
        mCurrentCellType = nCellType;
        return mCurrentCellType;
    }
}
