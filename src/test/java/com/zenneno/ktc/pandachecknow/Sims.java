/*
 * Fakes SIM slots for Robolectric tests: each slot becomes an active subscription with the SIM's
 * MCC and MNC, plus its own TelephonyManager that reports the network operator and is registered
 * under the same subscription id.
 */
package com.zenneno.ktc.pandachecknow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the phone's SIM slots through Robolectric's telephony shadows. One slot per value: the
 * network operator code it is on, optionally followed by ":" and the SIM's own MCC+MNC.
 */
final class Sims {
    private Sims() {
    }

    static void set(String... slots) {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            // The limit of 2 splits only at the first ":", so "23415:23410" gives operator "23415"
            // and own "23410"; a value without ":" leaves own empty.
            String[] parts = slots[i].split(":", 2);
            String own = parts.length > 1 ? parts[1] : "";
            // Ids start at 1 and tie the subscription to its slot's TelephonyManager.
            int id = i + 1;
            // An own value of "23410" gives MCC "234" and MNC "10"; under three characters, both
            // are empty.
            infos.add(SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(i)
                    .setMcc(own.length() >= 3 ? own.substring(0, 3) : "")
                    .setMnc(own.length() >= 3 ? own.substring(3) : "")
                    .buildSubscriptionInfo());
            TelephonyManager forSlot = new TelephonyManager(context, id);
            shadowOf(forSlot).setNetworkOperator(parts[0]);
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(id, forSlot);
        }
        // The list is set once after the loop and replaces any earlier list.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
    }
}
