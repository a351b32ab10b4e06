package radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import fr.welvaro.telephony_app.MainActivity;
import fr.welvaro.telephony_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app here: MainActivity under Robolectric, the Android host, with the radio stand-in
 * fed from the file of -Dradio (stubs/radio.txt by default). Answers the permission dialog as the
 * file says, lets two polls run, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("radio", "stubs/radio.txt"))));
        RadioStandIn radio = new RadioStandIn(RuntimeEnvironment.getApplication()).load(text);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermissions(activity, radio.granted);
        // A Snackbar shows for 1.5 s: its text is taken while it is on screen.
        CharSequence snackbar = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        radio.pushSignal();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        System.out.println("== " + activity.getSupportActionBar().getTitle() + "  [" + find(activity.getWindow().getDecorView(), R.id.action_slot) + "]");
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.header)).getText() + " " + ((TextView) row.findViewById(R.id.data)).getText());
        }
        if (snackbar != null) {
            System.out.println("Snackbar: " + snackbar);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** What a user does with the dialog: grants or refuses every permission it asks for. */
    public static void answerPermissions(MainActivity activity, boolean granted) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the view with this id in the tree, or null. */
    public static CharSequence find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) {
            return ((TextView) view).getText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CharSequence text = find(((ViewGroup) view).getChildAt(i), id);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
