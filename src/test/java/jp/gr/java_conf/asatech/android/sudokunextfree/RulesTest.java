/*
 * Checks SaveLoad's text format and the Solution solver using only the application context, with
 * no activity. The first test builds boards of 16-bit cell codes, turns them into text and back,
 * then through a saved file. The second solves each bundled sample and checks the result against
 * the sudoku rules.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;
import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.Solution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The puzzle file format and the solver that the board rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void boardAndSlashTextRoundTrip() {
        short[][] board = new short[9][9];
        short[][] slash = new short[9][9];
        for (short[] row : board) {
            // Every cell not set below keeps the plain code 0x2020.
            java.util.Arrays.fill(row, (short) 0x2020);
        }
        board[0][0] = 0x2035;           // given 5
        board[0][1] = 0x2837;           // answer 7
        board[4][4] = 0x2F5F;           // all candidates
        board[4][5] = 0x2050;           // candidate 9 alone
        board[8][7] = 0x6020;           // marked empty cell
        board[8][8] = 0x2320;           // candidates 1 and 2
        // Slash masks use bit 0 for digit 1, so 0x01FF slashes all nine digits and 0x0002 slashes
        // only digit 2.
        slash[4][4] = 0x01FF;
        slash[8][8] = 0x0002;
        SaveLoad saveLoad = new SaveLoad(context);
        // Puzzle text followed by slash text forms one string; getPuzzleShort and getSlashShort
        // each parse their own part of it.
        String text = saveLoad.getPuzzleString(board) + saveLoad.getSlashString(slash);
        short[] cells = saveLoad.getPuzzleShort(text);
        short[] marks = saveLoad.getSlashShort(text);
        for (int i = 0; i < 81; i++) {
            assertEquals("cell " + i, board[i / 9][i % 9], cells[i]);
            assertEquals("slash " + i, slash[i / 9][i % 9], marks[i]);
        }

        // Android/data is created first, and makeDirTree must then succeed in building the app's
        // folders.
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        assertTrue(saveLoad.makeDirTree());
        saveLoad.saveToFile(board, slash, "SN20240101_000000.txt", "Title", true);
        String file = saveLoad.loadTextLocal(saveLoad.getPuzzleDir() + "SN20240101_000000.txt");
        // The file wraps the board between an @-prefixed title line and a closing @ line.
        assertTrue(file.startsWith("@Title\n") && file.endsWith("\n@\n"));
        assertArrayEquals(cells, saveLoad.loadFromFile("SN20240101_000000.txt"));
        assertNull("a completed file keeps no slashes", saveLoad.loadSlashFromFile("SN20240101_000000.txt"));
    }

    @Test
    public void eachSampleSolvesToAValidBoardKeepingItsGivens() {
        SaveLoad saveLoad = new SaveLoad(context);
        for (int n = 1; n <= 4; n++) {
            // Samples 1 to 4 load as 81 cell codes, row by row, and are copied into the 9 by 9
            // array the solver takes.
            short[] givens = saveLoad.loadSample(n);
            short[][] board = new short[9][9];
            for (int i = 0; i < 81; i++) {
                board[i / 9][i % 9] = givens[i];
            }
            Solution solution = new Solution();
            solution.setSolutionData(board);
            // finalAnswer must return 0; getSolutionData then writes the filled cells back into
            // board.
            assertEquals("sample " + n, 0, solution.finalAnswer());
            solution.getSolutionData(board);
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < 81; i++) {
                // The low four bits hold the digit.
                int digit = board[i / 9][i % 9] & 0x000f;
                digits.append(digit);
                // Both 0x0030 bits set mark a given: 0x2035 has them, while an empty 0x2020 has
                // only 0x0020.
                if ((givens[i] & 0x0030) == 0x0030) {
                    assertEquals(givens[i] & 0x000f, digit);
                }
            }
            for (int unit = 0; unit < 27; unit++) {
                int seen = 0;
                for (int k = 0; k < 9; k++) {
                    // Units 0-8 are rows, 9-17 columns and 18-26 boxes. For unit 22, box 4 starts
                    // at row 3, column 3, and k = 5 lands on (4, 5).
                    int row = unit < 9 ? unit : unit < 18 ? k : (unit - 18) / 3 * 3 + k / 3;
                    int col = unit < 9 ? k : unit < 18 ? unit - 9 : (unit - 18) % 3 * 3 + k % 3;
                    seen |= 1 << (digits.charAt(row * 9 + col) - '0');
                }
                // Each unit must set exactly bits 1 to 9, which is 0x3FE; a 0 anywhere would set
                // bit 0 and fail the check.
                assertEquals("sample " + n + " unit " + unit, 0x3FE, seen);
            }
            if (n == 1) {
                assertEquals(AppTest.SOLUTION1, digits.toString());
            }
        }
    }
}
