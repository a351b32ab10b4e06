/*
 * Runs MainActivity under Robolectric over a fixed radio state and checks the permission flow, the
 * list of bridge fields it shows, the SIM menu and what onStop ends. The readout starts only when
 * READ_PHONE_STATE and both location permissions are held, and rows() stays null until it has
 * filled the list. Tests advance the main looper in 1.5 s steps so that polls and Snackbars run,
 * and they push the signal by hand.
 */
package fr.welvaro.telephony_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import fr.welvaro.telephony.Telephony_Bridge;
import fr.welvaro.telephony_app.utils.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import radio.RadioStandIn;
import radio.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The timing advance 2147483647 is unavailable and is expected to show as "-", and "display 13
     * 1" gives the override shown as LTE_CA.
     */
    private static final String RADIO = "operator 20801 Orange\nnetwork 13\nsim 0 1 20801 Orange\n"
            + "lte yes 266202120 123 61951 6200 20000 208 01 -65 -87 -10 12 2147483647\nservice home 20801 no\ndisplay 13 1\n";

    /**
     * Loads the radio, builds the activity, answers its permission request, lets 1.5 s pass for a
     * first poll, then pushes the signal to the listener.
     */
    private MainActivity start(boolean granted) {
        RadioStandIn radio = new RadioStandIn(RuntimeEnvironment.getApplication()).load(RADIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.answerPermissions(activity, granted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        radio.pushSignal();
        return activity;
    }

    /**
     * Null while the readout has not started, since no adapter is set before that.
     */
    private static ListAdapter rows(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.listview)).getAdapter();
    }

    private static CharSequence snackbar(MainActivity activity) {
        // Searches the whole view tree for the Snackbar text, so it gives null when no Snackbar is
        // shown.
        return Start.find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    @Test
    public void opensWithActionBarAndListInLightMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.listview));
        // Building the activity is expected to force light mode as the app-wide default.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void requestsOnlyMissingPermissionsAndAnswersTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Coarse location is already held, so only the two missing permissions are requested, in
        // this order.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Start.answerPermissions(activity, false);
        // When location is refused the Snackbar names location, and no list is set.
        assertEquals("Permission Localisation refusée", snackbar(activity).toString());
        assertNull(rows(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // phoneOnly is built while fine location is already held, so it too asks for
        // READ_PHONE_STATE alone, and it is answered with a grant further down.
        MainActivity phoneOnly = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Start.answerPermissions(activity, false);
        assertEquals("Permission READ_PHONE_STATE refusée", snackbar(activity).toString());

        // A grant of location with all three held starts the readout
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        // A location grant while READ_PHONE_STATE is still missing leaves the list unset.
        assertNull(rows(activity));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(rows(activity));
        // With location already held, the grant of READ_PHONE_STATE alone starts it too
        Start.answerPermissions(phoneOnly, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(rows(phoneOnly));
    }

    @Test
    public void listsEveryBridgeFieldByNameWithReadableValues() {
        MainActivity activity = start(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Map<String, String> shown = new HashMap<>();
        // Collects each row as header to value.
        for (int i = 0; i < rows(activity).getCount(); i++) {
            Cell cell = (Cell) rows(activity).getItem(i);
            shown.put(cell.getHead(), cell.getData());
        }
        int fields = 0;
        // Every public instance field of Telephony_Bridge must have a row titled with its
        // upper-cased name, and there may be no other rows, so a new public field on the bridge
        // needs a matching row.
        for (Field f : Telephony_Bridge.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                fields++;
                assertNotNull(f.getName(), shown.get(f.getName().toUpperCase()));
            }
        }
        assertEquals(fields, shown.size());
        // Network types show by name, unknown values as "-", and numbers as decimal text; TM_LCID
        // is "-" with no location line in the radio text.
        assertEquals("LTE", shown.get("TM_NETTYPE"));
        assertEquals("LTE", shown.get("CI_NETTYPE"));
        assertEquals("LTE_CA", shown.get("DF_TYPE_OVERRIDE"));
        assertEquals("20801", shown.get("CI_PLMN"));
        assertEquals("-", shown.get("CI_TA"));
        assertEquals("-", shown.get("TM_LCID"));
        assertEquals("-87", shown.get("SI_RSRP"));

        ListView list = activity.findViewById(R.id.listview);
        // The list keeps position 10 after another 1.5 s, so a refresh must not reset the scroll.
        list.setSelection(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(10, list.getFirstVisiblePosition());
    }

    @Test
    public void simMenuFlipsItsTitleAndSaysNotImplemented() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The slot item's title alternates between SIM 1 and SIM 2 on each click, and the first
        // click also shows a toast.
        assertEquals("SIM 1", Start.find(activity.getWindow().getDecorView(), R.id.action_slot).toString());
        shadowOf(activity).clickMenuItem(R.id.action_slot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Non implémenté", ShadowToast.getTextOfLatestToast());
        assertEquals("SIM 2", Start.find(activity.getWindow().getDecorView(), R.id.action_slot).toString());
        shadowOf(activity).clickMenuItem(R.id.action_slot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SIM 1", Start.find(activity.getWindow().getDecorView(), R.id.action_slot).toString());
    }

    @Test
    public void onStopEndsPollingAndListening() {
        MainActivity activity = start(true);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Three more 1.5 s periods pass with the same adapter, so no poll has replaced the list
        // after onStop.
        activity.onStop();
        ListAdapter last = rows(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertSame(last, rows(activity));
        // The test expects srvStateSg to still hold the radio text's registration, rRplmn 20801,
        // after a new service state is set, which shows the listener no longer updates it.
        shadowOf(tm).setServiceState(new ServiceState());
        assertTrue(Telephony_Bridge.srvStateSg.contains("rRplmn=20801"));
    }
}
