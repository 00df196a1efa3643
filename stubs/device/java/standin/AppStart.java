// The start command: opens the app in its host, Robolectric, with the stand-in ESP device plugged
// in, prints what the first screen shows, then ends.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberia.cc.espflasher.MainActivity;
import com.obberia.cc.espflasher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        EspDevice.plugIn(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + " ==\n");
        Menu tabs = activity.binding.navView.getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            screen.append(tabs.getItem(i).isChecked() ? "[" + tabs.getItem(i).getTitle() + "] " : tabs.getItem(i).getTitle() + " ");
        }
        screen.append('\n');
        TextView noDevices = activity.findViewById(R.id.text_home);
        if (noDevices.getVisibility() == View.VISIBLE) {
            screen.append(noDevices.getText()).append('\n');
        }
        RecyclerView list = activity.findViewById(R.id.recycler_devices);
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append(rowText(list.getChildAt(i), new StringBuilder())).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        System.out.print(screen);
    }

    private static StringBuilder rowText(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rowText(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
