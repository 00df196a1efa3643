/*
 * Covers the Config tab and FileChooseActivity, which choose the files to flash and keep them
 * across restarts. Choices go into MainActivity's companion state and into the "esp_config" shared
 * preferences, so each test resets process state and checks that a fresh activity reads them back.
 * File picks are answered as the system picker would, with a content URI from the app's
 * FileProvider. Once the chooser finishes, its rows become DeviceEntry items of name, size and
 * address.
 */
package com.obberia.cc.espflasher;

import static com.obberia.cc.espflasher.AppTestSupport.idle;
import static com.obberia.cc.espflasher.AppTestSupport.openTab;
import static com.obberia.cc.espflasher.AppTestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import model.DeviceEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
    }

    /**
     * Returns the text of the Config tab's summary, which lists the files to flash or says there
     * are none.
     */
    private static String info(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_info)).getText().toString();
    }

    @Test
    public void aChosenOptionIsSavedAndRestoredOnTheNextStart() {
        MainActivity activity = start();
        openTab(activity, R.id.navigation_config);
        assertEquals("detect", MainActivity.Companion.getFlashSize());

        Spinner size = activity.findViewById(R.id.spinner_size);
        // Calls the spinner's listener as a user selection would; position 3 maps to "4MB".
        size.getOnItemSelectedListener().onItemSelected(size, null, 3, 3);
        assertEquals("4MB", MainActivity.Companion.getFlashSize());

        // Emptying the value in memory means the next start can get "4MB" back only from what was
        // saved.
        MainActivity.Companion.setFlashSize("");
        MainActivity again = start();
        openTab(again, R.id.navigation_config);

        assertEquals(3, ((Spinner) again.findViewById(R.id.spinner_size)).getSelectedItemPosition());
        assertEquals("4MB", MainActivity.Companion.getFlashSize());
    }

    /** Picks the file for the given row through the system picker's answer. */
    private void pick(FileChooseActivity chooser, int row, String name, byte[] content) throws Exception {
        // The file is placed under files/picked so that the app's FileProvider can turn it into a
        // content URI.
        File file = new File(context.getFilesDir(), "picked/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        Uri uri = FileProvider.getUriForFile(context, "com.obberia.cc.espflasher.provider", file);
        chooser.getFileRows().get(row).getButton().performClick();
        ShadowActivity shadow = shadowOf(chooser);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Hands the URI back to the chooser as the picker's answer to the request it just started.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickedFilesAreKeptSavedAndListedByConfig() throws Exception {
        MainActivity activity = start();
        openTab(activity, R.id.navigation_config);
        assertTrue(info(activity).contains("No files to flash"));

        activity.findViewById(R.id.button_add).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileChooseActivity.class.getName(), add.getComponent().getClassName());
        FileChooseActivity chooser = Robolectric.buildActivity(FileChooseActivity.class, add).setup().get();
        pick(chooser, 0, "a.bin", new byte[] {1, 2, 3});
        pick(chooser, 1, "b.bin", new byte[] {4, 5});
        // Row 2 gets an address but no file, so it adds no entry; row 1 is given no address and so
        // records "0".
        chooser.getFileRows().get(0).getAddressEdit().setText("1000");
        chooser.getFileRows().get(2).getAddressEdit().setText("2000");
        chooser.finish();

        assertEquals(2, MainActivity.Companion.getFileInfoList().size());
        // Each entry records the name, the byte count of the picked file (2 for b.bin) and the
        // address text.
        assertEquals(new DeviceEntry("b.bin", 2, "0"), MainActivity.Companion.getFileInfoList().get(1));
        // The picked content is copied into the files folder under its own name.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(context.getFilesDir(), "a.bin").toPath()));

        // The Config tab lists them when it shows again, and a new chooser restores its rows.
        openTab(activity, R.id.navigation_home);
        openTab(activity, R.id.navigation_config);
        // Rows are numbered from 1 in list order, and addresses are printed with a 0x prefix.
        assertTrue(info(activity).contains("1 a.bin 0x1000\n2 b.bin 0x0\n"));
        // The chooser is built without the intent, so its rows can only come from saved state.
        FileChooseActivity reopened = Robolectric.buildActivity(FileChooseActivity.class).setup().get();
        assertEquals("a.bin", reopened.getFileRows().get(0).getNameView().getText().toString());
        assertEquals("1000", ((EditText) reopened.getFileRows().get(0).getAddressEdit()).getText().toString());
    }

    @Test
    public void picksAndTheRowBeingPickedOutliveARotation() throws Exception {
        // The controller is kept so that the same chooser can be recreated, as on a rotation.
        ActivityController<FileChooseActivity> controller = Robolectric.buildActivity(FileChooseActivity.class).setup();
        pick(controller.get(), 1, "b.bin", new byte[] {4, 5});
        controller.get().getFileRows().get(1).getAddressEdit().setText("2000");
        controller.get().getFileRows().get(2).getButton().performClick();
        // Keeps the request code of the pick started for row 2, which is still open when the
        // activity is recreated.
        int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;

        controller.recreate();
        FileChooseActivity chooser = controller.get();
        Uri uri = FileProvider.getUriForFile(context, "com.obberia.cc.espflasher.provider", new File(context.getFilesDir(), "picked/b.bin"));
        // The answer goes to the recreated activity through its result registry under the old
        // request code, as the system delivers it after a rotation.
        chooser.getActivityResultRegistry().dispatchResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals("No file", chooser.getFileRows().get(0).getNameView().getText().toString());
        chooser.finish();
        assertEquals(2, MainActivity.Companion.getFileInfoList().size());
        // Row 1's pick and its address survive the recreation. The answer meant for row 2 lands on
        // row 2, which takes the "0" address, and entries follow row order.
        assertEquals(new DeviceEntry("b.bin", 2, "2000"), MainActivity.Companion.getFileInfoList().get(0));
        assertEquals(new DeviceEntry("b.bin", 2, "0"), MainActivity.Companion.getFileInfoList().get(1));
    }

    @Test
    public void clearEmptiesTheListAndItsSavedCopy() {
        // Seeds both the list in memory and its saved JSON, so the test can show that clear
        // removes both.
        MainActivity.Companion.getFileInfoList().add(new DeviceEntry("a.bin", 3, "1000"));
        context.getSharedPreferences("esp_config", Context.MODE_PRIVATE).edit()
                .putString("file_info_list_json", "[{\"name\":\"a.bin\",\"size\":3,\"address\":\"1000\"}]").commit();
        MainActivity activity = start();
        openTab(activity, R.id.navigation_config);
        assertTrue(info(activity).contains("1 a.bin 0x1000"));

        activity.findViewById(R.id.button_clear_files).performClick();
        idle();

        assertTrue(MainActivity.Companion.getFileInfoList().isEmpty());
        assertFalse(context.getSharedPreferences("esp_config", Context.MODE_PRIVATE).contains("file_info_list_json"));
        assertTrue(info(activity).contains("No files to flash"));
    }
}
