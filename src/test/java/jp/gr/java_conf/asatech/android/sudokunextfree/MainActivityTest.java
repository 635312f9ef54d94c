package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    static boolean shows(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void firstStartShowsSample1AndLaterStartsRestoreTheBoard() {
        start();
        assertTrue(visible(R.id.main_content));
        assertEquals(7, digitAt(0, 1));
        assertEquals("SAMPLE1", title());
        tap(0, 0);
        digit(3);
        press(R.id.mode_helpful);
        restart();
        assertEquals(3, digitAt(0, 0));
        assertEquals(0x0800, cell(0, 0) & 0x0800);
        assertEquals(7, digitAt(0, 1));
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.mode_helpful)).isChecked());
        assertEquals("SAMPLE1", title());
    }

    @Test
    public void digitsEraseUndoHighlightAndRepeat() {
        start();
        tap(0, 1);
        digit(5);
        assertEquals("a given is locked", 7, digitAt(0, 1));
        tap(0, 0);
        digit(3);
        assertEquals(3, digitAt(0, 0));
        digit(0);
        assertEquals("0 with no focus undoes", 0, digitAt(0, 0));
        tap(0, 0);
        digit(3);
        tap(0, 0);
        digit(0);
        assertEquals("0 erases the focused cell", 0x2020, cell(0, 0));

        tap(0, 1);
        digit(5);
        assertFalse(activity.findViewById(R.id.button5).isSelected());
        digit(5);
        assertTrue("a second press turns repeat on", activity.findViewById(R.id.button5).isSelected());
        tap(2, 0);
        assertEquals("a tap enters the repeated digit", 5, digitAt(2, 0));
        digit(5);
        digit(5);
        assertFalse(activity.findViewById(R.id.button5).isSelected());
    }

    @Test
    public void memoModeCyclesCandidatesAndMarks() {
        start();
        press(R.id.button_memo);
        assertTrue(activity.findViewById(R.id.button_memo).isSelected());
        tap(0, 0);
        digit(2);
        assertEquals(0x2220, cell(0, 0));
        digit(2);
        assertEquals("slashed", 0x0002, slash(0, 0));
        digit(2);
        assertEquals(0x2020, cell(0, 0));
        assertEquals(0, slash(0, 0));
        digit(0);
        assertEquals("all candidates", 0x2F5F, cell(0, 0));
        digit(0);
        assertEquals("all slashed", 0x01FF, slash(0, 0));
        digit(0);
        assertEquals(0x2020, cell(0, 0));
        tap(0, 0);
        assertEquals("a second tap marks the cell", 0x6020, cell(0, 0));
        press(R.id.button_memo);
        assertFalse(activity.findViewById(R.id.button_memo).isSelected());
    }

    short slash(int row, int col) {
        short[] slash = new SaveLoad(activity).getSlashShort(board.getPuzzleString() + board.getSlashString());
        return slash == null ? 0 : slash[row * 9 + col];
    }

    @Test
    public void theLastRightDigitCongratulatesInEachPlayMode() {
        String congratulation = activity().getString(R.string.toast_congratulation);
        for (int mode : new int[]{R.id.mode_normal, R.id.mode_helpful}) {
            start();
            press(mode);
            int[] last = fillAllButOne();
            draw();
            assertNull(ShadowToast.getTextOfLatestToast());
            tap(last[0], last[1]);
            digit(last[2]);
            Bitmap picture = draw();
            assertEquals(congratulation, ShadowToast.getTextOfLatestToast());
            assertTrue("the gold frame", shows(picture, 0xFFFFD700));
            assertEquals(0x1FF, board.checkNumberCompleted());
            ShadowToast.reset();
            controller.pause().stop().destroy();
            activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    Context activity() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void modesChangeTheMenuAndHelpfulOutlinesHints() {
        start();
        assertFalse(menuShows(R.id.action_solve));
        assertFalse(shows(draw(), 0xFFDC00DC));
        press(R.id.mode_helpful);
        assertTrue(menuShows(R.id.action_solve));
        assertTrue("only-one-digit hints are outlined", shows(draw(), 0xFFDC00DC));
        press(R.id.mode_making);
        assertTrue(menuShows(R.id.action_shuffle));
        assertFalse(menuShows(R.id.action_solve));
        tap(0, 0);
        digit(4);
        assertEquals("making mode types givens", 0x2034, cell(0, 0));
    }

    @Test
    public void clearAtEachLevel() {
        start();
        tap(0, 0);
        digit(3);
        press(R.id.button_memo);
        tap(0, 3);
        digit(1);
        press(R.id.button_memo);

        clear(0);
        assertEquals("memos go", 0x2020, cell(0, 3));
        assertEquals("answers stay", 3, digitAt(0, 0));
        clear(1);
        assertEquals("answers go", 0, digitAt(0, 0));
        assertEquals("givens stay", 7, digitAt(0, 1));
        clear(2);
        assertEquals(0x2020, cell(0, 1));
        assertEquals("the cleared board has no file", "", title());
    }

    void clear(int level) {
        press(R.id.button_clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(level);
    }

    @Test
    public void boardsAreSavedToNewFilesAndOverwrittenUnlessInvalidated() {
        start();
        tap(0, 0);
        digit(3);
        controller.pause();
        assertEquals("samples are not written", 0, puzzleDir().list().length);
        controller.resume();

        clear(2);
        press(R.id.mode_making);
        tap(4, 4);
        digit(5);
        controller.pause();
        String[] files = puzzleDir().list();
        assertEquals(1, files.length);
        assertTrue(files[0].matches("SN\\d{8}_\\d{6}\\.txt"));
        assertEquals(files[0], title());
        controller.resume();

        tap(4, 5);
        digit(6);
        controller.pause();
        assertArrayEquals("a loaded file is overwritten", files, puzzleDir().list());
        short[] saved = new SaveLoad(activity).loadFromFile(files[0]);
        assertEquals(0x2036, saved[4 * 9 + 5]);
        controller.resume();

        activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("InvalidateSave", true).commit();
        tap(4, 6);
        digit(7);
        controller.pause();
        saved = new SaveLoad(activity).loadFromFile(files[0]);
        assertNotEquals(0x2037, saved[4 * 9 + 6]);
        assertEquals(1, puzzleDir().list().length);
    }
}
