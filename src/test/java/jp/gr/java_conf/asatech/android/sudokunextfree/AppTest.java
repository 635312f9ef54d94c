package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and drives it through its views, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /** The solution of res/raw/sample1, row by row. */
    static final String SOLUTION1 = "379264518865391742241758369953476821186923475724815936592147683637582194418639257";
    static final int[] DIGIT_BUTTONS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    ActivityController<MainActivity> controller;
    MainActivity activity;
    PuzzleView board;

    MainActivity start() {
        // A device's shared storage holds Android/data; Robolectric's starts empty.
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        board = (PuzzleView) activity.findViewById(R.id.puzzle_view);
        draw();
        return activity;
    }

    MainActivity restart() {
        controller.pause().stop().destroy();
        return start();
    }

    /** Draws the board as the screen would and returns the picture. */
    Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The centre of a cell, in the board's coordinates, as PuzzleView lays the cells out. */
    float[] centre(int row, int col) {
        int side = Math.min(board.getWidth(), board.getHeight()) - 10;
        side -= side % 9;
        return new float[]{(board.getWidth() - side) / 2f + side / 9f * (col + 0.5f),
                (board.getHeight() - side) / 2f + side / 9f * (row + 0.5f)};
    }

    void touch(int action, float[] at) {
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
    }

    void tap(int row, int col) {
        touch(MotionEvent.ACTION_DOWN, centre(row, col));
        touch(MotionEvent.ACTION_UP, centre(row, col));
    }

    /** Holds a finger on the board (at a cell, or outside the cells with row -1). */
    void longPress(int row, int col) {
        float[] at = row < 0 ? new float[]{2, 2} : centre(row, col);
        touch(MotionEvent.ACTION_DOWN, at);
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, at);
    }

    void press(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    void digit(int d) {
        press(DIGIT_BUTTONS[d]);
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    boolean menuShows(int id) {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
    }

    short cell(int row, int col) {
        return new SaveLoad(activity).getPuzzleShort(board.getPuzzleString())[row * 9 + col];
    }

    /** The digit of a given or answer, 0 for an empty or memo cell. */
    int digitAt(int row, int col) {
        short c = cell(row, col);
        return (c & 0x0030) == 0x0030 ? c & 0x000f : 0;
    }

    String title() {
        return ((android.widget.TextView) activity.findViewById(R.id.file_title)).getText().toString();
    }

    File puzzleDir() {
        return new File(new SaveLoad(activity).getPuzzleDir());
    }

    /** Types the solution of sample 1 into its empty cells, all but the last one. */
    int[] fillAllButOne() {
        int[] last = null;
        for (int i = 0; i < 81; i++) {
            if (digitAt(i / 9, i % 9) == 0) {
                if (last != null) {
                    tap(last[0], last[1]);
                    digit(last[2]);
                }
                last = new int[]{i / 9, i % 9, SOLUTION1.charAt(i) - '0'};
            }
        }
        return last;
    }

    /** The row views of the load screen, opened from the menu if it is not showing. */
    android.widget.ListView loadScreen() {
        if (!(activity.getSupportFragmentManager().findFragmentByTag("screen") instanceof LoadFragment)) {
            menu(R.id.action_load);
        }
        LoadFragment load = (LoadFragment) activity.getSupportFragmentManager().findFragmentByTag("screen");
        android.widget.ListView list = load.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Clicks a part (primary_target, secondary_action, tertiary_action) of a load screen row. */
    void clickRow(int position, int part) {
        loadScreen().getChildAt(position).findViewById(part).performClick();
        ShadowLooper.idleMainLooper();
    }

    void loadSample(int n) {
        String[] files = puzzleDir().list();
        clickRow((files == null ? 0 : files.length) + n - 1, R.id.primary_target);
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
