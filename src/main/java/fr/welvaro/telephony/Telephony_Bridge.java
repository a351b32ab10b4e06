/*
 * Holds the device's latest radio readings in public fields, filled from four sources:
 * ServiceState text decoded by Helper_Decoder_PhoneState, SignalStrength text decoded by
 * Helper_Decoder_PhoneSignal, TelephonyDisplayInfo, and TelephonyManager together with its
 * CellInfo list decoded by Helper_Decoder_CellInfo. The constructor registers listeners that
 * refresh the st_, si_ and df_ fields on each callback. read() polls the tm_ and ci_ fields for a
 * chosen SIM slot. stop() unregisters the listeners. The signal listener picks its network type
 * from the ci_ result of the last read(), and read() clears some si_ values when the cell changes.
 */
package fr.welvaro.telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.List;

/**
 * Telephony Abstraction FrameWork ===
 *
 *  public Telephony_Bridge(Context context)
 *  l'appel au constructeur enregistre les listners Phone
 *  encapsule les résultats via methode appel depuis le thread
 *
 */
public class Telephony_Bridge {
    /**
     * The listeners stay null when the constructor returns early for lack of permissions.
     */
    private MyPhoneStateListener mPhoneStateListener;
    private MyPhoneSignalListener mPhoneSignalListener;
    private MyPhoneDisplayInfoListener mPhoneDisplayInfoListener;

    private final String TAG = "[LIB] OpenJavaRadio ";
    private final Context context;
    /**
     * Null without both permissions at construction; read() then returns at once.
     */
    private TelephonyManager mTelephonyManager;
    /**
     * Both are set by every read() and decide in cellInfoDecoder which slot and which cell are
     * decoded.
     */
    private boolean dualSim;
    private int slotIndex;

    /**
     * Prefixes give the source: tm_ TelephonyManager, ci_ CellInfo, st_ ServiceState, si_
     * SignalStrength, df_ TelephonyDisplayInfo. Integer.MAX_VALUE marks an unknown value.
     * tm_netType, tm_lcid, tm_lac and ci_lac start at 0.
     */
    public int tm_netType,tm_lcid,tm_lac,ci_plmn = Integer.MAX_VALUE, st_plmn = Integer.MAX_VALUE, ci_lac, ci_rsrp = Integer.MAX_VALUE, ci_rssi = Integer.MAX_VALUE, ci_pci = Integer.MAX_VALUE, ci_arfcn = Integer.MAX_VALUE, ci_netType = Integer.MAX_VALUE, ci_bw = Integer.MAX_VALUE, ci_rsrq = Integer.MAX_VALUE, ci_snr = Integer.MAX_VALUE, ci_ta = Integer.MAX_VALUE, si_snr = Integer.MAX_VALUE, si_ssRsrp = Integer.MAX_VALUE, si_ssRsrq = Integer.MAX_VALUE, df_type = Integer.MAX_VALUE, df_type_override = Integer.MAX_VALUE;
    public long ci_lcid, st_lcid;
    public boolean st_nrAvailable=false;
    public int st_lac=Integer.MAX_VALUE,st_pci= Integer.MAX_VALUE,st_bw= Integer.MAX_VALUE,st_arfcn =Integer.MAX_VALUE;
    /**
     * String fields use Integer.MAX_VALUE in text form as the same unknown marker.
     */
    public String st_netw = String.valueOf(Integer.MAX_VALUE),tm_plmn=String.valueOf(Integer.MAX_VALUE),tm_netw="";
    public int si_ta= Integer.MAX_VALUE, si_rssi= Integer.MAX_VALUE, si_rsrp= Integer.MAX_VALUE, si_rsrq= Integer.MAX_VALUE;
    /**
     * Static, so they hold the last ServiceState and CellInfo list text seen by any instance.
     */
    public static String srvStateSg = "", cellInfoSg = "";

    /**
     * The ci_lcid from the previous read(); 0 means no cell has been seen yet.
     */
    private long lcidPrec=0;

