/*
 * Checks the three decoders against android.telephony objects and their toString text.
 * Helper_Decoder_PhoneState parses a ServiceState string, Helper_Decoder_PhoneSignal parses a
 * SignalStrength string for one network type, and Helper_Decoder_CellInfo reads one entry of a
 * cell list by index. Inputs come from three sources: radio text fed through RadioStandIn,
 * platform objects built by hand, or literal strings shaped like what other devices print. NONE
 * and -1 are the two unknown markers the decoders are expected to keep, and these assertions fix
 * which fields use which marker.
 */
package fr.welvaro.telephony;

import static org.junit.Assert.assertEquals;

import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import radio.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class Helper_DecodersTest {
    /**
     * Integer.MAX_VALUE, the platform's unavailable value, which the decoders are expected to pass
     * through unchanged.
     */
    private static final int NONE = Integer.MAX_VALUE;

    /**
     * Loads the radio text into the Robolectric shadows, then returns the application's
     * TelephonyManager, which now reports that state; the RadioStandIn object itself is not kept.
     */
    private static TelephonyManager radio(String text) {
        new RadioStandIn(RuntimeEnvironment.getApplication()).load(text);
        return RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
    }

    @Test
    public void phoneStateOfAnNrCellRoamingJoinsMccAndMnc() {
        // The service line gives "-" as the registered PLMN, so the expected 20815 is MCC 208
        // followed by MNC 15 from the NR cell identity, not the operator 20801; netType 20 is
        // NETWORK_TYPE_NR.
        Helper_Decoder_PhoneState state = new Helper_Decoder_PhoneState(radio(Telephony_BridgeTest.SIM
                + "nr yes 624 13265 522330 208 15 11039678 -95 -11 15\nservice roaming - no\n").getServiceState().toString());
        assertEquals(20, state.netType);
        assertEquals(11039678, state.lcid);
        assertEquals(13265, state.tac);
        assertEquals(624, state.pci);
        assertEquals(522330, state.arfcn);
        assertEquals(20815, state.plmn);
        assertEquals("Orange", state.alphaShort);
        // API 28 names the roaming state in the short field.
        assertEquals(7, new Helper_Decoder_PhoneState("{mNetworkRegistrationStates=[NetworkRegistrationState{transportType=1 domain=PS"
                + " regState=ROAMING accessNetworkTechnology=LTE cellIdentity=CellIdentityLte:{ mCi=7 mPci=8}}]}").lcid);
    }

    @Test
    public void phoneStateSkipsMaskedValuesAndLongShortNames() {
        // Masked digits and the 2147483647 bandwidth must decode as unknown, while mPci and rRplmn
        // are still read; a short operator name that holds spaces is expected to come back empty.
        Helper_Decoder_PhoneState state = new Helper_Decoder_PhoneState("{mVoiceRegState=0(IN_SERVICE), mOperatorAlphaShort=Orange Telecom France,"
                + " mNetworkRegistrationInfos=[NetworkRegistrationInfo{ domain=PS transportType=WWAN registrationState=HOME"
                + " accessNetworkTechnology=LTE cellIdentity=CellIdentityLte:{ mCi=****** mPci=7 mTac=***** mEarfcn=6200"
                + " mBandwidth=2147483647 mMcc=208 mMnc=10} rRplmn=20810}]}");
        // The cell id is compared as a long, so its unknown marker is Long.MAX_VALUE, whereas the
        // int fields use NONE.
        assertEquals(Long.MAX_VALUE, state.lcid);
        assertEquals(NONE, state.tac);
        assertEquals(7, state.pci);
        assertEquals(NONE, state.bw);
        assertEquals(20810, state.plmn);
        assertEquals("", state.alphaShort);
    }

    @Test
    public void phoneSignalReadsTheSectionOfEachNetworkType() {
        // Each technology has its own section in the SignalStrength text, so one string serves
        // every network type asked below; the LTE rsrp -87 and the NR ssRsrp -100 differ so the
        // test can tell which section was read.
        String signal = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-73, 0, 1),
                new CellSignalStrengthWcdma(-80, 0, -95, -10), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-65, -87, -10, 12, NONE, NONE, 2),
                new CellSignalStrengthNr(NONE, NONE, NONE, -100, -12, 20)).toString();
        // For EDGE the GSM rssi -73 is expected in siRsrp, and for UMTS the WCDMA rscp -95 is, so
        // siRsrp holds the main level whatever kind it is.
        assertEquals(-73, new Helper_Decoder_PhoneSignal(signal, TelephonyManager.NETWORK_TYPE_EDGE).siRsrp);
        assertEquals(-95, new Helper_Decoder_PhoneSignal(signal, TelephonyManager.NETWORK_TYPE_UMTS).siRsrp);
        Helper_Decoder_PhoneSignal nr = new Helper_Decoder_PhoneSignal(signal, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(-100, nr.siRsrp);
        assertEquals(-12, nr.siRsrq);
        assertEquals(20, nr.siSnr);
        assertEquals(NONE, nr.ssRsrp);
        // Under LTE the NR section is read as well, into the ss fields, so an NSA anchor reports
        // both the LTE -87 and the NR -100 and -12.
        Helper_Decoder_PhoneSignal anchor = new Helper_Decoder_PhoneSignal(signal, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(-87, anchor.siRsrp);
        assertEquals(-100, anchor.ssRsrp);
        assertEquals(-12, anchor.ssRsrq);
    }

    @Test
    public void phoneSignalScalesSnrBeyond30AndSkipsWhatIsNoNumber() {
        // Here rsrp "x" is no number and stays NONE, and rssnr -125 lies beyond 30, so it is taken
        // as tenths of a dB: -125 / 10 truncates to -12.
        Helper_Decoder_PhoneSignal lte = new Helper_Decoder_PhoneSignal(
                "SignalStrength:{mLte=CellSignalStrengthLte: rssi=-65 rsrp=x rsrq=-10 rssnr=-125 ta=2 level=3}", TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(-12, lte.siSnr);
        assertEquals(NONE, lte.siRsrp);
        assertEquals(-10, lte.siRsrq);
        // A null string is expected to decode to NONE rather than throw.
        assertEquals(NONE, new Helper_Decoder_PhoneSignal(null, TelephonyManager.NETWORK_TYPE_LTE).siRssi);
    }

    @Test
    public void cellInfoDecodesWcdmaGsmAndNrCells() {
        // The three cells keep list order, at index 0, 1 and 2. plmn_ci joins MCC and MNC: 208
        // with 20 gives 20820, and 208 with 10 gives 20810.
        List<CellInfo> cells = radio(Telephony_BridgeTest.SIM + "wcdma yes 4100 26000 300 10812 208 20 -80 0 -95 -10\n"
                + "gsm yes 4101 26001 62 21 208 10 -73 0 3\nnr yes 624 13265 522330 208 15 11039678 -95 -11 15\n").getAllCellInfo();
        Helper_Decoder_CellInfo wcdma = new Helper_Decoder_CellInfo(cells, 0);
        assertEquals(TelephonyManager.NETWORK_TYPE_UMTS, wcdma.netType);
        assertEquals(26000, wcdma.lcid);
        assertEquals(4100, wcdma.lac);
        assertEquals(300, wcdma.pci);
        assertEquals(10812, wcdma.arfcn);
        assertEquals(-95, wcdma.dbm);
        assertEquals(20820, wcdma.plmn_ci);
        // For GSM the BSIC 21 lands in pci, the ARFCN 62 in arfcn and the timing advance 3 in ta,
        // and the cell is reported as EDGE.
        Helper_Decoder_CellInfo gsm = new Helper_Decoder_CellInfo(cells, 1);
        assertEquals(TelephonyManager.NETWORK_TYPE_EDGE, gsm.netType);
        assertEquals(26001, gsm.lcid);
        assertEquals(4101, gsm.lac);
        assertEquals(21, gsm.pci);
        assertEquals(62, gsm.arfcn);
        assertEquals(3, gsm.ta);
        assertEquals(-73, gsm.dbm);
        assertEquals(20810, gsm.plmn_ci);
        Helper_Decoder_CellInfo nr = new Helper_Decoder_CellInfo(cells, 2);
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, nr.netType);
        assertEquals(11039678, nr.lcid);
        assertEquals(13265, nr.lac);
        assertEquals(624, nr.pci);
        assertEquals(522330, nr.arfcn);
        assertEquals(-95, nr.dbm);
        assertEquals(-11, nr.rsrq);
        assertEquals(15, nr.rssnr);
        assertEquals(20815, nr.plmn_ci);
    }

    @Test
    public void cellInfoKeepsUnknownMarkers() {
        // The first line is an unregistered LTE cell, the second a registered one with bandwidth
        // 1400 and timing advance 200, and the third an NR cell whose MCC "xyz" is no number.
        List<CellInfo> cells = radio(Telephony_BridgeTest.SIM
                + "lte no 266202120 123 61951 6200 20000 208 01 -65 -87 -10 12 2\n"
                + "lte yes 266202120 123 61951 6200 1400 208 01 -65 -87 -10 12 200\n"
                + "nr yes 624 13265 522330 xyz 15 11039678 -95 -11 15\n").getAllCellInfo();
        // An unregistered cell is expected to decode to markers only: -1 for type, id and PLMN,
        // and NONE for level and bandwidth.
        Helper_Decoder_CellInfo off = new Helper_Decoder_CellInfo(cells, 0);
        assertEquals(-1, off.netType);
        assertEquals(-1, off.lcid);
        assertEquals(NONE, off.dbm);
        assertEquals(NONE, off.bw);
        assertEquals(-1, off.plmn_ci);
        Helper_Decoder_CellInfo lte = new Helper_Decoder_CellInfo(cells, 1);
        assertEquals(NONE, lte.ta);
        // Bandwidth in kHz is divided down to MHz with truncation, so 1400 gives 1.
        assertEquals(1, lte.bw);
        // With an MCC that is no number, MCC, MNC and PLMN are all expected as -1.
        Helper_Decoder_CellInfo nr = new Helper_Decoder_CellInfo(cells, 2);
        assertEquals(-1, nr.mcc);
        assertEquals(-1, nr.plmn_ci);
        assertEquals(-1, nr.mnc);
    }
}
