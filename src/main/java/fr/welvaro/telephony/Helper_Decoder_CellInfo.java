/*
 * Decodes one registered cell from a list of CellInfo entries into public fields: network type,
 * identity values (cell id, area code, physical code, channel number, MCC, MNC) and signal
 * metrics. The constructor stores the list and index and decodes at once, so the fields are filled
 * when construction returns. The cell's subtype picks the LTE, WCDMA, GSM or, above API P, NR
 * branch, and each getter added in a later API level is guarded so older devices keep the field's
 * default. An unregistered cell leaves every field at its default, either Integer.MAX_VALUE or -1,
 * both meaning not available. After decoding, MCC and MNC are joined into one PLMN number, and
 * timing advance and bandwidth are normalised.
 */
package fr.welvaro.telephony;

import static android.os.Build.VERSION.SDK_INT;

import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.Objects;

public class Helper_Decoder_CellInfo {
    private final String TAG = "[EA_LIB] CI_Decoder";

    public String alphaShort = "";
    /**
     * Held as a long because the NR cell identity value returned by getNci is a long.
     */
    public long lcid = -1;
    /**
     * Tracking area code for LTE and NR, location area code for WCDMA and GSM.
     */
    public int lac = Integer.MAX_VALUE;
    public int dbm = Integer.MAX_VALUE;
    public int ta = Integer.MAX_VALUE;
    public int bw = Integer.MAX_VALUE;
    public int rssnr = Integer.MAX_VALUE;

    /**
     * PCI for LTE and NR, primary scrambling code for WCDMA, BSIC for GSM.
     */
    public int pci = Integer.MAX_VALUE;
    /**
     * A TelephonyManager network type constant, with GSM cells recorded as NETWORK_TYPE_EDGE.
     */
    public int netType = -1;
    public int rsrq = Integer.MAX_VALUE;
    public int rssi = Integer.MAX_VALUE;
    /**
     * EARFCN, UARFCN, ARFCN or NRARFCN, depending on the branch taken.
     */
    public int arfcn = Integer.MAX_VALUE;
    public int mcc = -1;
    public int mnc = -1;
    /**
     * MCC followed by MNC as one integer, for example MCC 208 and MNC 20 give 20820.
     */
    public int plmn_ci = -1;

    List<CellInfo> cellInfo;
    int index;

    /**
     * The index must be valid for the list, because decoding reads it immediately.
     */
    public Helper_Decoder_CellInfo(List<CellInfo> cellInfo, int index) {
        this.cellInfo = cellInfo;
        this.index = index;
        cellInfoDecoder();
    }