    public void stop() {
        try {
            // With missing permissions the manager and listeners are null; the resulting
            // NullPointerException is caught and logged.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mTelephonyManager.listen(mPhoneSignalListener, PhoneStateListener.LISTEN_NONE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // The display-info listener is registered only from API R, so it is removed only
                // there.
                mTelephonyManager.listen(mPhoneDisplayInfoListener, PhoneStateListener.LISTEN_NONE);
            }
        }catch (NullPointerException e){
            Log.e(TAG,"Catch NullPointerException @ unregister Listeners PhoneState & PhoneSignal");
        }
        // Resetting ci_netType makes later signal decoding fall back to tm_netType.
        ci_netType=Integer.MAX_VALUE;
    }

    public Telephony_Bridge(Context context) {
        this.context = context;
        // Both coarse location and phone state are required; if either is missing, nothing is
        // registered and the fields keep their initial values.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new MyPhoneStateListener();
        mPhoneSignalListener = new MyPhoneSignalListener();
        mPhoneDisplayInfoListener = new MyPhoneDisplayInfoListener();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        mTelephonyManager.listen(mPhoneSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // LISTEN_DISPLAY_INFO_CHANGED exists only from API R.
            mTelephonyManager.listen(mPhoneDisplayInfoListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
        }
    }

    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            srvStateSg=serviceState.toString();
            // The decoder's defaults are copied as they are, so a value it did not find becomes -1
            // for st_plmn and Long.MAX_VALUE for st_lcid.
            Helper_Decoder_PhoneState srvState = new Helper_Decoder_PhoneState(srvStateSg);
            st_lcid = srvState.lcid;//long,
            st_lac = srvState.tac;
            st_arfcn = srvState.arfcn;
            st_pci = srvState.pci;
            st_nrAvailable = srvState.nrAvailable;
            st_plmn = srvState.plmn;
            st_bw = srvState.bw;//Bandwidth int
            st_netw = srvState.alphaShort;
        }

    }

    public class MyPhoneDisplayInfoListener extends PhoneStateListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
            super.onDisplayInfoChanged(displayInfo);
            // Repeats the API check from the constructor, since getNetworkType and
            // getOverrideNetworkType exist only from R.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                df_type=displayInfo.getNetworkType();
                df_type_override=displayInfo.getOverrideNetworkType();
            }
        }
    }

    /**
     * MyPhoneSignalListener() class,
     * décode SignalStrength.toString() via Helper_Decoder_PhoneSignal,
     * avec le type réseau CellInfo (ou TelephonyManager à défaut)
     */
    public class MyPhoneSignalListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength ss) {
            super.onSignalStrengthsChanged(ss);
            // Falls back to tm_netType while ci_netType is unknown, e.g. before a cell is decoded
            // or after stop(); tm_netType is 0 until read() runs.
            int netType = ci_netType == Integer.MAX_VALUE ? tm_netType : ci_netType;
            Helper_Decoder_PhoneSignal signal = new Helper_Decoder_PhoneSignal(ss.toString(),netType);
            si_rssi = signal.siRssi;
            si_rsrp = signal.siRsrp;
            si_rsrq = signal.siRsrq;
            si_snr = signal.siSnr;
            si_ssRsrp = signal.ssRsrp;
            si_ssRsrq = signal.ssRsrq;
            si_ta = signal.siTa;
        }
    }

    /**
     * read() === lecture des informations téléphonie
     *
     * @param ds    dual sim
     * @param slot  sim slot 0
     */
    public void read(boolean ds, int slot) {
        dualSim = ds;
        slotIndex = slot;
        // From Android 10 the cell location and the cell info update need fine location. Without
        // the phone-state permission at construction there is no TelephonyManager to read.
        String location = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        if (ActivityCompat.checkSelfPermission(context, location) != PackageManager.PERMISSION_GRANTED || mTelephonyManager == null) {
            return;
        }
        lireReseauTm(mTelephonyManager);

        // Below API 29 the ci_ fields are decoded before read() returns; from 29 they are decoded
        // later in a callback, so the comparison below sees the ci_lcid left by the previous
        // callback.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            getCellInfoSdk26();
        } else {
            getCellInfoSdk29();
        }
        // changement de cellule : réinitialisation des mesures SNR / ssRsrp
        if(ci_lcid!=lcidPrec){
            // The first cell seen (lcidPrec 0) keeps its measurements. Later changes clear SNR and
            // ssRsrp, including a drop to the Integer.MAX_VALUE marker.
            if(lcidPrec!=0){
                si_snr=Integer.MAX_VALUE;
                si_ssRsrp=Integer.MAX_VALUE;
            }
            lcidPrec = ci_lcid;
        }
    }

    /**
     * getCellInfoSdk26()(Callback) === Execution Info Cellulaire API26
     *
     */
    public void getCellInfoSdk26() {
        cellInfoDecoder(mTelephonyManager.getAllCellInfo(), mTelephonyManager);
    }

    /**
     * getCellInfoSdk29()(Callback) === Execution Info Cellulaire API29
     */
    public void getCellInfoSdk29() {
        //Call API29/30
        mTelephonyManager.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
            @Override
            public void onCellInfo(List<CellInfo> cellInfo) {
                try {
                    // The callback's list is not used; getAllCellInfo is read again on the main
                    // executor. Without location permission it throws a SecurityException, which
                    // is logged, and the ci_ fields keep the values already set.
                    cellInfoDecoder(mTelephonyManager.getAllCellInfo(), mTelephonyManager);
                } catch (SecurityException e) {
                    Log.e(TAG, "onCellInfo(): coarse location permission is denied");
                }
            }
        });
    }

    /**
     * lireReseauTm() === lecture des informations téléphonie échelle réseau
     *
     */
    public void lireReseauTm(TelephonyManager mTelephonyManager) {
        // Markers are set first, so the cell ID and LAC stay at Integer.MAX_VALUE when no GSM
        // location is available.
        tm_lcid = Integer.MAX_VALUE;
        tm_lac = Integer.MAX_VALUE;
        tm_plmn = String.valueOf(Integer.MAX_VALUE);
        tm_netType=mTelephonyManager.getNetworkType();

        tm_plmn = mTelephonyManager.getNetworkOperator();
        tm_netw = mTelephonyManager.getNetworkOperatorName();

        GsmCellLocation gcl;
        try {
            // getCellLocation can return another CellLocation type or null; both leave the markers
            // in place.
            gcl = (GsmCellLocation)  mTelephonyManager.getCellLocation();
        }catch (ClassCastException e){
            gcl = null;
            Log.e(TAG,"Catch ClassCastException: cellLocation = (GsmCellLocation) telephonyManager.getCellLocation()");
        }
        if (gcl != null) {
            tm_lcid = gcl.getCid();// CID et LAC via GsmCellLocation (API dépréciée)
            tm_lac = gcl.getLac();
        }

    }

        /**
         * cellInfoDecoder() -- Encapsule résultat CellInfoList CID.plmn LCID.PCI PCID.LAC
         *
         */
    private void cellInfoDecoder(List<CellInfo> cellInfoList, TelephonyManager mTelephonyManager) {

        // Every early return below leaves these markers; ci_arfcn and ci_rssi are not reset here
        // and keep their last decoded values.
        ci_rsrp = Integer.MAX_VALUE;
        ci_ta = Integer.MAX_VALUE;
        ci_bw = Integer.MAX_VALUE;
        ci_snr = Integer.MAX_VALUE;
        ci_pci = Integer.MAX_VALUE;
        ci_netType = Integer.MAX_VALUE;
        ci_lcid = Integer.MAX_VALUE;
        ci_lac = Integer.MAX_VALUE;
        ci_rsrq = Integer.MAX_VALUE;
        ci_plmn = Integer.MAX_VALUE;
        // This replaces the tm_plmn set by lireReseauTm; only the subscription loop below sets it
        // again, for the selected slot.
        tm_plmn = String.valueOf(Integer.MAX_VALUE);

        if (cellInfoList != null) {
            if (cellInfoList.size() > 0) {
                cellInfoSg = String.valueOf(cellInfoList);
                int cellIndex = 0;// index de la cellule à décoder
                int subscriptionCount=1;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    // Without phone-state permission nothing is decoded and the markers remain.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();

                    int sub0=-1,sub1=-1;
                    String plmn0="",plmn1="";
                    if(subscriptionInfoList!=null){
                        // Stays 1 when the list is null, and then sub0 and sub1 stay -1.
                        subscriptionCount=subscriptionInfoList.size();
                        for(int i=0;i<subscriptionInfoList.size();i++) {
                            SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                            TelephonyManager telephonyManager = mTelephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
                            // Only slots 0 and 1 record their subscription ID and operator code;
                            // other slots are ignored here.
                            if (subscriptionInfo.getSimSlotIndex() == 0 ) {
                                sub0 = subscriptionInfo.getSubscriptionId();
                                plmn0 = telephonyManager.getNetworkOperator();
                            }else if(subscriptionInfo.getSimSlotIndex() == 1 ) {
                                sub1 = subscriptionInfo.getSubscriptionId();
                                plmn1 = telephonyManager.getNetworkOperator();
                            }
                            // tm_plmn and tm_netw come from the subscription in the slot chosen by
                            // read(), e.g. slot 1 when read(true, 1) was called.
                            if (subscriptionInfo.getSimSlotIndex() == slotIndex) {
                                tm_plmn = telephonyManager.getNetworkOperator();
                                tm_netw = telephonyManager.getNetworkOperatorName();
                            }
                        }
                    }

                    // With two subscriptions of which exactly one reports an empty operator code,
                    // decoding stops if that empty slot is the one selected, e.g. plmn0 "" and
                    // plmn1 "20801" with slotIndex 0.
                    if(subscriptionCount==2&&((plmn0.length()!=0||plmn1.length()!=0)&&(plmn0.length()==0||plmn1.length()==0))){
                        if(plmn0.length()==0&&slotIndex==0)return;
                        if(plmn1.length()==0&&slotIndex== 1)return;
                    }

                    // With one subscription, nothing is decoded when the selected slot has none.
                    // subscriptionCount stays 1 when the subscription list is null.
                    if(subscriptionCount==1&&((sub0==-1&&slotIndex==0)||(sub1==-1&&slotIndex== 1)))return;// phone or sim off

                    // Picks the last registered cell at an index above 0, e.g. registered cells at
                    // 0 and 2 give cellIndex 2. If only index 0 is registered, cellIndex stays 0.
                    for (int c1 = 0; c1 < cellInfoList.size(); c1++) {// dernière cellule enregistrée (hors index 0)
                        if (cellInfoList.get(c1).isRegistered()) {
                            if (c1 != 0) {
                                cellIndex = c1;
                            }
                        }
                    }
                }
                // Cell 0 is used unless dual SIM is on, slot 1 is selected and more than one
                // subscription is active. Below API N the subscription steps are skipped and
                // cellIndex is always 0.
                if (!dualSim || slotIndex == 0 || subscriptionCount == 1) {// gestion sim non dualSim
                    cellIndex = 0;
                }
                if (cellIndex >= cellInfoList.size()) return;

                // The decoder reads the list entry at cellIndex and sets every field copied below.
                Helper_Decoder_CellInfo cell = new Helper_Decoder_CellInfo(cellInfoList, cellIndex);//DECODE
                ci_rsrp  = cell.dbm;
                ci_ta    = cell.ta;
                ci_bw    = cell.bw;
                ci_snr   = cell.rssnr;
                ci_pci   = cell.pci;
                ci_netType = cell.netType;
                ci_lcid  = cell.lcid;
                ci_lac   = cell.lac;// tac ou lac
                ci_rsrq  = cell.rsrq;
                ci_arfcn = cell.arfcn;
                ci_plmn  = cell.plmn_ci;
                ci_rssi  = cell.rssi;
            }
        }
    }

    /**
     * simData() === dual sim information multi-sim-info
     *
     */
    public void simData(TelephonyManager mTelephonyManager) {
        // Runs from API N; for each active subscription it builds an operator code from MCC and
        // MNC.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                final SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subInfoList != null) {
                    for (int i = 0; i < subInfoList.size(); i++) {
                        TelephonyManager telephonyManager = mTelephonyManager.createForSubscriptionId(subInfoList.get(i).getSubscriptionId());
                        int subscriptionId = subInfoList.get(i).getSubscriptionId();
                        String mcc = String.valueOf(subInfoList.get(i).getMcc());
                        String mnc = String.valueOf(subInfoList.get(i).getMnc());
                        // A one-digit MNC is padded to two digits, e.g. MCC 208 and MNC 1 give
                        // "20801".
                        if (mnc.length() < 2) {
                            mnc = "0" + mnc;
                        }
                        String plmn = mcc + mnc;

                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing permission, is printed and ends the loop.
                e.printStackTrace();
            }
        }
    }
}
