/*
 * Drives Telephony_Bridge over a radio state loaded from text and checks the fields it fills: tm_
 * from TelephonyManager and the SIM, ci_ from the cell info callback, st_ from the PS
 * registration, si_ from pushed signal strength and df_ from display info. Each test loads its
 * text before it builds a fresh activity and bridge. A read only completes once the main looper
 * has run the callback it asked for. Helper_DecodersTest shares the SIM constant.
 */
package fr.welvaro.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class Telephony_BridgeTest {
    /**
     * The network operator is 20801 Orange on network type 13 (LTE), and the one SIM sits in slot
     * 0 with subscription id 1 and operator 20815 Free, so tests can tell network values from SIM
     * values.
     */
    static final String SIM = "operator 20801 Orange\nnetwork 13\nsim 0 1 20815 Free\n";
    /**
     * A registered LTE cell: ci 266202120, pci 123, tac 61951, earfcn 6200, bandwidth 20000 kHz,
     * MCC 208, MNC 01, then rssi -65, rsrp -87, rsrq -10, rssnr 12 and timing advance 2.
     */
    static final String LTE = "lte yes 266202120 123 61951 6200 20000 208 01 -65 -87 -10 12 2\n";
    private static final int NONE = Integer.MAX_VALUE;

    private RadioStandIn radio;
    private TelephonyManager tm;

    /**
     * All three permissions are granted before the bridge is built; the second half of
     * readsTheNetworkLevel shows that a bridge built without READ_PHONE_STATE reads nothing.
     */
    private Telephony_Bridge bridge(String text) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        radio = new RadioStandIn(RuntimeEnvironment.getApplication()).load(text);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tm = activity.getSystemService(TelephonyManager.class);
        return new Telephony_Bridge(activity);
    }

    /** A read, then the cell info callback that it asks for. */
    private static void read(Telephony_Bridge bridge, boolean dualSim, int slot) {
        bridge.read(dualSim, slot);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheNetworkLevel() {
        Telephony_Bridge bridge = bridge(SIM + "location 2620 61951\n");
        // The location line sets LAC 61951 and CID 2620, which lireReseauTm reports as tm_lac and
        // tm_lcid, while tm_plmn and tm_netw come from the network operator.
        bridge.lireReseauTm(tm);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, bridge.tm_netType);
        assertEquals("20801", bridge.tm_plmn);
        assertEquals("Orange", bridge.tm_netw);
        assertEquals(2620, bridge.tm_lcid);
        assertEquals(61951, bridge.tm_lac);

        // Built without the phone-state permission, a read leaves every field as it is.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Telephony_Bridge unread = new Telephony_Bridge(RuntimeEnvironment.getApplication());
        read(unread, false, 0);
        assertEquals(0, unread.tm_netType);
    }

    @Test
    public void decodesTheCellOfTheChosenSlot() {
        Telephony_Bridge bridge = bridge(SIM + LTE);
        // tm_plmn and tm_netw now come from the SIM of slot 0 (20815 Free), while ci_plmn 20801
        // joins the cell's MCC 208 and MNC 01, and the bandwidth of 20000 kHz gives 20.
        read(bridge, false, 0);
        assertEquals("20815", bridge.tm_plmn);
        assertEquals("Free", bridge.tm_netw);
        assertEquals(266202120, bridge.ci_lcid);
        assertEquals(61951, bridge.ci_lac);
        assertEquals(123, bridge.ci_pci);
        assertEquals(6200, bridge.ci_arfcn);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, bridge.ci_netType);
        assertEquals(20, bridge.ci_bw);
        assertEquals(20801, bridge.ci_plmn);
        assertEquals(-87, bridge.ci_rsrp);
        assertEquals(-65, bridge.ci_rssi);
        assertEquals(-10, bridge.ci_rsrq);
        assertEquals(12, bridge.ci_snr);
        assertEquals(2, bridge.ci_ta);
    }

    @Test
    public void noSimInTheChosenSlotDecodesNothing() {
        Telephony_Bridge bridge = bridge(SIM + LTE);
        // Only slot 0 holds a SIM, so dual-SIM slot 1 finds no subscription, and the PLMN then
        // reads as the text of Integer.MAX_VALUE.
        read(bridge, true, 1);
        assertEquals(NONE, bridge.ci_rsrp);
        assertEquals(NONE, bridge.ci_lcid);
        assertEquals("2147483647", bridge.tm_plmn);
    }

    @Test
    public void dualSimOnSlotOneTakesTheLastRegisteredCell() {
        // The cells in order are 266202120 registered, 7 registered and 8 unregistered, and the
        // second SIM sits in slot 1 with id 2 and operator SFR. Slot 1 gets the last registered
        // cell, 7, not the unregistered 8 after it.
        Telephony_Bridge bridge = bridge(SIM + "sim 1 2 20810 SFR\n" + LTE + LTE.replace("266202120", "7")
                + LTE.replace("266202120", "8").replace("yes", "no"));
        read(bridge, true, 1);
        assertEquals(7, bridge.ci_lcid);
        assertEquals("SFR", bridge.tm_netw);
        // Without dual SIM the first cell is taken, whatever the slot.
        read(bridge, false, 1);
        assertEquals(266202120, bridge.ci_lcid);
    }

    @Test
    public void decodesThePsRegistration() {
        // No read is needed, because the st_ fields are already set once the bridge is built;
        // st_netw is the network operator name, which the service line copies in.
        Telephony_Bridge bridge = bridge(SIM + LTE + "service home 20801 yes\n");
        assertEquals(266202120, bridge.st_lcid);
        assertEquals(61951, bridge.st_lac);
        assertEquals(6200, bridge.st_arfcn);
        assertEquals(123, bridge.st_pci);
        assertTrue(bridge.st_nrAvailable);
        assertEquals(20801, bridge.st_plmn);
        assertEquals(20, bridge.st_bw);
        assertEquals("Orange", bridge.st_netw);
    }

    @Test
    public void decodesTheSignalOfTheCurrentNetworkType() {
        // The nsa line adds an NR section to the signal, which is read into si_ssRsrp and
        // si_ssRsrq while the LTE section fills the rest.
        Telephony_Bridge bridge = bridge(SIM + LTE + "nsa -95 -11 15\n");
        read(bridge, false, 0);
        radio.pushSignal();
        assertEquals(-65, bridge.si_rssi);
        assertEquals(-87, bridge.si_rsrp);
        assertEquals(-10, bridge.si_rsrq);
        assertEquals(12, bridge.si_snr);
        assertEquals(2, bridge.si_ta);
        assertEquals(-95, bridge.si_ssRsrp);
        assertEquals(-11, bridge.si_ssRsrq);
    }

    @Test
    public void aChangeOfCellClearsSnrAndSsRsrp() {
        Telephony_Bridge bridge = bridge(SIM + LTE + "nsa -95 -11 15\n");
        // Two reads of the same cell come before the push. After the cell changes to 7, the next
        // read still keeps snr 12, and only the read after it clears si_snr and si_ssRsrp, while
        // si_rsrp keeps its last value.
        read(bridge, false, 0);
        read(bridge, false, 0);
        radio.pushSignal();
        new RadioStandIn(RuntimeEnvironment.getApplication()).load(SIM + LTE.replace("266202120", "7"));
        read(bridge, false, 0);
        assertEquals(12, bridge.si_snr);
        read(bridge, false, 0);
        assertEquals(NONE, bridge.si_snr);
        assertEquals(NONE, bridge.si_ssRsrp);
        assertEquals(-87, bridge.si_rsrp);
    }

    @Test
    public void readsTheDisplayInfo() {
        // Network type 13 and override 3 pass through unchanged as numbers.
        Telephony_Bridge bridge = bridge(SIM + "display 13 3\n");
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, bridge.df_type);
        assertEquals(3, bridge.df_type_override);
    }

    @Test
    public void stopUnregistersAndFallsBackToTheNetworkType() {
        Telephony_Bridge bridge = bridge(SIM + LTE + "display 13 1\n");
        read(bridge, false, 0);
        // After stop, a pushed signal no longer reaches the bridge and ci_netType is NONE. Calling
        // the listener directly still decodes the LTE section, chosen from the network type since
        // the cell type is cleared.
        bridge.stop();
        radio.pushSignal();
        assertEquals(NONE, bridge.si_rsrp);
        assertEquals(NONE, bridge.ci_netType);
        bridge.new MyPhoneSignalListener().onSignalStrengthsChanged(tm.getSignalStrength());
        assertEquals(-87, bridge.si_rsrp);
    }
}
