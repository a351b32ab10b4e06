/*
 * Extracts signal metrics from the text form of a signal-strength report into integer fields, all
 * inside the constructor. Before API Q the text is split on spaces and values are read at fixed
 * token positions. From Q on it is split on commas, and only the segment whose class label matches
 * netType is scanned for its named values. Each captured string is then parsed to an int, and a
 * failed parse gives Integer.MAX_VALUE. Before Q, readings are converted from ASU to dBm, and any
 * SNR outside plus or minus 30 is scaled down by ten.
 */
package fr.welvaro.telephony;

import static android.os.Build.VERSION.SDK_INT;

import android.os.Build;
import android.telephony.TelephonyManager;

public class Helper_Decoder_PhoneSignal {
    private final String TAG = "[EA_LIB] SI_Decoder";
    public int siRssi = Integer.MAX_VALUE;
    /**
     * GSM RSSI, WCDMA RSCP, LTE RSRP or NR SS-RSRP, depending on netType.
     */
    public int siRsrp = Integer.MAX_VALUE;
    public int siRsrq = Integer.MAX_VALUE;
    public int siSnr = Integer.MAX_VALUE;
    public int siTa = Integer.MAX_VALUE;
    /**
     * Filled only when netType is LTE and the report also has an NR segment, which is the 5G NSA
     * case.
     */
    public int ssRsrp = Integer.MAX_VALUE ;
    public int ssRsrq = Integer.MAX_VALUE ;

