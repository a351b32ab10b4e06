/*
 * Parses a radio state written as one "key values..." per line, builds real android.telephony
 * objects from it and sets them on Robolectric's TelephonyManager and SubscriptionManager shadows.
 * Cells are kept in text order, and the first registered cell is the source of both the service
 * state and the SignalStrength built at the end of load. That signal reaches listeners only when
 * pushSignal is called. A "service" line needs a registered cell on an earlier line.
 */
package radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.DataSpecificRegistrationInfo;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's radio and SIM cards, which these machines lack. It reads a radio state
 * from text (one "key values..." a line, see stubs/radio.txt) and hands it to Robolectric's
 * telephony shadows as real android.telephony objects, so that the app reads and decodes them
 * itself. It only builds the objects: it decodes and computes nothing.
 */
public class RadioStandIn {
    private final Context context;
    private final ShadowTelephonyManager tm;
    public boolean granted = true;
    private final List<CellInfo> cells = new ArrayList<>();
    private final List<SubscriptionInfo> sims = new ArrayList<>();
    private CellInfo registered;
    private CellSignalStrengthNr nsa;
    private SignalStrength signal;

    public RadioStandIn(Context context) {
        this.context = context;
        tm = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** Feeds the state of the text to the shadows, all but the signal (see pushSignal). */
    public RadioStandIn load(String text) {
        for (String line : text.split("\n")) {
            String[] v = line.replaceAll("#.*", "").trim().split("\\s+");
            String[] a = Arrays.copyOfRange(v, 1, v.length);
            switch (v[0]) {
                case "permissions": granted = a[0].equals("granted"); break;
                case "operator": tm.setNetworkOperator(a[0]); tm.setNetworkOperatorName(rest(a, 1)); break;
                case "network": tm.setNetworkType(i(a[0])); break;
                case "location": tm.setCellLocation(location(a)); break;
                case "sim": sim(a); break;
                case "lte": case "wcdma": case "gsm": case "nr": cell(v[0], a); break;
                case "service": tm.setServiceState(service(a)); break;
                case "nsa": nsa = new CellSignalStrengthNr(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, i(a[0]), i(a[1]), i(a[2])); break;
                case "display": tm.setTelephonyDisplayInfo(new TelephonyDisplayInfo(i(a[0]), i(a[1]))); break;
                default: break;
            }
        }
        tm.setAllCellInfo(cells);
        tm.setCallbackCellInfos(cells);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        if (registered != null) {
            signal = new SignalStrength(new CellSignalStrengthCdma(),
                    strength(CellInfoGsm.class, new CellSignalStrengthGsm()),
                    strength(CellInfoWcdma.class, new CellSignalStrengthWcdma()),
                    new CellSignalStrengthTdscdma(),
                    strength(CellInfoLte.class, new CellSignalStrengthLte()),
                    nsa != null ? nsa : strength(CellInfoNr.class, new CellSignalStrengthNr()));
        }
        return this;
    }

    /** The radio reports its signal, as a modem does from time to time, to the registered listeners. */
    public void pushSignal() {
        if (signal != null) {
            tm.setSignalStrength(signal);
        }
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static String rest(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    private static GsmCellLocation location(String[] a) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(i(a[1]), i(a[0]));
        return location;
    }

    // slot subscriptionId operator name...
    private void sim(String[] a) {
        sims.add(SubscriptionInfoBuilder.newBuilder().setSimSlotIndex(i(a[0])).setId(i(a[1])).buildSubscriptionInfo());
        TelephonyManager forSim = new TelephonyManager(context, i(a[1]));
        shadowOf(forSim).setNetworkOperator(a[2]);
        shadowOf(forSim).setNetworkOperatorName(rest(a, 3));
        tm.setTelephonyManagerForSubscriptionId(i(a[1]), forSim);
    }

    // type yes|no identity... signal..., in the order the constructors take them
    private void cell(String type, String[] a) {
        CellInfo cell;
        switch (type) {
            case "lte": // ci pci tac earfcn bandwidth mcc mnc | rssi rsrp rsrq rssnr ta
                CellInfoLte lte = new CellInfoLte();
                lte.setCellIdentity(new CellIdentityLte(i(a[1]), i(a[2]), i(a[3]), i(a[4]), new int[0], i(a[5]), a[6], a[7], null, null, Collections.emptyList(), null));
                lte.setCellSignalStrength(new CellSignalStrengthLte(i(a[8]), i(a[9]), i(a[10]), i(a[11]), Integer.MAX_VALUE, Integer.MAX_VALUE, i(a[12])));
                cell = lte;
                break;
            case "wcdma": // lac cid psc uarfcn mcc mnc | rssi ber rscp ecno
                CellInfoWcdma wcdma = new CellInfoWcdma();
                wcdma.setCellIdentity(new CellIdentityWcdma(i(a[1]), i(a[2]), i(a[3]), i(a[4]), a[5], a[6], null, null, Collections.emptyList(), null));
                wcdma.setCellSignalStrength(new CellSignalStrengthWcdma(i(a[7]), i(a[8]), i(a[9]), i(a[10])));
                cell = wcdma;
                break;
            case "gsm": // lac cid arfcn bsic mcc mnc | rssi ber ta
                CellInfoGsm gsm = new CellInfoGsm();
                gsm.setCellIdentity(new CellIdentityGsm(i(a[1]), i(a[2]), i(a[3]), i(a[4]), a[5], a[6], null, null, Collections.emptyList()));
                gsm.setCellSignalStrength(new CellSignalStrengthGsm(i(a[7]), i(a[8]), i(a[9])));
                cell = gsm;
                break;
            default: // nr: pci tac nrarfcn mcc mnc nci | ssRsrp ssRsrq ssSinr
                CellIdentityNr id = new CellIdentityNr(i(a[1]), i(a[2]), i(a[3]), new int[0], a[4], a[5], Long.parseLong(a[6]), null, null, Collections.emptyList());
                cell = new CellInfoNr(CellInfo.CONNECTION_UNKNOWN, false, 0, id, new CellSignalStrengthNr(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, i(a[7]), i(a[8]), i(a[9])));
        }
        cell.setRegistered(a[0].equals("yes"));
        if (cell.isRegistered() && registered == null) {
            registered = cell;
        }
        cells.add(cell);
    }

    // home|roaming rRplmn nrAvailable(yes|no): the PS registration on the first registered cell
    private ServiceState service(String[] a) {
        CellIdentity id = registered.getCellIdentity();
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        state.setDataRegState(ServiceState.STATE_IN_SERVICE);
        state.setOperatorName(tmName(), tmName(), context.getSystemService(TelephonyManager.class).getNetworkOperator());
        state.addNetworkRegistrationInfo(new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setRegistrationState(a[0].equals("roaming") ? NetworkRegistrationInfo.REGISTRATION_STATE_ROAMING : NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setAccessNetworkTechnology(id instanceof CellIdentityLte ? TelephonyManager.NETWORK_TYPE_LTE
                        : id instanceof CellIdentityNr ? TelephonyManager.NETWORK_TYPE_NR
                        : id instanceof CellIdentityWcdma ? TelephonyManager.NETWORK_TYPE_UMTS : TelephonyManager.NETWORK_TYPE_GSM)
                .setCellIdentity(id)
                .setRegisteredPlmn(a[1])
                .setDataSpecificInfo(new DataSpecificRegistrationInfo.Builder(1).setNrAvailable(a[2].equals("yes")).build())
                .build());
        return state;
    }

    private String tmName() {
        return context.getSystemService(TelephonyManager.class).getNetworkOperatorName();
    }

    @SuppressWarnings("unchecked")
    private <T> T strength(Class<? extends CellInfo> type, T none) {
        return type.isInstance(registered) ? (T) registered.getCellSignalStrength() : none;
    }
}
