/*
 * Decodes the text form of a ServiceState into cell identity values: cell ID, TAC or LAC, PCI,
 * ARFCN, bandwidth, PLMN, network type, NR availability and the short operator name. From API 28
 * the constructor splits the string at commas outside square brackets, breaks each
 * registration-info list into one record per entry in conns (one "key=value" token per line), then
 * scans only the PS records registered HOME or ROAMING. Below API 28 the string is only printed,
 * and the operator name is taken from the space-separated tokens. Values that are not found keep
 * their field defaults.
 */
package fr.welvaro.telephony;

import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Helper_Decoder_PhoneState ===
 * class Helper_Decoder_PhoneState (String srvState)
 * Permet de convertir la String ServiceState en variables de correspondance
 *
 */

public class Helper_Decoder_PhoneState {

    private final String TAG="[EA_LIB] ST_Decoder";

    /**
     * Keeps Long.MAX_VALUE unless a matching record has an mNci or mCi line without '*' whose
     * digits parse.
     */
    public long lcid=Long.MAX_VALUE;//cellID 28bit
    public int tac= Integer.MAX_VALUE;//Lac 16bits (global) or tac 24bits (local)
    public String alphaShort="";
    public boolean nrAvailable = false;
    /**
     * Stays -1 unless an accessNetworkTechnology line names NR, LTE, HSPA/UMTS or GSM.
     */
    public int netType=-1;
    /**
     * -1 means unknown; it is set from the rRplmn digits, or from MCC followed by MNC when that
     * gives nothing.
     */
    public int plmn=-1;
    public int pci=Integer.MAX_VALUE;
    public int arfcn=Integer.MAX_VALUE;
    /**
     * Holds the parsed mBandwidth divided by 1000, e.g. 20000 gives 20; Telephony_Bridge reads it
     * from the same package.
     */
    protected int bw=Integer.MAX_VALUE;//cell bandwidth

    /**
     * conn collects the tokens of the record that setDataReg is splitting; conns keeps one such
     * string per registration record, with one token per line.
     */
    private String conn;
    private ArrayList <String> conns =new ArrayList<String>();

    public Helper_Decoder_PhoneState(String srvState) {
        // A null string leaves every field at its default.
        if(srvState==null)return;
        if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.P){
            decodePhoneStateLegacy(srvState);
        }else {
            decodePhoneState(srvState);
        }