    public void cellInfoDecoder() {
        // An index outside the list throws from get before any field is set.
        CellInfo ci = cellInfo.get(index);

        if (ci.isRegistered()) {
            if (ci instanceof CellInfoLte) {
                netType = TelephonyManager.NETWORK_TYPE_LTE;
                CellInfoLte ci4 = (CellInfoLte) ci;
                dbm = ci4.getCellSignalStrength().getDbm();
                ta = ci4.getCellSignalStrength().getTimingAdvance();
                pci = ci4.getCellIdentity().getPci();
                lac = ci4.getCellIdentity().getTac();
                lcid = ci4.getCellIdentity().getCi();

                if (SDK_INT >= Build.VERSION_CODES.N) {
                    arfcn = ci4.getCellIdentity().getEarfcn();
                }

                if (SDK_INT >= Build.VERSION_CODES.O) {
                    rsrq = ci4.getCellSignalStrength().getRsrq();
                    rssnr = ci4.getCellSignalStrength().getRssnr();
                }

                if (SDK_INT >= Build.VERSION_CODES.P) {
                    bw = ci4.getCellIdentity().getBandwidth();
                }

                if (SDK_INT >= Build.VERSION_CODES.Q) {
                    rssi = ci4.getCellSignalStrength().getRssi();
                }

                mcc = ci4.getCellIdentity().getMcc();
                mnc = ci4.getCellIdentity().getMnc();

            } else if (ci instanceof CellInfoWcdma) {
                netType = TelephonyManager.NETWORK_TYPE_UMTS;
                CellInfoWcdma ci3 = (CellInfoWcdma) ci;
                lac = ci3.getCellIdentity().getLac();
                lcid = ci3.getCellIdentity().getCid();
                dbm = ci3.getCellSignalStrength().getDbm();
                pci = ci3.getCellIdentity().getPsc();

                if (SDK_INT >= Build.VERSION_CODES.N) {
                    arfcn = ci3.getCellIdentity().getUarfcn();
                }
                mcc = ci3.getCellIdentity().getMcc();
                mnc = ci3.getCellIdentity().getMnc();
            } else if (ci instanceof CellInfoGsm) {
                netType = TelephonyManager.NETWORK_TYPE_EDGE;
                CellInfoGsm ci2 = (CellInfoGsm) ci;
                lac = ci2.getCellIdentity().getLac();
                lcid = ci2.getCellIdentity().getCid();
                dbm = ci2.getCellSignalStrength().getDbm();

                if (SDK_INT >= Build.VERSION_CODES.O) {
                    ta = ci2.getCellSignalStrength().getTimingAdvance();
                }

                if (SDK_INT >= Build.VERSION_CODES.N) {
                    pci = ci2.getCellIdentity().getBsic();
                    arfcn = ci2.getCellIdentity().getArfcn();
                }

                mcc = ci2.getCellIdentity().getMcc();
                mnc = ci2.getCellIdentity().getMnc();
            } else if (SDK_INT > Build.VERSION_CODES.P) {
                //IF we get no information, check if it's a 5G Stand Alone Cell

                if (ci instanceof CellInfoNr) {
                    netType = TelephonyManager.NETWORK_TYPE_NR;
                    final CellInfoNr ci5 = (CellInfoNr) ci;
                    // Casts are needed because getCellIdentity and getCellSignalStrength return
                    // the generic base types.
                    final CellIdentityNr identityNr = (CellIdentityNr) ci5.getCellIdentity();
                    final CellSignalStrengthNr signalStrengthNr = (CellSignalStrengthNr) ci5.getCellSignalStrength();
                    lac = identityNr.getTac();
                    lcid = identityNr.getNci();
                    // For NR the dbm field carries SS-RSRP, and rssnr below carries SS-SINR.
                    dbm = signalStrengthNr.getSsRsrp();
                    rsrq = signalStrengthNr.getSsRsrq();
                    rssnr = signalStrengthNr.getSsSinr();
                    pci = identityNr.getPci();
                    arfcn = identityNr.getNrarfcn();

                    // NR exposes MCC and MNC only as strings, so a null or non-numeric value sets
                    // both to -1.
                    try {
                        mcc = Integer.parseInt(Objects.requireNonNull(identityNr.getMccString()));
                        mnc = Integer.parseInt(Objects.requireNonNull(identityNr.getMncString()));
                    } catch (Exception e) {
                        mcc = -1;
                        mnc = -1;
                    }

                }
            }

            //A one-digit MNC gets a leading 0 so the PLMN always has a two or three digit MNC
            String str_plmn;
            // -1 is also below 10, so an unknown MNC with MCC 208 gives "2080-1", which fails
            // parsing below and leaves plmn_ci at -1.
            if (mnc < 10) {
                str_plmn = mcc + "0" + mnc;
            } else {
                str_plmn = String.valueOf(mcc) + mnc;
            }

            // Only five or six characters form a PLMN, for example 310 and 260 give "310260", and
            // six digits always fit in an int.
            if (str_plmn.length() >= 5 && str_plmn.length() <= 6) {
                try {
                    plmn_ci = Integer.parseInt(str_plmn);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Catch NumberFormatException plmn_ci=" + str_plmn);
                    plmn_ci = -1;
                }
            } else {
                plmn_ci = -1;
            }
        } else {
            // Nothing is decoded here, but the post-processing below still runs on the default
            // values.
            Log.w(TAG, "Non registered cell called [index " + index + "]");
        }

        // Any timing advance above 100, including one reported as Integer.MAX_VALUE, is treated as
        // not available.
        if (ta > 100) {
            ta = Integer.MAX_VALUE;
        }

        // getBandwidth reports kHz, so 20000 becomes 20 MHz, and a value still above 100 after one
        // division is divided again, so 20000000 becomes 20000 and then 20.
        if (bw != Integer.MAX_VALUE) {
            bw = (bw / 1000);

            if (bw > 100) {
                bw = (bw / 1000);
            }
        }
    }

    //To set test data
    private void setDebugData() {
        lcid = 266202120;
        lac = 61951;
        dbm = -87;
        ta = 2;
        bw = 20;
        rssnr = 30;
        pci = 666;


        netType = TelephonyManager.NETWORK_TYPE_LTE;
        rsrq = -10;
        arfcn = 6200;
        plmn_ci = 20820;
    }
}