    public Helper_Decoder_PhoneSignal(String signalStrengthString, int netType) {

        // Each local starts as the text of Integer.MAX_VALUE, so a value that is never found
        // parses back to the not-available sentinel.
        String rsrp = String.valueOf(Integer.MAX_VALUE);
        String gsmRssi = String.valueOf(Integer.MAX_VALUE);
        String lteRssi = String.valueOf(Integer.MAX_VALUE);
        String rsrq = String.valueOf(Integer.MAX_VALUE);
        String snr = String.valueOf(Integer.MAX_VALUE);
        String ta = String.valueOf(Integer.MAX_VALUE);
        String ssrsrp = String.valueOf(Integer.MAX_VALUE);
        String ssrsrq = String.valueOf(Integer.MAX_VALUE);
        String[] details;

        // A null report returns before any parsing, so every field stays Integer.MAX_VALUE.
        if (signalStrengthString == null) {
            return;
        }

        if (SDK_INT < Build.VERSION_CODES.Q) {
            details = signalStrengthString.split(" ");

            // Index 11 is read, so at least twelve tokens are needed; with fewer, every value
            // keeps its default.
            if (details.length > 11) {
                gsmRssi = details[1];
                lteRssi = details[8];
                rsrp = details[9];
                rsrq = details[10];
                snr = details[11];
            }
        } else {
            // netType is compared with the same TelephonyManager constants Helper_Decoder_CellInfo
            // assigns, where GSM is NETWORK_TYPE_EDGE.
            details = signalStrengthString.split(",");
            for (int i = 0; i < details.length; i++) {
                if (netType == TelephonyManager.NETWORK_TYPE_EDGE && details[i].contains("CellSignalStrengthGsm:")) {
                    String[] splitted = details[i].split(" ");
                    for (int m = 0; m < splitted.length; m++) {
                        // Matching is by substring and later matching tokens overwrite earlier
                        // ones, so the last token containing "rssi" wins, for example "rssi=-75"
                        // gives "-75".
                        if (splitted[m].contains("rssi")) {
                            rsrp = splitted[m].replace("rssi=", "");
                        }
                    }
                }
                if (netType == TelephonyManager.NETWORK_TYPE_UMTS && details[i].contains("CellSignalStrengthWcdma:")) {
                    String[] splitted = details[i].split(" ");
                    for (int m = 0; m < splitted.length; m++) {
                        if (splitted[m].contains("rscp")) {
                            rsrp = splitted[m].replace("rscp=", "");
                        }
                    }
                }
                if (netType == TelephonyManager.NETWORK_TYPE_LTE && details[i].contains("CellSignalStrengthLte:")) {
                    String[] splitted = details[i].split(" ");
                    for (int m = 0; m < splitted.length; m++) {
                        if (splitted[m].contains("rssnr")) {
                            snr = splitted[m].replace("rssnr=", "");
                        }
                        if (splitted[m].contains("rssi")) {
                            lteRssi = splitted[m].replace("rssi=", "");
                        }
                        if (splitted[m].contains("rsrp")) {
                            rsrp = splitted[m].replace("rsrp=", "");
                        }
                        if (splitted[m].contains("rsrq")) {
                            rsrq = splitted[m].replace("rsrq=", "");
                        }
                        // Any token containing "ta" is taken, and the last one wins; removing
                        // every character but digits and dots turns "ta=3" into "3", and a result
                        // with a dot later fails parsing.
                        if (splitted[m].contains("ta")) {
                            ta = splitted[m].replaceAll("[^\\d.]", "");
                        }
                    }
                }

                // The NR text uses spaces around the equals sign, so splitting "ssRsrp = -95
                // ssRsrq = -11" on "ssRsrp = " and keeping the text up to the next space gives
                // "-95".
                if (netType == TelephonyManager.NETWORK_TYPE_LTE && details[i].contains("CellSignalStrengthNr:")) { //5G NSA
                    if (details[i].contains("ssRsrp")) {
                        String[] anotherSplit = details[i].split("ssRsrp = ");
                        if (anotherSplit.length > 1) {
                            ssrsrp = anotherSplit[1].split(" ")[0];
                        }
                    }
                    if (details[i].contains("ssRsrq")) {
                        String[] anotherSplit = details[i].split("ssRsrq = ");
                        if (anotherSplit.length > 1) {
                            ssrsrq = anotherSplit[1].split(" ")[0];
                        }
                    }
                }

                // In standalone NR the NR values fill the main RSRP, RSRQ and SNR slots instead of
                // the ss fields.
                if (netType == TelephonyManager.NETWORK_TYPE_NR && details[i].contains("CellSignalStrengthNr:")) { //5G SA
                    if (details[i].contains("ssRsrp")) {
                        String[] anotherSplit = details[i].split("ssRsrp = ");
                        if (anotherSplit.length > 1) {
                            rsrp = anotherSplit[1].split(" ")[0];
                        }
                    }
                    if (details[i].contains("ssRsrq")) {
                        String[] anotherSplit = details[i].split("ssRsrq = ");
                        if (anotherSplit.length > 1) {
                            rsrq = anotherSplit[1].split(" ")[0];
                        }
                    }
                    if (details[i].contains("ssSinr")) {
                        String[] anotherSplit = details[i].split("ssSinr = ");
                        if (anotherSplit.length > 1) {
                            snr = anotherSplit[1].split(" ")[0];
                        }
                    }
                }
            }
        }

        try {
            if (netType == TelephonyManager.NETWORK_TYPE_EDGE && SDK_INT < Build.VERSION_CODES.Q) {
                // Converts an ASU reading to dBm. Example: 20 * 2 - 113 = -73. A missing
                // reading stays Integer.MAX_VALUE.
                siRsrp = Integer.parseInt(gsmRssi);
                if (siRsrp != Integer.MAX_VALUE) {
                    siRsrp = siRsrp * 2 - 113;
                }
            } else {
                // For every other case the captured string is used as is, with no unit conversion.
                siRsrp = Integer.parseInt(rsrp);
            }
        } catch (NumberFormatException e) {
            siRsrp = Integer.MAX_VALUE;
        }

        try {
            // The ASU-to-dBm conversion applies only before Q, and not to a missing reading.
            siRssi = Integer.parseInt(lteRssi);
            if (SDK_INT < Build.VERSION_CODES.Q && siRssi != Integer.MAX_VALUE) {
                siRssi = siRssi * 2 - 113;
            }
        } catch (Exception e) {
            siRssi = Integer.MAX_VALUE;
        }

        try {
            // A value with a dot or an empty string fails here and becomes Integer.MAX_VALUE.
            siTa = Integer.parseInt(ta);
        } catch (NumberFormatException e) {
            siTa = Integer.MAX_VALUE;
        }

        try {
            siRsrq = Integer.parseInt(rsrq);
        } catch (NumberFormatException e) {
            siRsrq = Integer.MAX_VALUE;
        }

        try {
            siSnr = Integer.parseInt(snr);
        } catch (NumberFormatException e) {
            siSnr = Integer.MAX_VALUE;
        }

        try {
            ssRsrp = Integer.parseInt(ssrsrp);
        } catch (NumberFormatException e) {
            ssRsrp = Integer.MAX_VALUE;
        }

        try {
            ssRsrq = Integer.parseInt(ssrsrq);
        } catch (NumberFormatException e) {
            ssRsrq = Integer.MAX_VALUE;
        }

        // A value outside plus or minus 30 is taken as tenths of a dB, so 150 becomes 15 and -45
        // becomes -4, since integer division truncates toward zero.
        if (siSnr != Integer.MAX_VALUE && (siSnr > 30 || siSnr < -30)) {
            siSnr = siSnr / 10;
        }
    }
}