        // extraction OperatorAlphaShort (identifiant de l'opérateur)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // mOperatorAlphaShort is preferred over mDataOperatorAlphaShort; the placeholder is
            // never used because the block below runs only when one of the keys is present.
            String splitter="splitter";
            if(srvState.contains("mOperatorAlphaShort=")) {
                splitter="mOperatorAlphaShort=";
            }else if(srvState.contains("mDataOperatorAlphaShort=")){
                splitter="mDataOperatorAlphaShort=";
            }
            if(srvState.contains("mOperatorAlphaShort=")||srvState.contains("mDataOperatorAlphaShort=")) {
                // Takes the text after the key up to the next comma, e.g.
                // "mOperatorAlphaShort=ABC, ..." gives "ABC"; a name of 17 characters or more
                // leaves alphaShort empty.
                String[] strShort = srvState.split(splitter);
                if (strShort.length > 1) {
                    strShort = strShort[1].split(",");
                    if (strShort[0].length() < 17) {
                        alphaShort = strShort[0];
                    }
                }
            }
        }else{
            // Before API 28 the seventh space-separated token is taken as the short name; shorter
            // strings leave it empty.
            String[] strSplit = srvState.split(" ");//SHORT OperatorName
            if (strSplit.length > 6) {
                alphaShort=strSplit[6];

            }
        }
    }

    /**
     * decodePhoneState() === Décodage principal
     *
     */
    void decodePhoneState(String srvMsg){
        String datas ="";
        int brackets=0;
        // conns is cleared so that records from an earlier decode cannot reach exploitation.
        conns.clear();
        if(srvMsg.length()==0)return;

        // Counts square-bracket depth so that commas inside lists such as mBands=[...] do not
        // split a field.
        for(int i=0;i<srvMsg.length();i++){
            // séparation des champs par virgule, hors des [crochets]
            if(srvMsg.charAt(i)=='[')brackets++;
            if(srvMsg.charAt(i)==']')brackets--;

            // data preparation -----//-----//
            if(brackets==0&&srvMsg.charAt(i)==','){
                // The comma is then appended to the new field, which is why setData strips a
                // leading comma.
                setData(datas);
                datas ="";
            }

            datas +=srvMsg.charAt(i);
        }
        // Flushes the last field, which has no comma after it.
        setData(datas);
        // Must run after every field is split, because setData fills conns through setDataReg.
        exploitation();
    }


    /**
     * setData() === Normalisation fin des données à décoder
     *
     */
    private void setData(String datas){

        // Strips, in this order, one leading '{', ',' and ' ' and one trailing '}'; e.g. ", mX=1"
        // becomes "mX=1", and the outer braces of the first and last fields are removed.
        if (datas.length()>0 && datas.charAt(0)=='{'){// traitement charactères  {...}
            datas = datas.substring(1);
        }
        if (datas.length()>0 && datas.charAt(0)==','){// traitement charactères  ,...}
            datas = datas.substring(1);
        }
        if (datas.length()>0 && datas.charAt(0)==' '){// traitement charactères  ' '...}
            datas = datas.substring(1);
        }
        if (datas.length()>0 && datas.charAt(datas.length()-1)=='}'){// traitement charactères {...} ,
            datas = datas.substring(0,datas.length()-1);
        }

        // Only registration-info lists go on to be decoded; other top-level fields are dropped
        // here.
        if((datas.startsWith("mNetworkRegistrationInfos")||datas.startsWith("mNetworkRegistrationStates"))) {
            String tmp = "";
            int brackets = 0;
            // Splits at commas outside curly braces and keeps only characters inside braces, so
            // each "{...}" entry reaches setDataReg without its closing brace or the list name.
            for (int t = 0; t < datas.length(); t++) {
                if(datas.charAt(t)=='{')brackets++;
                if(datas.charAt(t)=='}')brackets--;
                if(brackets==0&&datas.charAt(t)==','){
                    setDataReg(tmp);
                    tmp ="";
                }
                if(brackets>0){
                    tmp +=datas.charAt(t);
                }
            }
            // Flushes the last entry; if it is empty, the empty record added to conns is ignored
            // by exploitation because it lacks domain=PS.
            setDataReg(tmp);
        }
    }

    /**
     * setDataReg() === récupération des paramètres des mNetworkRegistrat
     *
     */
    private void setDataReg(String str){
        if (str.length()>0 && str.charAt(0)=='{'){// traitement charactères  {...}
            str = str.substring(1);
        }
        if (str.length()>0 && str.charAt(0)==' '){// traitement charactères  ' ' début
            str = str.substring(1);
        }

        String cell = "";
        conn="";
        // Joins "key = value" into "key=value" by skipping spaces next to '='; at either end of
        // the string charAt throws, which is caught so the space is handled as a separator.
        for(int c=0;c<str.length();c++){
        // normalisation Cell-datas -----//-----//
            try {// les espaces autour de '=' sont ignorés
                if (str.charAt(c) == ' ') {
                    if (str.charAt(c+1)=='=') continue;
                    if (str.charAt(c-1)=='=') continue;
                }
            }catch(StringIndexOutOfBoundsException e){
            }
            // Any other space ends a token; it starts the next token and is removed by trim in
            // setDataCell.
            if (str.charAt(c) == ' ') {
                setDataCell(cell);
                cell = "";
            }
            cell +=str.charAt(c);
        }
        setDataCell(cell);

        // One entry is added per record, even when it has no tokens.
        conns.add(conn);
    }

    private void setDataCell(String str){
        str = str.trim();
        // Tokens of four characters or fewer, such as "[]", are dropped.
        if(str.length()>4){
            conn +=str+"\n";
        }
    }


    /**
     * exploitation() === extraction des identifiants de cellule depuis
     * les enregistrements PS (HOME ou ROAMING)
     *
     */
    private void exploitation(){

        String[] data;
        for(int i=0;i<conns.size();i++){
            // A record counts only if it is PS and HOME or ROAMING under either key spelling; when
            // several match, later records overwrite the values they contain.
            if(conns.get(i).contains("domain=PS")&&(conns.get(i).contains("registrationState=HOME")||conns.get(i).contains("registrationState=ROAMING")||conns.get(i).contains("regState=HOME")||conns.get(i).contains("regState=ROAMING"))) {
                data = conns.get(i).split("\n");
                String plmnMcc=null,plmnMnc=null;
                for (int no = 0; no < data.length; no++) {
                        if(data[no].contains("mNci")||data[no].contains("mCi")){//[5G 7distance=null,mNci=11039678,mPci=624,mTac=13265,mNrArfcn=-1,mBands=[] mSignalStrength=Inst mLevel=0 mTa=2147483647 ],
                            // A value masked with '*' leaves lcid unchanged.
                            if(!data[no].contains("*")){
                                // Keeps digits and '.', e.g. "mCi=12345" becomes "12345"; a
                                // leftover '.' makes the parse fail, which is logged and leaves
                                // lcid unchanged.
                                data[no] = data[no].replaceAll("[^\\d.]", "");
                                try {
                                    lcid=Long.parseLong(data[no]);
                                }catch (NumberFormatException e){
                                    Log.e("SrvState","NumberFormatException ssLCID "+data[no]);
                                }
                            }
                        }else if(data[no].contains("accessNetworkTechnology")){
                            // NR is tested first, so a line naming both NR and LTE yields NR.
                            if(data[no].contains("NR")) {
                                netType = TelephonyManager.NETWORK_TYPE_NR;
                            }else if(data[no].contains("LTE")){
                                netType = TelephonyManager.NETWORK_TYPE_LTE;
                            }else if(data[no].contains("HSPA")||data[no].contains("UMTS")){
                                netType = TelephonyManager.NETWORK_TYPE_UMTS;
                            }else if(data[no].contains("GSM")){
                                netType = TelephonyManager.NETWORK_TYPE_EDGE;
                            }
                        }else if(data[no].contains("rRplmn")){
                            data[no] = data[no].replaceAll("[^\\d.]", "");
                            try {
                                plmn=Integer.parseInt(data[no]);
                            }catch (NumberFormatException e){
                                plmn=-1;
                            }
                        }else if(data[no].contains("mMcc")){
                            // MCC and MNC are kept as text for the fallback after the loop.
                            plmnMcc=data[no].replaceAll("[^\\d.]", "");
                        }else if(data[no].contains("mMnc")){
                            plmnMnc=data[no].replaceAll("[^\\d.]", "");
                        }else if(data[no].contains("mTac")||data[no].contains("mLac")){
                             // A masked value leaves tac unchanged, while a failed parse resets it
                             // to Integer.MAX_VALUE.
                             if(!data[no].contains("*")) {
                                data[no] = data[no].replaceAll("[^\\d.]", "");
                                try {
                                    tac = Integer.parseInt(data[no]);
                                } catch (NumberFormatException e) {
                                    tac = Integer.MAX_VALUE;
                                }
                            }
                        }else if(data[no].contains("mPci")||data[no].contains("mPsc")){
                            data[no] = data[no].replaceAll("[^\\d.]","");
                            try {
                                pci = Integer.parseInt(data[no]);
                            }catch (NumberFormatException e){
                                pci = Integer.MAX_VALUE;
                            }
                        }else if(data[no].contains("NrArfcn")||data[no].contains("arfcn")){
                            // The '-' is kept so that "-1" parses as -1 and is then mapped to
                            // Integer.MAX_VALUE.
                            data[no] = data[no].replaceAll("[^\\d.-]","");
                            try {//[arfcn=522330, band=78, bandwidth=-1, downlinkFrequencyKHz=3341330, uplinkFrequencyKHz=3341330]
                                arfcn =Integer.parseInt(data[no]);
                                if(arfcn<0){
                                    arfcn=Integer.MAX_VALUE;
                                }
                            }catch (NumberFormatException e){
                                arfcn =Integer.MAX_VALUE;
                            }
                        }else if(data[no].contains("mBandwidth")){
                            try {
                                bw= Integer.parseInt(data[no].replaceAll("[^\\d.]",""));
                                // A value of exactly Integer.MAX_VALUE is kept as the unknown
                                // marker and is not divided.
                                if(bw!=Integer.MAX_VALUE)bw = bw / 1000;
                            } catch (Exception e) {
                                bw=Integer.MAX_VALUE;
                            }
                        }else if(data[no].contains("isNrAvailable")){
                            // nrAvailable is only ever set to true, never back to false.
                            if(data[no].contains("true")) {
                                nrAvailable = true;
                            }
                        }
                }
                // Used only when rRplmn gave nothing, e.g. mMcc=208 and mMnc=01 give "20801",
                // which parses to 20801.
                if(plmnMcc!=null&&plmnMnc!=null&&(plmn==-1||plmn== Integer.MAX_VALUE)){
                    try {
                        plmn=Integer.parseInt(plmnMcc + plmnMnc);
                    }catch (NumberFormatException e){
                        plmn=-1;
                    }
                }
            }
        }
    }

    /**
     * decodePhoneStateLegacy() === ServiceState.toString() avant l'API 28 (affichage seul)
     *
     */
    void decodePhoneStateLegacy(String srvState){
        // No fields are set here, so below API 28 only alphaShort is filled.
        System.out.println(srvState);
    }
}
