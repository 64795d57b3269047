/*
 * Runs NetCheckService the way the settings switch starts it and checks its notifications: a
 * foreground notice posted at start, and exactly one area notification for the state of the slots
 * set through Sims. Each signal change is fed in through the shadow TelephonyManager, after which
 * the service recomputes and swaps the area notification only when the state changes. Destroying
 * the service removes the area notification and stops it listening.
 */
package com.zenneno.ktc.pandachecknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NetCheckServiceTest {
    /**
     * Notification ids the service posts under: one for the foreground notice and one for each
     * area state.
     */
    private static final int SERVICE = 3515;
    private static final int AREA_R = 3516;
    private static final int AREA_A = 3517;
    private static final int AREA_N = 3518;

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Starts the service the way the settings switch does, its intent run through the controller. */
    private ServiceController<NetCheckService> startFromSettings(String... slots) {
        Sims.set(slots);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.swNetCheckService)).setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        // Runs the captured intent through create and one startCommand, with no flags and start id
        // 1.
        return Robolectric.buildService(NetCheckService.class, started).create().startCommand(0, 1);
    }

    private void signalChange(NetCheckService service, String... slots) {
        Sims.set(slots);
        // Any new SignalStrength triggers the service's listener, which reads the slots just set.
        shadowOf(service.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength());
    }

    /**
     * Returns the single area id that has a notification, or -1 for none, and fails if two are
     * posted at once.
     */
    private int areaShown() {
        int shown = -1;
        for (int id : new int[] {AREA_R, AREA_A, AREA_N}) {
            if (notifications.getNotification(id) != null) {
                assertEquals("one area notification at a time", -1, shown);
                shown = id;
            }
        }
        return shown;
    }

    private void assertOpensMainActivity(Notification notification) {
        // The tap target is read from the pending intent's saved intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void watchesTheAreaWithNotificationsUntilStopped() {
        ServiceController<NetCheckService> controller = startFromSettings("44011");
        NetCheckService service = controller.get();

        assertEquals(SERVICE, shadowOf(service).getLastForegroundNotificationId());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("pandchecknowservice", foreground.getChannelId());
        assertEquals(app.getString(R.string.msg_srv_notify_srv), shadowOf(foreground).getContentTitle());
        assertEquals(app.getString(R.string.msg_srv_listening), shadowOf(foreground).getContentText());
        assertEquals(R.drawable.ic_netcheck_w, foreground.getSmallIcon().getResId());
        assertOpensMainActivity(foreground);

        assertEquals(AREA_R, areaShown());
        Notification area = notifications.getNotification(AREA_R);
        assertEquals("pandchecknowrakuten", area.getChannelId());
        assertEquals(app.getString(R.string.msg_srv_area_changed_r), shadowOf(area).getContentText());
        assertEquals(R.drawable.ic_notify_r_w, area.getSmallIcon().getResId());
        // FLAG_NO_CLEAR keeps the area notice from being removed when notifications are cleared.
        assertTrue((area.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertOpensMainActivity(area);

        signalChange(service, "44010");
        assertEquals(AREA_A, areaShown());
        Notification areaA = notifications.getNotification(AREA_A);
        assertEquals("pandchecknowau", areaA.getChannelId());
        signalChange(service, "44020");
        // 44020 gives A too, so the very same Notification object must still be posted.
        assertSame("unchanged state posts nothing", areaA, notifications.getNotification(AREA_A));

        controller.destroy();
        assertEquals(-1, areaShown());
        // After destroy, a change to no slots posts no N notice, so the listener is gone.
        signalChange(service);
        assertNull(notifications.getNotification(AREA_N));
    }

    @Test
    public void stateRule() {
        NetCheckService service = startFromSettings().get();
        assertEquals("no subscription", AREA_N, areaShown());
        // 000000 is skipped and the first slot gives a valid code that is not R, so the state is
        // A.
        signalChange(service, "44010:44010", "000000");
        assertEquals("any valid code not R", AREA_A, areaShown());
        signalChange(service, "44010", "44011");
        assertEquals("R anywhere wins", AREA_R, areaShown());
        signalChange(service, "000000", "");
        assertEquals("nothing valid", AREA_N, areaShown());
    }
}
