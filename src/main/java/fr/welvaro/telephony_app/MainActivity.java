/*
 * Shows a regularly refreshed list of every public instance field of a Telephony_Bridge object,
 * each as an upper-cased name with a display string. onStart checks three runtime permissions.
 * Once all three are held, startRadio builds the bridge and posts a Runnable on the main looper.
 * The Runnable calls telephony.read, reads the bridge's fields by reflection, turns sentinel and
 * coded values into text, rebuilds the list adapter, restores the scroll position and reposts
 * itself. onStop removes the pending Runnable and stops the bridge, so the next onStart builds a
 * new one.
 */
package fr.welvaro.telephony_app;

import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GSM;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_NR;
import static android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import fr.welvaro.telephony.Telephony_Bridge;
import fr.welvaro.telephony_app.utils.Cell;
import fr.welvaro.telephony_app.utils.Cell_Adapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity. It starts at 0 (shown as "SIM
     * 1") and is only toggled between 0 and 1 by the menu item.
     */
    public static byte slotIndex;

    /**
     * Stays null until startRadio runs after all permissions are held, which is why onStop checks
     * it before calling stop.
     */
    private Telephony_Bridge telephony;

    private final String TAG = "[APP] Main_Activity ";
    /**
     * Delay in ms between the end of one refresh pass and the start of the next.
     */
    private final int HANDLER_DELAY = 1500;
    /**
     * Bound to the main looper, so every pass runs on the UI thread and may touch mListView
     * directly.
     */
    private Handler myHandler;

    private ListView mListView;
    /**
     * First visible row and its pixel offset below the padding, saved before the adapter is
     * replaced and reapplied after.
     */
    private int lvPos, lvTop;

    /**
     * One refresh pass, which reschedules itself at its end.
     */
    private final Runnable myRunnable = new Runnable() {
        @Override
        public void run() {

            // Refreshes the bridge's fields before the reflection loop below reads them.
            telephony.read(false,0);

            // Capturing the scroll state here keeps the user's place in the list when a new
            // adapter is attached.
            lvPos = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            lvTop = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());

            Field[] fields;
            List<Cell> values = new ArrayList<Cell>();

            try {
                // getFields returns public fields only, in an order Java does not guarantee, so
                // the row order follows whatever the runtime returns.
                fields = telephony.getClass().getFields();
                for (Field f: fields) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        String name = f.getName(); // nom variable
                        // A field holding null makes toString throw; the outer catch then drops
                        // the whole pass, not just that row.
                        String value = f.get(telephony).toString(); // valeur en string
                        Object rawValue = f.get(telephony); // valeur Object

                        // Sentinels become "-". For example, a field holding 2147483647, an empty
                        // string or -1 is shown as "-".
                        if (value.equals(String.valueOf(Integer.MAX_VALUE)) || value.equals("") || value.equals("-1")) {
                            value = "-";
                        }

                        // faire en text
                        if (name.equals("ci_netType") || name.equals("df_type") || name.equals("tm_netType")) {
                            try {
                                // Numeric codes are turned into names by netType; a value that
                                // doesn't parse falls back to its raw text.
                                int i = Integer.parseInt(rawValue.toString());
                                value = netType(i);
                            }
                            catch (Exception e) {
                                    e.printStackTrace();
                                    value = rawValue.toString();
                            }
                        }

                        // faire en texte
                        if (name.equals("df_type_override")) {
                            // The raw value is matched as a string by ovrType, so "3" becomes
                            // "NR_NSA".
                            value = ovrType(rawValue.toString());
                        }

                        // These API gates use substring matches and run in this order, so a later
                        // gate overwrites an earlier one. On API 27, st_nrAvail matches "st_" and
                        // then "st_nrAvail", ending as "Android 10+ requis". The same overwriting
                        // replaces the netType text of df_type below API 30.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            if (name.contains("ci_rsrq") || name.contains("ci_snr")) {
                                value = "Android 8+ requis";
                            }
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            if (name.contains("ci_bw") || name.contains("st_")) {
                                value = "Android 9+ requis";
                            }
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            if (name.contains("si_ssRs") || name.contains("ci_rssi") || name.contains("st_nrAvail")) {
                                value = "Android 10+ requis";
                            }
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            if (name.contains("df_type")) {
                                value = "Android 11+ requis";
                            }
                        }

                        // The upper-cased field name becomes the row header; Cell_Adapter greys
                        // out values containing "requis".
                        values.add(new Cell(name.toUpperCase(),value));
                    }
                }
                // Create the adapter to convert the array to views
                Cell_Adapter adapter = new Cell_Adapter(getApplicationContext(), values);
                // Attach the adapter to a ListView

                mListView.setAdapter(adapter);
                // Puts the saved row back at its saved offset in the new adapter.
                mListView.setSelectionFromTop(lvPos, lvTop);

            } catch (Exception e) {
                // Any exception skips the rest of this pass and leaves the previous adapter on
                // screen.
                Log.e(TAG, "Refresh pass skipped", e);
            }

            // Outside the try, so polling continues after a failed pass. Because the next pass is
            // posted only after this one ends, passes never overlap.
            myHandler.postDelayed(this,HANDLER_DELAY); // périodicité mesure (temps en ms)
        }
    };

    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private final int REQUEST_CODE = 101; // code permission

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mListView = findViewById(R.id.listview);

        // Forces light mode whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When a permission is missing, polling can only start later from
        // onRequestPermissionsResult.
        if (!checkPermissions()) {
            askPermissions();
        } else {
            startRadio();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both may still be null if permissions were never all granted.
        if (myHandler != null) {
            myHandler.removeCallbacks(myRunnable);
        }
        if (telephony != null) {
            // A fresh bridge is created by startRadio on the next onStart.
            telephony.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only flips slotIndex and the menu title; the toast reports the switch itself as not
        // implemented.
        if (id == R.id.action_slot) {
            // Toggles between 0 and 1 only; any other value would be reset to 0.
            if (slotIndex == 0) {
                slotIndex = 1;
            } else {
                slotIndex = 0;
            }
            // Makes the system call onPrepareOptionsMenu again so the title shows the new slot.
            invalidateOptionsMenu();
            Toast.makeText(getApplicationContext(),"Non implémenté",Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.action_slot);
        if (item != null) {
            if (slotIndex == 1) {
                item.setTitle("SIM 2");
            } else {
                item.setTitle("SIM 1");
            }
        }

        return true;
    }

    /**
     * lancement de la radio
     */
    private void startRadio() {
        // A new bridge and handler are built on each successful start; onStop has already cleared
        // the old Runnable.
        telephony = new Telephony_Bridge(MainActivity.this);

        myHandler = new Handler(Looper.getMainLooper()); // handler d'actualisation de la liste
        // The first pass runs on the next loop iteration, and after that it reposts itself.
        myHandler.post(myRunnable);
    }

    /**
     * stringify du network type
     */
    public static String netType(int i) {
        String net;

        // Compares against TelephonyManager constants in turn. For example, NETWORK_TYPE_LTE gives
        // "LTE" and NETWORK_TYPE_NR gives "5G SA". A code that is not listed, such as a CDMA type,
        // gives "n/a".
        if (i == NETWORK_TYPE_UNKNOWN) {
            net = "unknown";
        } else if (i == NETWORK_TYPE_GPRS) {
            net = "GPRS";
        } else if (i == NETWORK_TYPE_EDGE) {
            net = "EDGE";
        } else if (i == NETWORK_TYPE_UMTS) {
            net = "UMTS";
        } else if (i == NETWORK_TYPE_EVDO_0) {
            net = "EVDO";
        } else if (i == NETWORK_TYPE_EVDO_A) {
            net = "EVDO-A";
        } else if (i == NETWORK_TYPE_EVDO_B) {
            net = "EVDO-B";
        } else if (i == NETWORK_TYPE_HSDPA) {
            net = "HSDPA";
        } else if (i == NETWORK_TYPE_HSUPA) {
            net = "HSUPA";
        } else if (i == NETWORK_TYPE_HSPA) {
            net = "HSPA";
        } else if (i == NETWORK_TYPE_HSPAP) {
            net = "HSPA+";
        } else if (i == NETWORK_TYPE_LTE) {
            net = "LTE";
        } else if (i == NETWORK_TYPE_TD_SCDMA) {
            net = "TD_SCDMA";
        } else if (i == NETWORK_TYPE_GSM) {
            net = "GSM";
        } else if (i == NETWORK_TYPE_IWLAN) {
            net = "IWLAN";
        } else if (i == NETWORK_TYPE_NR) {
            net = "5G SA";
        } else {
            net = "n/a";
        }

        return net;
    }

    /**
     * stringify de l'override type
     */
    public static String ovrType(String i) {
        String net;

        // Codes "0" to "4" map to names; anything else, for example "5", gives "n/a".
        if (i.equals("0")) {
            net = "NONE";
        } else if (i.equals("1")) {
            net = "LTE_CA";
        } else if (i.equals("2")) {
            net = "LTE_ADV_PRO";
        } else if (i.equals("3")) {
            net = "NR_NSA";
        } else if (i.equals("4")) {
            net = "NR_NSA_MMWAVE";
        } else {
            net = "n/a";
        }

        return net;
    }

    /**
     * demande les permissions système
     */
    protected void askPermissions() {
        // Only permissions not yet granted are requested. If none are missing, no request is made
        // and no callback follows.
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        List<String> permList = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permList.add(permission);
            }
        }

        if (!permList.isEmpty()) {
            // The result arrives in onRequestPermissionsResult with only the requested subset
            // listed.
            requestPermissions(permList.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * gestion des callbacks de permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The arrays may hold only the requested subset, and they are empty if the request was
        // cancelled, in which case nothing starts.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(findViewById(android.R.id.content), "Permission READ_PHONE_STATE refusée", Snackbar.LENGTH_SHORT).show();
            }
            // With location already held, the READ_PHONE_STATE grant alone starts polling.
            else if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && !Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION) && checkPermissions()) {
                startRadio();
            }
            // When fine location is in the same request as READ_PHONE_STATE, only this branch
            // starts polling, because the branch above excludes that case. This keeps startRadio
            // from running twice.
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()) {
                        startRadio();
                    }
                }
                else {
                    // Reached only for a refused fine location; a refused coarse location shows no
                    // message and simply leaves checkPermissions false.
                    Snackbar.make(findViewById(android.R.id.content), "Permission Localisation refusée", Snackbar.LENGTH_SHORT).show();
                }
            }
            if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                // RAS
            }
        }
    }

    /**
     * vérifie les permissions localisation et téléphone
     * @return true si ok sinon false
     */
    public boolean checkPermissions() {
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };

        // Counts granted permissions and returns true only when all three are granted. For
        // example, with only coarse location granted the count is 1, which is not 3, so the result
        // is false.
        int granted = 0;

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                granted++;
            }
        }

        return granted == permissions.length;
    }
}
