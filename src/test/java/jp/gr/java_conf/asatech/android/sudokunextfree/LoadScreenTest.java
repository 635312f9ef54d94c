package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadScreenTest extends AppTest {
    // Sample 1's grid with (0, 0) answered 3.
    static final String GRID = " 3 7 9   6   5   8\n   6     9 1 7   2\n         5        \n       4   6   2 1\n"
            + "   8   9   3      \n   2 4   1 5 9   6\n 5         7 6 8 3\n     7 5   2 1 9  \n 4 1 8   3 9     7\n";

    File write(String name, String text) throws IOException {
        File file = new File(puzzleDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    String row(int position) {
        return ((TextView) loadScreen().getChildAt(position).findViewById(R.id.text_upper)).getText().toString();
    }

    @Test
    public void theListAcceptsSavedFileNamesOnlyAndReadsTitlesAndCompletedMarks() throws IOException {
        start();
        write("SN20240101_000000.txt", "@My title\n" + GRID + "@\n");
        write("SN20240202_000000.txt", GRID.replace(" 3 7 9", "   7 9"));
        write("SN2024010_1000000.txt", GRID);
        write("SNabcdefgh_000000.txt", GRID);
        write("notes.txt", GRID);
        ListView list = loadScreen();
        assertEquals(2 + 4, list.getAdapter().getCount());
        assertEquals("001" + activity.getString(R.string.file_completed) + " My title", row(0));
        assertEquals("002  " + activity.getString(R.string.file_no_title) + " (-79-6-5-8)", row(1));
        assertEquals(activity.getString(R.string.sample_title_upper1), row(2));
        String date = ((TextView) list.getChildAt(0).findViewById(R.id.text_lower)).getText().toString();
        assertTrue(date, date.endsWith("Jan 01 2024 00:00:00"));
    }

    @Test
    public void rowsLoadFilesAndSamples() throws IOException {
        start();
        write("SN20240101_000000.txt", "@My title\n" + GRID);
        clickRow(0, R.id.primary_target);
        assertTrue("the load screen closes", visible(R.id.main_content));
        assertEquals(3, digitAt(0, 0));
        assertEquals("My title", title());
        loadSample(2);
        assertEquals("SAMPLE2", title());
        assertEquals(6, digitAt(0, 0));
    }

    @Test
    public void editSetsAndClearsATitle() throws IOException {
        start();
        File file = write("SN20240101_000000.txt", GRID);
        clickRow(0, R.id.primary_target);
        clickRow(0, R.id.secondary_action);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  Sunday  ");
        confirm(dialog);
        assertEquals("@Sunday\n" + GRID, new SaveLoad(activity).loadTextLocal(file.getPath()));
        assertEquals("001  Sunday", row(0));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("the current file's title reaches the board", "Sunday", title());

        clickRow(0, R.id.secondary_action);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" ");
        confirm(dialog);
        assertEquals(GRID, new SaveLoad(activity).loadTextLocal(file.getPath()));

        clickRow(1, R.id.secondary_action);
        assertEquals(activity.getString(R.string.toast_no_edit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesAFileAndClearsTheBoardWhenItIsTheCurrentOne() throws IOException {
        start();
        File other = write("SN20240101_000000.txt", GRID);
        File current = write("SN20240202_000000.txt", GRID);
        clickRow(1, R.id.primary_target);
        clickRow(0, R.id.tertiary_action);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(other.exists());
        assertEquals(1 + 4, loadScreen().getAdapter().getCount());
        assertEquals("SN20240202_000000.txt", title());

        clickRow(0, R.id.tertiary_action);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(current.exists());
        assertEquals(0x2020, cell(0, 1));
        assertEquals("", title());

        clickRow(0, R.id.tertiary_action);
        assertEquals(activity.getString(R.string.toast_no_delete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingSettingsChangeTheOrder() throws IOException {
        start();
        write("SN20240101_000000.txt", "@Zeta\n" + GRID);
        write("SN20240202_000000.txt", "@Alpha\n" + GRID);
        write("SN20240303_000000.txt", GRID);
        menu(R.id.action_load);
        assertTrue(row(0).endsWith("Alpha") && row(1).endsWith("Zeta"));
        saving(1);
        assertTrue(row(0).endsWith("Zeta") && row(1).endsWith("Alpha"));
        saving(2);
        assertTrue(row(0).contains(activity.getString(R.string.file_no_title)) && row(2).endsWith("Zeta"));
        assertTrue(activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("TitleReverse", false));
    }

    /** Presses a dialog's positive button; the dialog hands the click on through the main looper. */
    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Ticks one item of the saving dialog and confirms it. */
    void saving(int item) {
        menu(R.id.action_saving);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        confirm(dialog);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backupAndRestoreThroughARemovableVolume() throws IOException {
        start();
        menu(R.id.action_load);
        menu(R.id.action_backup);
        assertEquals(activity.getString(R.string.toast_no_sd_card1), ShadowToast.getTextOfLatestToast());

        File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1");
        new File(card, "DCIM").mkdirs();
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sd", card, "SD card", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        File file = write("SN20240101_000000.txt", "@Saved\n" + GRID);
        SaveLoad saveLoad = new SaveLoad(activity);
        saveLoad.saveBitmapForBackground(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "backgroundP.jpg");
        File picture = new File(saveLoad.getPicturesDir(), "backgroundP.jpg");

        menu(R.id.action_backup);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        String backedUp = card + "/Android/data/" + activity.getPackageName() + "/files/PuzzleData/";
        assertEquals(activity.getString(R.string.toast_backup_success) + "\n" + backedUp, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(backedUp, file.getName()).exists());

        file.delete();
        picture.delete();
        menu(R.id.action_restore);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        confirm(dialog);
        assertEquals(activity.getString(R.string.toast_no_selection), ShadowToast.getTextOfLatestToast());
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        confirm(dialog);
        assertEquals("@Saved\n" + GRID, saveLoad.loadTextLocal(file.getPath()));
        assertTrue(picture.exists());
        assertEquals("001  Saved", row(0));
    }
}
