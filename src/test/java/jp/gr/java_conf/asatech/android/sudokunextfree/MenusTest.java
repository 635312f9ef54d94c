/*
 * Drives the main screen's options menu through the AppTest helpers and Robolectric shadows. Each
 * action is checked by what it leaves behind: toasts, dialogs, which views are visible, board
 * cells and saved files. Every test begins with start(), and most then switch to helpful or making
 * mode before calling menu(). Board contents are read back through digitAt, cell and the board's
 * puzzle string, and files are read through SaveLoad, so each assertion compares the app's own
 * formats with what the screen showed.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenusTest extends AppTest {

    @Test
    public void longPressExplainsAHintAndTheHistoryIsSavedToAFile() {
        start();
        press(R.id.mode_helpful);
        draw();
        tap(0, 0);
        longPress(0, 0);
        String hint = ShadowToast.getTextOfLatestToast();
        // The hint is checked loosely: it must begin with the possibles label and contain "3 "
        // somewhere.
        assertTrue(hint, hint.startsWith(activity.getString(R.string.solution_possibles)) && hint.contains("3 "));

        loadSample(3);
        draw();
        // Pressing the buttons bar hides the board and shows the history text, which must hold at
        // least one history arrow.
        press(R.id.buttons_bar);
        assertFalse(visible(R.id.main_content));
        String history = ((TextView) activity.findViewById(R.id.text_view)).getText().toString();
        assertTrue(history, history.contains(activity.getString(R.string.history_arrow)));
        assertTrue(menuShows(R.id.action_file));
        menu(R.id.action_file);
        assertEquals(activity.getString(R.string.toast_history_saved), ShadowToast.getTextOfLatestToast());
        // Saving writes into Documents under external storage. Exactly one file must be there,
        // named HST, then eight digits, an underscore, six digits and .txt.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Documents").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("HST\\d{8}_\\d{6}\\.txt"));
        String text = new SaveLoad(activity).loadTextLocal(saved[0].getPath());
        // The saved text is the puzzle string, a blank line, then the history exactly as shown on
        // screen.
        assertEquals(board.getPuzzleString() + "\n\n" + history, text);
        menu(R.id.action_close);
        assertTrue(visible(R.id.main_content));

        longPress(-1, -1);
        assertFalse("a long press with no focus opens the history too", visible(R.id.main_content));
    }

    @Test
    public void memosOfPossibleAndImpossibleDigits() {
        start();
        press(R.id.mode_helpful);
        menu(R.id.action_memo);
        // Cell (0, 0) of sample 1 holds 3; 7 and 9 stand in its row.
        int candidates = candidates(cell(0, 0));
        // Bit 2 is digit 3, and bits 6 and 8 are digits 7 and 9, so the memo keeps 3 and leaves
        // out both row digits.
        assertTrue((candidates & (1 << 2)) != 0);
        assertEquals(0, candidates & ((1 << 6) | (1 << 8)));
        assertEquals(7, digitAt(0, 1));
        // After put_memo_impossible the same cell flips: bit 2 clears and bit 6 sets.
        menu(R.id.put_memo_impossible);
        candidates = candidates(cell(0, 0));
        assertEquals(0, candidates & (1 << 2));
        assertTrue((candidates & (1 << 6)) != 0);
        // Puzzle text plus slash text is parsed back, and entry 0, the slash mask of cell (0, 0),
        // must equal the candidate bits.
        short[] slash = new SaveLoad(activity).getSlashShort(board.getPuzzleString() + board.getSlashString());
        assertEquals("the ruled-out digits are slashed", candidates, slash[0]);
    }

    /** Candidate bits of a memo cell, bit 0 for digit 1. */
    static int candidates(short cell) {
        // Bits 8-11 of the cell become bits 0-3, and bits 0-4 become bits 4-8. For example, 0x2F5F
        // gives 0xF | 0x1F0 = 0x1FF, all nine digits, and 0x2320 gives 0x3, digits 1 and 2.
        return (cell & 0x0f00) >> 8 | (cell & 0x001f) << 4;
    }

    @Test
    public void solveFillsTheBoardOrSaysWhyItCannot() {
        start();
        press(R.id.mode_helpful);
        menu(R.id.action_solve);
        // Index i maps to row i / 9 and column i % 9, and each solved digit must match SOLUTION1
        // at that index.
        for (int i = 0; i < 81; i++) {
            assertEquals(SOLUTION1.charAt(i) - '0', digitAt(i / 9, i % 9));
        }
        assertTrue(shadowOf(activity).getOptionsMenu() != null);

        // Two 5s in row 0 make the puzzle impossible, so solving must end in the failure toast.
        clearAndMake(new int[][]{{0, 0, 5}, {0, 8, 5}});
        press(R.id.mode_helpful);
        menu(R.id.action_solve);
        assertEquals(activity.getString(R.string.toast_solve_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clears the board by picking the clear dialog's third item, enters making mode, then types
     * each given as {row, column, digit}.
     */
    void clearAndMake(int[][] givens) {
        press(R.id.button_clear);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        press(R.id.mode_making);
        for (int[] given : givens) {
            tap(given[0], given[1]);
            digit(given[2]);
        }
    }

    @Test
    public void shuffleKeepsAValidPuzzleWithAsManyGivens() {
        start();
        String before = board.getPuzzleString();
        press(R.id.mode_making);
        menu(R.id.action_shuffle);
        assertNotEquals(before, board.getPuzzleString());
        int givens = 0;
        for (int i = 0; i < 81; i++) {
            givens += digitAt(i / 9, i % 9) != 0 ? 1 : 0;
        }
        // Shuffling must keep the count of givens, which is 40 for the puzzle start() leaves.
        assertEquals(40, givens);
        press(R.id.mode_helpful);
        menu(R.id.action_solve);
        // After solving the shuffle, checkNumberCompleted must report all nine bits of 0x1FF.
        assertEquals(0x1FF, board.checkNumberCompleted());
    }

    @Test
    public void licenceNoticeShowsWithClose() {
        start();
        press(R.id.mode_making);
        assertTrue(menuShows(R.id.action_license));
        menu(R.id.action_license);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("OpenCV"));
        assertEquals(activity.getString(R.string.action_close),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void mapShowsTheMenusColoursAndFileLocations() {
        start();
        // The map hides the board, and its menu offers close but not load.
        menu(R.id.action_map);
        assertFalse(visible(R.id.main_content));
        assertTrue(menuShows(R.id.action_close));
        assertFalse(menuShows(R.id.action_load));
        String files = ((TextView) activity.findViewById(R.id.text_view2)).getText().toString();
        // The file list must name each pattern inside the puzzle and pictures folders that
        // SaveLoad reports.
        assertTrue(files.contains(new SaveLoad(activity).getPuzzleDir() + "SNyyyyMMdd_HHmmss.txt"));
        assertTrue(files.contains(new SaveLoad(activity).getPicturesDir() + "backgroundP.jpg"));
        assertTrue(((TextView) activity.findViewById(R.id.text_view)).getText().toString()
                .contains(activity.getString(R.string.action_shuffle)));
        assertTrue(((TextView) activity.findViewById(R.id.html_view)).getText().toString().contains("solved"));
        activity.findViewById(R.id.close_button).performClick();
        // Idling the main looper lets any work posted by the close click run before visibility is
        // checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(visible(R.id.main_content));
        assertTrue(menuShows(R.id.action_load));
    }
}
