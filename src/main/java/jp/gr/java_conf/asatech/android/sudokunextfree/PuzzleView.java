/*
 * Draws and edits a 9x9 Sudoku board whose cells are packed into shorts. Touches, number buttons
 * and long presses become edits, highlighting, memo marks, undo and solver hints. The board lives
 * in the static arrays mPuzzle and mSlash and the static mode, so every instance and the nested
 * SavedState read and write the same board. Each edit ends in invalidate(), and onDraw then
 * recomputes geometry, runs a quick Solution analysis for colouring outside helpful mode, paints
 * backgrounds, grid and digits, and in helpful mode outlines the hint cells in mNext. Saving,
 * loading and text conversion hand the packed arrays to SaveLoad, and instance state travels
 * through SavedState or a Bundle.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Random;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;
import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.Solution;

/**
 * Wherever it calls back for number entry, repeat buttons or the narrowing history, the view casts
 * its Context to MainActivity, so it must be hosted by that activity.
 */
public class PuzzleView extends View {

    /**
     * Length of every flattened board array, laid out row by row with index row * 9 + column.
     */
    private static final int SQUARE_NUM = 9 * 9;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_HELPFUL = 1;
    public static final int MODE_MAKING_PUZZLE = 2;
    /**
     * Static like the board arrays, so SavedState can save and restore it without an instance;
     * holds one of the three MODE_ constants.
     */
    private static int mOpeMode;

    private final float mPadDistX = 1.2f;
    private final float mPadDistY = -0.8f;

    /**
     * Packed cell states indexed [row][column]. When both 0x0030 bits are set, the low nibble
     * holds a digit: a locked given if 0x0800 is clear, a player answer if 0x0800 is set.
     * Otherwise bits 0x0F00 mark candidates 1 to 4 and bits 0x001F mark candidates 5 to 9, and
     * 0x2020 is an empty cell. Bit 0x4000 is the remark flag in either case.
     */
    private static short[][] mPuzzle = new short[9][9];
    /**
     * Slash marks over memo candidates: bit n set means candidate n+1 is drawn crossed out; only
     * the low nine bits are used.
     */
    private static short[][] mSlash = new short[9][9];
    /**
     * Focused column and row, both -1 when nothing is focused; every focus test requires both to
     * be non-negative.
     */
    private int mFocusX;
    private int mFocusY;
    /**
     * One-level undo record: the cell last overwritten with a digit, plus its former cell and
     * slash values. -1 coordinates mean there is nothing to undo.
     */
    private int mPreFocusX;
    private int mPreFocusY;
    private short mPrePuzzle;
    private short mPreSlash;
    /**
     * Digit entered automatically whenever a tap leaves a cell focused; 0 when repeat entry is
     * off.
     */
    private int mRepeatNumber;
    private boolean mMemoMode;
    /**
     * Per-cell results of the Solution search. The drawing treats -1 as impossible and -2 as
     * conflicting, and reads a hint category from bits 0x7F00 of positive values.
     */
    private short[][] mNext = new short[9][9];
    /**
     * Per-cell answer data, passed with the matching mNext entry to strNextPlay when a hint is
     * explained.
     */
    private short[][] mAnswer = new short[9][9];
    private String mHistoryNarrowing = "";
    /**
     * Digit whose cells are highlighted, or 0 for none; set by pressing a number while no cell is
     * focused.
     */
    private int mHighlight;
    /**
     * View size the cached metrics and paints were built for. It starts at 0, so the first onDraw
     * always builds them.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Each colour table holds two ARGB entries: index 0 for the normal display and index 1 for the
     * reversed display, picked by mColorIdx.
     */
    private final int[] CLR_BACKGROUND = new int[]{
            0xFF2B2B2B,                // 0 dark gray
            0xFFF8FEFB                 // 1 white smoke
    };
    /**
     * Same colours with alpha 0xBF, used for the board background when mTranslucent is set.
     */
    private final int[] CLR_BACKGROUND_T = new int[]{
            0xBF2B2B2B,                // 0 dark gray, semi transparent
            0xBFF8FEFB                 // 1 white smoke, semi transparent
    };
    private final int[] CLR_DIGIT = new int[]{
            0xFF00FF7F,                // 0 spring green
            0xFF008080                 // 1 teal
    };
    private final int[] CLR_DIGIT_B = new int[]{
            0xFFE1DBD9,                // 0 pale pink
            0xFF000000                 // 1 black
    };
    private final int[] CLR_DIGIT_S = new int[]{
            0xFFFFFFFF,                // 0 white
            0xFF000000                 // 1 black
    };
    private final int[] CLR_DIGIT_SLASH = new int[]{
            0xFFFFFFFF,                // 0 white
            0xFF000000                 // 1 black
    };
    private final int[] CLR_THIN_LINE = new int[]{
            0xFFFFFFFF,                // 0 white
            0xFF000000                 // 1 black
    };
    private final int[] CLR_BOLD_LINE = new int[]{
            0xFFD4D4D4,                // 0 light gray
            0xFF000000                 // 1 black
    };
    private final int[] CLR_QUEST = new int[]{
            0xFF3C4453,                // 0 blue gray
            0xFFDCDCDC                 // 1 gainsboro
    };
    private final int[] CLR_QUEST_ERR = new int[]{
            0xFFDC3C3C,                // 0 hot pink
            0xFFDC3C3C                 // 1 hot pink
    };
    private final int[] CLR_ERR_SAME = new int[]{
            0xFFFF0000,                // 0 red
            0xFFFF0000                 // 1 red
    };
    private final int[] CLR_FOCUS = new int[]{
            0xFF606000,                // 0 dark yellow
            0xFFF0F060                 // 1 khaki
    };
    private final int[] CLR_FOCUS_MEMO = new int[] {
            0xFF007070,                // 0 dark-cyan
            0xFF60F0F0                 // 1 Light-cyan
    };
    private final int[] CLR_REMARK = new int[] {
            0xFF8A0079,                // 0 purple
            0xFFC88AF4                 // 1 light purple
    };
    private final int[] CLR_FOCUS_REMARK = new int[] {
            0xFF005EC6,                // 0 blue
            0xFF9AC6F5                 // 1 light blue
    };
    private final int[] CLR_QUEST_HIGHLIGHT = new int[]{
            0xFF3C3CDC,                // 0 royal blue
            0xFF6C6CEC                 // 1 royal blue
    };
    private final int[] CLR_HIGHLIGHT = new int[]{
            0xFF0000FF,                // 0 blue
            0xFF9090FF                 // 1 blue
    };
    private final int[] CLR_NEXT1 = new int[]{
            0xFFDC00DC,                // 0 magenta
            0xFFDC00DC                 // 1 magenta
    };
    private final int[] CLR_NEXT2 = new int[]{
            0xFFDD8F00,                // 0 orange
            0xFFDD8F00                 // 1 orange
    };
    private final int[] CLR_NEXT3 = new int[]{
            0xFFBB2FFF,                // 0 blueviolet
            0xFFBB2FFF                 // 1 blueviolet
    };
    private final int[] CLR_NEXT4 = new int[]{
            0xFFE6D500,                // 0 yellow
            0xFFE6D500                 // 1 yellow
    };
    private final int[] CLR_NEXT5 = new int[]{
            0xFF00DD11,                // 0 lime
            0xFF00DD11                 // 1 lime
    };
    private final int[] CLR_NEXT6 = new int[]{
            0xFF4A58FF,                // 0 blue
            0xFF4A58FF                 // 1 blue
    };
    private final int[] CLR_IMPOSSIBLE = new int[]{
            0xFFFF0000,                // 0 red
            0xFFFF0000                 // 1 red
    };
    private final int[] CLR_COMPLETED = new int[]{
            0xFFFFD700,                // 0 gold
            0xFFFFD700                 // 1 gold
    };
    /**
     * When set, the next onRestoreInstanceState keeps the current board instead of the saved one,
     * and then clears the flag.
     */
    private boolean mChangePuzzle;
    /**
     * Set when a digit answer is entered and cleared on every background draw, so the
     * congratulation toast only follows a number entry.
     */
    private boolean mNumberPushed;
    /**
     * Board judged solved; the outer frame then switches to the completed colour and width.
     */
    private boolean mCompleted;
    /**
     * True when the last helpful-mode draw outlined a 0x0300 or 0x0400 hint cell; gates the
     * narrowing history.
     */
    private boolean mValidHistory;
    private boolean mHandwrittenFont;
    private boolean mHandwrittenThinCode;

    private static boolean mDebugLogOutput;

    /**
     * Stroke widths in pixels, read once from layout attributes in the constructor.
     */
    private final int mMajorBorderWidth;
    private final int mMinorBorderWidth;
    private final int mNextPlayBorderWidth;
    private final int mCompletedBorderWidth;
    private int mColorIdx;
    private boolean mTranslucent;
    private final float mFontScale;
    private final float mFontAdjuster;
    private Paint mPaint;
    private Paint mPaintB;
    private Paint mPaintS;
    private Paint mPaintSlash;
    private float mCharOffsetX;
    private float mCharOffsetY;
    private float mCharOffsetBX;
    private float mCharOffsetBY;
    private float mCharOffsetSX;
    private float mCharOffsetSY;
    private int mOriginX;
    private int mOriginY;
    private int mBoardWidth;
    private int mBoardHeight;
    private int mDeltaX;
    private int mDeltaY;
    /**
     * Index 0 is empty so a digit indexes its text directly. When mHandwrittenThinCode is set,
     * mDigitStringsHandThin replaces it for answers, drawn in the current typeface.
     */
    private final String[] mDigitStrings = new String[]{ "", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private final String[] mDigitStringsHandThin = new String[]{ "", "\"", "#", "$", "%", "&", "'", "(", ")", "*" };
    private Typeface mTypeface;
    private Typeface mTypefaceB;
    private Typeface mTypefaceSlash;
    private final Path mFloatOnRight = new Path();
    private final Path mFloatOnLeft = new Path();

    public PuzzleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads border widths from the PuzzleView styleable, with defaults of 2, 0, 3 and 3 pixels,
     * and recycles the array before setting the other fields. Because the board arrays are static,
     * constructing a view replaces any board held by an earlier instance.
     */
    public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PuzzleView, defStyle, 0);
        mMajorBorderWidth = a.getDimensionPixelSize(R.styleable.PuzzleView_majorBorderWidth, 2);
        mMinorBorderWidth = a.getDimensionPixelSize(R.styleable.PuzzleView_minorBorderWidth, 0);
        mNextPlayBorderWidth = a.getDimensionPixelSize(R.styleable.PuzzleView_nextPlayBorderWidth, 3);
        mCompletedBorderWidth = a.getDimensionPixelSize(R.styleable.PuzzleView_completedBorderWidth, 3);
        mFontScale = 0.8f;
        mFontAdjuster = 0.0f;
        a.recycle();
        mFocusX = -1;
        mFocusY = -1;
        mPreFocusX = -1;
        mPreFocusY = -1;
        mRepeatNumber = 0;
        mHighlight = 0;
        mPuzzle = new short[9][9];
        mSlash = new short[9][9];
        // Only in a layout editor preview: fills a sample board whose nonzero cells are 0x0030
        // plus a digit, that is, locked givens.
        if (isInEditMode()) {
            mPuzzle = new short[][]{{0x31, 0x35, 0, 0, 0, 0x38, 0, 0, 0x36},
                    {0x39, 0, 0, 0x32, 0, 0, 0x33, 0, 0},
                    {0, 0, 0x36, 0, 0x39, 0, 0, 0x37, 0},
                    {0x34, 0, 0, 0x39, 0, 0, 0x31, 0, 0},
                    {0, 0x33, 0, 0, 0, 0, 0, 0x36, 0},
                    {0, 0, 0x37, 0, 0, 0x33, 0, 0, 0x38},
                    {0, 0x31, 0, 0, 0x38, 0, 0x35, 0, 0},
                    {0, 0, 0x38, 0, 0, 0x35, 0, 0, 0x37},
                    {0x33, 0, 0, 0x34, 0, 0, 0, 0x31, 0x32}};
        }
        // A long press asks for an explanation of the hint at the focused cell, or for the
        // narrowing history when nothing is focused.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                explainNextPlay();
            }
        });
        // Every event goes to the gesture detector first. As with any OnTouchListener, its return
        // value decides whether onTouchEvent also runs.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Flattens both boards row by row into 81-element arrays. The puzzle is stored under the class
     * name and everything else under field-named keys, matching what restoreState reads.
     */
    public void saveState(Bundle map) {
        short[] sa = new short[SQUARE_NUM];
        short[] sb = new short[SQUARE_NUM];
        int i = 0;
        for (int ly = 0; ly < 9; ly++) {
            for (int lx = 0; lx < 9; lx++) {
                sa[i] = mPuzzle[ly][lx];
                sb[i] = mSlash[ly][lx];
                i++;
            }
        }
        map.putShortArray(this.getClass().getName(), sa);
        map.putShortArray("mSlash", sb);
        map.putInt("mOpeMode", mOpeMode);
        map.putInt("mFocusX", mFocusX);
        map.putInt("mFocusY", mFocusY);
        map.putBoolean("mMemoMode", mMemoMode);
    }

    /**
     * Slash marks are copied only when a complete slash array exists, and only together with a
     * complete puzzle array; otherwise the current arrays keep their contents.
     */
    public void restoreState(Bundle map) {
        short[] sa = map.getShortArray(this.getClass().getName());
        short[] sb = map.getShortArray("mSlash");
        boolean withSlash;
        if (sb == null || sb.length != SQUARE_NUM) {
            withSlash = false;
        } else {
            withSlash = true;
        }

        if (sa != null && sa.length == SQUARE_NUM) {
            int i = 0;
            for (int ly = 0; ly < 9; ly++) {
                for (int lx = 0; lx < 9; lx++) {
                    mPuzzle[ly][lx] = sa[i];
                    if (withSlash) {
                        mSlash[ly][lx] = sb[i];
                    }
                    i++;
                }
            }
        }
        // Mode, focus and memo keys are read unconditionally, so any absent key reads as 0 or
        // false.
        mOpeMode = map.getInt("mOpeMode");
        mFocusX = map.getInt("mFocusX");
        mFocusY = map.getInt("mFocusY");
        mMemoMode = map.getBoolean("mMemoMode");
    }

    public void setCellFocus(int x, int y) {
        mFocusX = x;
        mFocusY = y;
        invalidate();
    }

    public void resetCellFocus() {
        mFocusX = -1;
        mFocusY = -1;
        invalidate();
    }

    public boolean isCellFocus() {
        return mFocusX >= 0 && mFocusY >= 0;
    }

    public boolean isUndoCell() {
        // No cell is focused and an undo cell was recorded, so undo works only from the unfocused
        // state.
        return !isCellFocus() && mPreFocusX >= 0 && mPreFocusY >= 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Any change of the enabled state also drops the focus.
        super.setEnabled(enabled);
        resetCellFocus();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A side larger than the other is shrunk to match it unless that side was fixed exactly,
        // aiming at a square view. Example: width 1080 and height 1500, both AT_MOST, give a
        // height of max(1080, suggested minimum height).
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (w > h && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            w = Math.max(h, getSuggestedMinimumWidth());
        }
        if (h > w && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            h = Math.max(w, getSuggestedMinimumHeight());
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Metrics must be current before drawing. Backgrounds go first so grid lines and digits
        // paint over them.
        updateMetrics();
        drawBackground(canvas);
        drawPuzzle(canvas);
        // Reset here so that drawNextPlay alone decides whether this frame shows a history-worthy
        // hint; outside helpful mode it stays false.
        mValidHistory = false;
        if (mOpeMode == MODE_HELPFUL) {
            drawNextPlay(canvas);
        }
    }

    /**
     * Rebuilds geometry, typefaces and paints only when the view size has changed. The board side
     * is the smaller view side minus the wider border, rounded down to a multiple of 9 so every
     * cell gets the same whole-pixel size, and the board is centred. Example: 1000 by 1200 with a
     * major border of 2 gives 998, then 990, cells of 110 and origin (5, 105).
     */
    private void updateMetrics() {
        if (mWidth != getWidth() || mHeight != getHeight()) {
            mWidth = getWidth();
            mHeight = getHeight();
            int d = Math.min(getWidth(), getHeight());
            d -= Math.ceil(Math.max(mMajorBorderWidth, mMinorBorderWidth));
            d -= d % 9;
            mBoardWidth = d;
            mBoardHeight = mBoardWidth;
            mOriginX = (getWidth() - mBoardWidth) / 2;
            mOriginY = (getHeight() - mBoardHeight) / 2;
            mDeltaX = mBoardWidth / 9;
            mDeltaY = mBoardHeight / 9;

            // The handwritten font asset is always loaded because the slash paint uses it even
            // when digits use the default typeface. Font flags take effect only here, on the next
            // size change or after setColorIdx.
            mTypefaceSlash = Typeface.createFromAsset(getContext().getAssets(), "fonts/handwritten_numerals.ttf");
            if (mHandwrittenFont) {
                mTypeface = mTypefaceSlash;
            } else {
                mTypeface = Typeface.DEFAULT;
            }
            mTypefaceB = Typeface.DEFAULT_BOLD;
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setTypeface(mTypeface);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaintB = new Paint();
            mPaintB.setAntiAlias(true);
            mPaintB.setTypeface(mTypefaceB);
            mPaintB.setTextAlign(Paint.Align.CENTER);
            mPaintS = new Paint();
            mPaintS.setAntiAlias(true);
            if (mHandwrittenFont) {
                mPaintS.setTypeface(mTypeface);
            } else {
                mPaintS.setTypeface(mTypefaceB);
            }
            mPaintS.setTextAlign(Paint.Align.CENTER);
            mPaintSlash = new Paint();
            mPaintSlash.setAntiAlias(true);
            mPaintSlash.setTypeface(mTypefaceSlash);
            mPaintSlash.setTextAlign(Paint.Align.CENTER);

            // Text is centre-aligned, so X is the cell centre. Ascent is negative, so (cell height
            // - ascent - descent) / 2 places the glyph box mid-cell; the same formula is applied
            // to each paint.
            mPaint.setTextSize(mDeltaY * mFontScale);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            mCharOffsetX = mDeltaX * 0.5f;
            mCharOffsetY = (mDeltaY - fm.ascent - fm.descent) / 2 + mFontAdjuster;

            mPaintB.setTextSize(mDeltaY * mFontScale);
            fm = mPaintB.getFontMetrics();
            mCharOffsetBX = mDeltaX * 0.5f;
            mCharOffsetBY = (mDeltaY - fm.ascent - fm.descent) / 2 + mFontAdjuster;

            if (mHandwrittenFont) {
                // Memo digits use 40 percent of the main text size with the handwritten font and
                // 35 percent otherwise, so that three of them fit across a cell.
                mPaintS.setTextSize(mDeltaY * mFontScale * 40 / 100);
            } else {
                mPaintS.setTextSize(mDeltaY * mFontScale * 35 / 100);
            }
            fm = mPaintS.getFontMetrics();
            mCharOffsetSX = mDeltaX * 0.5f;
            mCharOffsetSY = (mDeltaY - fm.ascent - fm.descent) / 2 + mFontAdjuster;

            mPaintSlash.setTextSize(mDeltaY * mFontScale * 40 / 100);

            Path path = mFloatOnRight;
            path.rewind();
            path.moveTo(mDeltaX * 0.6f, mDeltaY * 0.5f);
            path.lineTo(mDeltaX * 2.0f, mDeltaY * 0.1f);
            path.lineTo(mDeltaX * 2.0f, mDeltaY * 0.9f);
            path.close();

            path = mFloatOnLeft;
            path.rewind();
            path.moveTo(mDeltaX * 0.4f, mDeltaY * 0.5f);
            path.lineTo(mDeltaX * -1.0f, mDeltaY * 0.9f);
            path.lineTo(mDeltaX * -1.0f, mDeltaY * 0.1f);
            path.close();
        }
    }

    /**
     * Paints grid lines, the outer frame, and each cell's digit or memo candidates over the
     * backgrounds, using only the cached metrics.
     */
    private void drawPuzzle(Canvas canvas) {
        final int width = mBoardWidth;
        final int height = mBoardHeight;
        final int ox = mOriginX;
        final int oy = mOriginY;
        final int dx = mDeltaX;
        final int dy = mDeltaY;
        final int sx = dx * 3 / 10;
        final int sy = dy * 3 / 10;
        final float offsetX = mCharOffsetX;
        final float offsetY = mCharOffsetY;
        final float offsetBX = mCharOffsetBX;
        final float offsetBY = mCharOffsetBY;
        final float offsetSX = mCharOffsetSX;
        final float offsetSY = mCharOffsetSY;

        final Paint paint = mPaint;
        final Paint paintB = mPaintB;
        final Paint paintS = mPaintS;
        final Paint paintSlash = mPaintSlash;

        // 格子描画
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(CLR_THIN_LINE[mColorIdx]);
        paint.setStrokeWidth(mMinorBorderWidth);

        // Thin lines are drawn only at inner positions not divisible by 3; positions 3 and 6 get
        // the bold lines afterwards, so the bold strokes stay on top.
        for (int i = 1; i <= 8; i++) {
            if ((i % 3) != 0) {
                canvas.drawLine(ox + dx * i, oy + 0, ox + dx * i, oy + height, paint);
                canvas.drawLine(ox + 0, oy + dy * i, ox + width, oy + dy * i, paint);
            }
        }
        paint.setColor(CLR_BOLD_LINE[mColorIdx]);
        paint.setStrokeWidth(mMajorBorderWidth);
        for (int i = 3; i <= 6; i += 3) {
            canvas.drawLine(ox + dx * i, oy + 0, ox + dx * i, oy + height, paint);
            canvas.drawLine(ox + 0, oy + dy * i, ox + width, oy + dy * i, paint);
        }

        // The frame reuses the bold-line paint unless the board is completed, in which case it
        // gets the completed width and colour.
        if (mCompleted) {
            paint.setStrokeWidth(mCompletedBorderWidth);
            paint.setColor(CLR_COMPLETED[mColorIdx]);
        }
        canvas.drawRect(ox, oy, ox + width, oy + height, paint);

        // 数字描画
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CLR_DIGIT[mColorIdx]);
        paintB.setColor(CLR_DIGIT_B[mColorIdx]);
        paintS.setColor(CLR_DIGIT_S[mColorIdx]);
        paintSlash.setColor(CLR_DIGIT_SLASH[mColorIdx]);

        for (int y = 0; y < 9; y++) {
            short[] pz = mPuzzle[y];
            short[] sz = mSlash[y];
            for (int x = 0; x < 9; x++) {
                if ((pz[x] & 0x0030) == 0x0030) {       // クエスチョンまたはサジェスチョン
                    // t is 0 for a cell that has both digit flags but no digit, such as 0x2030,
                    // and such a cell draws nothing.
                    int t = pz[x] & 0x000f;
                    if (t > 0) {
                        if ((pz[x] & 0x0800) != 0) {    // クエスチョン
                            // In making mode player answers are hidden, so only the givens show.
                            if (mOpeMode != MODE_MAKING_PUZZLE) {
                                if (mHandwrittenThinCode) {
                                    canvas.drawText(mDigitStringsHandThin[t], dx * x + ox + offsetX, dy * y + oy + offsetY, paint);
                                } else {
                                    canvas.drawText(mDigitStrings[t], dx * x + ox + offsetX, dy * y + oy + offsetY, paint);
                                }
                            }
                        } else {                        // サジェスチョン
                            canvas.drawText(mDigitStrings[t], dx * x + ox + offsetBX, dy * y + oy + offsetBY, paintB);
                        }
                    }
                } else if (mOpeMode != MODE_MAKING_PUZZLE) {
                    // Reassembles the candidate bits in digit order: cell bits 8 to 11 become
                    // candidates 1 to 4, and cell bits 0 to 4 become candidates 5 to 9. Example:
                    // 0x2150 gives 0x0001 from 0x0100 and 0x0100 from 0x0010, so b = 0x101, which
                    // is candidates 1 and 9.
                    int b = (pz[x] & 0x0f00) >> 8 | (pz[x] & 0x001f) << 4;
                    int s = sz[x];
                    // Candidate t+1 sits in a 3x3 mini grid offset by 30 percent of a cell: 1 at
                    // top-left, 5 at centre, 9 at bottom-right. b and s shift together, so bit 0
                    // always refers to candidate t+1.
                    for (int t = 0; t < 9; t++) {
                        if ((b & 0x0001) != 0) {
                            int dsx = sx * ((t % 3) - 1);
                            int dsy = (t / 3) - 1;
                            canvas.drawText(mDigitStrings[t + 1], dx * x + ox + offsetSX + dsx, dy * y + oy + offsetSY + sy * dsy, paintS);
                            // A slash is drawn only over a candidate that is present; a slash bit
                            // without its candidate stays invisible.
                            if ((s & 0x0001) != 0) {
                                canvas.drawText("/", dx * x + ox + offsetSX + dsx, dy * y + oy + offsetSY + sy * dsy, paintSlash);
                            }
                        }
                        b >>= 1;
                        s >>= 1;
                    }
                }
            }
        }
    }

    /**
     * Fills the board, then colours cells by mode, highlight, remark, hint state and focus.
     * Outside helpful mode it first reruns the quick search into mNext to judge completion; in
     * helpful mode mNext stays as longTimeProc left it.
     */
    private void drawBackground(Canvas canvas) {
        if ((mOpeMode != MODE_HELPFUL)) {
            Solution sol = new Solution();
            if (mOpeMode == MODE_MAKING_PUZZLE) {
                sol.setSolutionPuzzleData(mPuzzle);
            } else {
                sol.setSolutionData(mPuzzle);
            }
            // A result of 9 is read as solved, here as in longTimeProc and saveToFile.
            int ret = sol.searchNextPlaySimple(mNext, null, false);
            if (mOpeMode == MODE_MAKING_PUZZLE) {
                mCompleted = false;
            } else if (ret == 9) {
                // The toast appears only on the transition into the solved state and only if a
                // digit was entered since the last draw, so plain redraws and loading a solved
                // board stay silent.
                if (mCompleted == false) {
                    if (mNumberPushed) {
                        final String msg_congratulation = getContext().getResources().getString(R.string.toast_congratulation);
                        Toast toast = Toast.makeText(getContext(), msg_congratulation, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, -(getHeight() * 3 / 10));
                        toast.show();
                    }
                }
                mCompleted = true;
            } else {
                mCompleted = false;
            }
        }
        // Cleared on every draw, including in helpful mode, so the flag never outlives one frame.
        mNumberPushed = false;

        final int ox = mOriginX;
        final int oy = mOriginY;
        final int dx = mDeltaX;
        final int dy = mDeltaY;
        final Paint paint = mPaint;
        int[][] color = new int[9][9];
        paint.setStyle(Paint.Style.FILL);
        if (mTranslucent) {
            paint.setColor(CLR_BACKGROUND_T[mColorIdx]);
        } else {
            paint.setColor(CLR_BACKGROUND[mColorIdx]);
        }
        canvas.drawRect(ox, oy, ox + dx * 9, oy + dy * 9, paint);

        switch (mOpeMode) {
            // The order of tests sets precedence: in normal mode a highlighted digit wins over the
            // given colour, which wins over the remark colour.
            case MODE_NORMAL:
                for (int y = 0; y < 9; y++) {
                    short[] pz = mPuzzle[y];
                    for (int x = 0; x < 9; x++) {
                        if ((mHighlight >= 1) && ((pz[x] & 0x0030) == 0x0030) && ((pz[x] & 0x000f) == mHighlight)) {
                            if ((pz[x] & 0x0800) == 0) {                // サジェスチョン
                                color[y][x] = CLR_QUEST_HIGHLIGHT[mColorIdx];
                            } else {                                    // クエスチョン
                                color[y][x] = CLR_HIGHLIGHT[mColorIdx];
                            }
                        } else if ((pz[x] & 0x0830) == 0x0030) {        // サジェスチョン
                            color[y][x] = CLR_QUEST[mColorIdx];
                        } else if ((pz[x] & 0x4000) != 0) {
                            color[y][x] = CLR_REMARK[mColorIdx];
                        }
                    }
                }
                break;

            // Givens take the given-highlight, error or plain given colour. The second test can
            // then only match answers, and other cells may show the remark colour or the conflict
            // colour for mNext value -2.
            case MODE_HELPFUL:
                for (int y = 0; y < 9; y++) {
                    short[] pz = mPuzzle[y];
                    for (int x = 0; x < 9; x++) {
                        if ((pz[x] & 0x0830) == 0x0030) {
                            if ((pz[x] & 0x000f) == mHighlight) {
                                color[y][x] = CLR_QUEST_HIGHLIGHT[mColorIdx];
                            } else if ((mNext[y][x] == -2)) {
                                color[y][x] = CLR_QUEST_ERR[mColorIdx];
                            } else {
                                color[y][x] = CLR_QUEST[mColorIdx];
                            }
                        } else if ((mHighlight >= 1) && ((pz[x] & 0x0030) == 0x0030) && ((pz[x] & 0x000f) == mHighlight)) {
                            color[y][x] = CLR_HIGHLIGHT[mColorIdx];
                        } else if ((pz[x] & 0x4000) != 0) {
                            color[y][x] = CLR_REMARK[mColorIdx];
                        } else if ((mNext[y][x] == -2)) {
                            color[y][x] = CLR_ERR_SAME[mColorIdx];
                        }
                    }
                }
                break;

            // Making mode colours only givens: a highlighted digit, or the conflict colour where
            // mNext is -2.
            case MODE_MAKING_PUZZLE:
                for (int y = 0; y < 9; y++) {
                    short[] pz = mPuzzle[y];
                    for (int x = 0; x < 9; x++) {
                        if ((pz[x] & 0x0830) == 0x0030) {
                            if ((pz[x] & 0x000f) == mHighlight) {
                                color[y][x] = CLR_HIGHLIGHT[mColorIdx];
                            } else if ((mNext[y][x] == -2)) {
                                color[y][x] = CLR_ERR_SAME[mColorIdx];
                            }
                        }
                    }
                }
                break;

            // An unknown mode draws only the plain board background and skips focus and cell
            // colours.
            default:
                return;
        }

        // The focus colour overrides every other choice; in memo mode a remarked focused cell gets
        // its own colour.
        if (mFocusX >= 0 && mFocusY >= 0) {
            if (mMemoMode) {
                if ((mPuzzle[mFocusY][mFocusX] & 0x4000) != 0) {
                    color[mFocusY][mFocusX] = CLR_FOCUS_REMARK[mColorIdx];
                } else {
                    color[mFocusY][mFocusX] = CLR_FOCUS_MEMO[mColorIdx];
                }
            } else {
                color[mFocusY][mFocusX] = CLR_FOCUS[mColorIdx];
            }
        }

        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // 0 means no colour was chosen. Every table colour has a nonzero alpha, so a real
                // colour is never mistaken for 0.
                if (color[y][x] != 0) {
                    paint.setColor(color[y][x]);

                    canvas.drawRect(ox + dx * x, oy + dy * y, ox + dx * x + dx, oy + dy * y + dy, paint);
                }
            }
        }
    }

    /**
     * Outlines cells with a positive mNext by the hint category in bits 0x7F00, one pass per
     * category in its own colour, then impossible cells (mNext -1) in red. Neighbouring cells
     * share edges, so the pass order decides which outline ends up on top.
     */
    private void drawNextPlay(Canvas canvas) {
        final int ox = mOriginX;
        final int oy = mOriginY;
        final int dx = mDeltaX;
        final int dy = mDeltaY;
        final Paint paint = mPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mNextPlayBorderWidth);

        paint.setColor(CLR_NEXT2[mColorIdx]);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if ((mNext[y][x] > 0) && ((mNext[y][x] & 0x7f00) == 0x0200)) {
                    canvas.drawRect(ox + dx * x, oy + dy * y, ox + dx * x + dx, oy + dy * y + dy, paint);
                }
            }
        }

        paint.setColor(CLR_NEXT1[mColorIdx]);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if ((mNext[y][x] > 0) && ((mNext[y][x] & 0x7f00) == 0x0100)) {
                    canvas.drawRect(ox + dx * x, oy + dy * y, ox + dx * x + dx, oy + dy * y + dy, paint);
                }
            }
        }

        paint.setColor(CLR_NEXT4[mColorIdx]);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if ((mNext[y][x] > 0) && ((mNext[y][x] & 0x7f00) == 0x0400)) {
                    canvas.drawRect(ox + dx * x, oy + dy * y, ox + dx * x + dx, oy + dy * y + dy, paint);
                    // Any 0x0400 or 0x0300 hint makes the narrowing history available to a long
                    // press and to the button bar.
                    mValidHistory = true;
                }
            }
        }

        paint.setColor(CLR_NEXT3[mColorIdx]);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if ((mNext[y][x] > 0) && ((mNext[y][x] & 0x7f00) == 0x0300)) {
                    canvas.drawRect(ox + dx * x, oy + dy * y, ox + dx * x + dx, oy + dy * y + dy, paint);
                    mValidHistory = true;
                }
            }
        }

        paint.setColor(CLR_NEXT5[mColorIdx]);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if ((mNext[y][x] > 0) && ((mNext[y][x] & 0x7f00) == 0x1000)) {
                    canvas.drawRect(ox + dx * x, oy + dy * y, ox + dx * x + dx, oy + dy * y + dy, paint);
                }
            }
        }

        paint.setColor(CLR_NEXT6[mColorIdx]);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if ((mNext[y][x] > 0) && ((mNext[y][x] & 0x7f00) == 0x2000)) {
                    canvas.drawRect(ox + dx * x, oy + dy * y, ox + dx * x + dx, oy + dy * y + dy, paint);
                }
            }
        }

        paint.setColor(CLR_IMPOSSIBLE[mColorIdx]);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (mNext[y][x] == -1) {
                    canvas.drawRect(ox + dx * x, oy + dy * y, ox + dx * x + dx, oy + dy * y + dy, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int ax;
        int ay;

        // Only ACTION_DOWN is handled; every other action is consumed without effect.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Every tap clears the highlight. Nothing else happens before the metrics exist, while the
        // cell size is still 0.
        mHighlight = 0;
        if (mDeltaX == 0 || mDeltaY == 0) {
            return true;
        }
        ax = (int) event.getX() - mOriginX;
        ay = (int) event.getY() - mOriginY;

        // Negative offsets are left undivided because integer division truncates toward zero. A
        // tap 50 pixels left of the board would otherwise become column 0; left at -50, it fails
        // the range test.
        if (ax >= 0)
            ax /= mDeltaX;
        if (ay >= 0)
            ay /= mDeltaY;
        if (ax >= 0 && ax < 9 && ay >= 0 && ay < 9) {
            // Making mode can focus any cell. In play, givens are locked and drop the focus. Empty
            // or memo cells get focus, and a second tap on the focused cell in memo mode toggles
            // its remark bit 0x4000. Answer cells drop the focus in memo mode and get it
            // otherwise.
            if (mOpeMode == MODE_MAKING_PUZZLE) {
                setCellFocus(ax, ay);
            } else if ((mPuzzle[ay][ax] & 0x0830) == 0x0030) {
                // suggestion is locked
                resetCellFocus();
            } else if ((mPuzzle[ay][ax] & 0x0030) != 0x0030) {
                if ((mMemoMode == true) && (ax == mFocusX) && (ay == mFocusY)) {
                    mPuzzle[ay][ax] ^= 0x4000;
                }
                setCellFocus(ax, ay);
            } else if (mMemoMode) {
                resetCellFocus();
            } else {
                setCellFocus(ax, ay);
            }
            // With repeat entry active, any tap that leaves a cell focused asks the activity to
            // enter the repeat digit.
            if ((mRepeatNumber != 0) && (mFocusX >= 0) && (mFocusY >= 0)) {
                ((MainActivity) getContext()).setNumber(mRepeatNumber);
            }
        } else {
            resetCellFocus();
        }
        return true;
    }

    private GestureDetector mGestureDetector;

    /**
     * Long-press handler, active only in helpful mode. For a focused empty or memo cell, Solution
     * describes that cell's mNext and mAnswer entries, and the text appears as a toast raised by
     * 30 percent of the view height; digit cells and a null text show nothing. Without focus, it
     * opens the narrowing history if the last draw found a qualifying hint.
     */
    public void explainNextPlay() {
        if (mOpeMode != MODE_HELPFUL) {
            return;
        }
        if (mFocusX >= 0 && mFocusY >= 0) {
            if ((mPuzzle[mFocusY][mFocusX] & 0x0030) == 0x0030) {
                return;
            }
            Solution sol = new Solution();
            sol.setSolutionData(mPuzzle);
            String s = sol.strNextPlay(mNext[mFocusY][mFocusX], mAnswer[mFocusY][mFocusX], this.getContext());
            if (s == null) {
                return;
            }
            Toast toast = Toast.makeText(getContext(), s, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, -(mHeight * 3 / 10));
            toast.show();
        } else { // mFocusX < 0 || mFocusY < 0
            if (mValidHistory) {
                ((MainActivity) this.getContext()).showHistoryNarrowing();
            }
        }
    }

    /**
     * Clears the highlight as well as the focus, unlike resetCellFocus.
     */
    public void buttonsBarResetCellFocus() {
        mHighlight = 0;
        resetCellFocus();
    }

    /**
     * Drops focus and highlight, then in helpful mode opens the narrowing history when the last
     * draw found a qualifying hint.
     */
    public void buttonsBarExplainNextPlay() {
        buttonsBarResetCellFocus();
        if (mOpeMode == MODE_HELPFUL) {
            if (mValidHistory) {
                ((MainActivity) this.getContext()).showHistoryNarrowing();
            }
        }
    }

    /**
     * Handles a number button, where 0 means erase. With a focused cell it edits memos in memo
     * mode, or otherwise writes or erases a digit and records the undo. Without focus, 0 undoes
     * the last digit entry and 1 to 9 set the highlight and drive repeat entry. It returns the
     * longTimeProc result when helpful mode ran the search, else 0, and clears the highlight even
     * for an out-of-range i.
     */
    public int setNumber(int i) {
        boolean flag = false;
        int ret = 0;
        int save_highlight = mHighlight;
        mHighlight = 0;
        if (i < 0 || i > 9)
            return 0;
        if (mFocusX >= 0 && mFocusY >= 0) {
            if (this.mMemoMode) {
                int j = 0;
                int k = 0;
                int t;
                switch (i) {
                    case 0:
                        // Erase in memo mode cycles the cell. An empty cell gets all nine
                        // candidates (0x2F5F, with 0x0040 in place of 0x0020 so the cell is not
                        // read as a digit). All candidates with none slashed become all nine
                        // slashed. Anything else returns to empty, keeping the remark bit.
                        if ((mPuzzle[mFocusY][mFocusX] & ~0x4000) == 0x2020) {      // memo mode 初期値
                            mPuzzle[mFocusY][mFocusX] = (short) (0x2F5F | (mPuzzle[mFocusY][mFocusX] & 0x4000));
                            mSlash[mFocusY][mFocusX] = 0;
                        } else if (((mPuzzle[mFocusY][mFocusX] & ~0x4000) == 0x2F5F) && (mSlash[mFocusY][mFocusX] == 0)) {
                            mSlash[mFocusY][mFocusX] = (short) 0x01ff;
                        } else {
                            mPuzzle[mFocusY][mFocusX] = (short) (0x2020 | (mPuzzle[mFocusY][mFocusX] & 0x4000));   //memo mode に戻す
                            mSlash[mFocusY][mFocusX] = 0;
                        }
                        break;

                    default:
                        // A digit cell starts from a one-bit mask of its digit, so typing a memo
                        // into it turns it into a memo cell. Otherwise the stored candidates are
                        // unpacked into digit order.
                        if ((mPuzzle[mFocusY][mFocusX] & 0x0030) == 0x0030) {
                            int l = mPuzzle[mFocusY][mFocusX] & 0x000f;
                            if (l >= 1 && l <= 9) {
                                j = 1;
                                for (int i1 = 0; i1 < l - 1; i1++)
                                    j <<= 1;
                            }
                        } else {
                            j = (mPuzzle[mFocusY][mFocusX] & 0x001f) << 4 | (mPuzzle[mFocusY][mFocusX] & 0x0f00) >> 8;
                        }

                        // k is the bit of candidate i, that is 1 << (i - 1).
                        k = 1;
                        for (t = 0; t < i - 1; t++)
                            k <<= 1;

                        // Each press cycles candidate i: absent becomes present, present becomes
                        // slashed, and slashed becomes absent with its slash cleared. Only adding
                        // or removing sets flag and rewrites the cell; slashing touches mSlash
                        // alone.
                        if ((j & k) == 0) {
                            flag = true;
                            j ^= k;
                        } else {
                            if ((mSlash[mFocusY][mFocusX] & k) == 0) {
                                mSlash[mFocusY][mFocusX] |= k;
                            } else {
                                mSlash[mFocusY][mFocusX] &= ~k;
                                j ^= k;
                                flag = true;
                            }
                        }
                        if (flag) {
                            // Packs the mask back, candidates 5 to 9 into bits 0 to 4 and
                            // candidates 1 to 4 into bits 8 to 11. When candidate 9 sets bit
                            // 0x0010, 0x0040 replaces 0x0020 so the cell does not read as a digit.
                            // Example: only candidate 9 gives j = 0x100, j1 = 0x0010 and a cell
                            // value of 0x2050.
                            int j1 = (j & 0x01f0) >> 4 | (j & 0x000f) << 8;
                            if ((j1 & 0x0010) != 0) {
                                j1 |= 0x2040;
                            } else {
                                j1 |= 0x2020;
                            }
                            mPuzzle[mFocusY][mFocusX] = (short) (j1 | (mPuzzle[mFocusY][mFocusX] & 0x4000));
                        }
                        break;
                }
                invalidate();
            } else { // !mMemoMode
                ret = 0;
                // Erasing clears the undo record. Making mode drops the remark bit, while the play
                // modes keep it.
                if (i == 0) {
                    mPreFocusY = -1;
                    mPreFocusX = -1;
                    if (mOpeMode == MODE_MAKING_PUZZLE) {
                        mPuzzle[mFocusY][mFocusX] = 0x2020;
                    } else {
                        mPuzzle[mFocusY][mFocusX] = (short) (0x2020 | (mPuzzle[mFocusY][mFocusX] & 0x4000));
                    }
                } else {
                    // Records the cell before overwriting it so that undo, from the unfocused
                    // state, can put it back.
                    mPreFocusX = mFocusX;
                    mPreFocusY = mFocusY;
                    mPrePuzzle = mPuzzle[mFocusY][mFocusX];
                    mPreSlash = mSlash[mFocusY][mFocusX];
                    if (mOpeMode == MODE_MAKING_PUZZLE) {
                        // Making mode stores a locked given (0x0800 clear). Play stores an answer
                        // (0x0800 set) and arms the congratulation check.
                        mPuzzle[mFocusY][mFocusX] = (short) (i | 0x2030);
                    } else {
                        mPuzzle[mFocusY][mFocusX] = (short) (i | 0x2830);
                        mNumberPushed = true;
                    }
                }
                // Writing or erasing a digit always clears the cell's slash marks.
                mSlash[mFocusY][mFocusX] = 0;

                // Helpful mode reruns the full search. After a digit it also drops focus and memo
                // mode; after an erase the focus stays.
                if (mOpeMode == MODE_HELPFUL) {     // helpful mode
                    if (i != 0) {
                        ret = longTimeProc(true);
                    } else {
                        ret = longTimeProc(false);
                    }
                } else                              // simple mode || making_puzzle mode
                {
                    // Other modes drop the focus after a digit, so the next entry needs a fresh
                    // tap, but keep it after an erase.
                    if (i != 0)
                        resetCellFocus();           // deselect
                    else
                        invalidate();
                }
            }
        } else {
            if (i == 0) {
                // Undo restores the recorded cell and its slash marks once and then clears the
                // record; helpful mode also reruns the search.
                if (isUndoCell()) {     //undo
                    mPuzzle[mPreFocusY][mPreFocusX] = mPrePuzzle;
                    mSlash[mPreFocusY][mPreFocusX] = mPreSlash;
                    mPreFocusY = -1;
                    mPreFocusX = -1;
                    if (mOpeMode == MODE_HELPFUL) {
                        ret = longTimeProc(true);
                    } else {
                        invalidate();
                    }
                }
            } else {
                mPreFocusY = -1;
                mPreFocusX = -1;

                // Pressing the already-highlighted digit again turns on repeat entry for it. With
                // repeat on, pressing that digit again or pressing a different digit turns it off.
                // Example: press 3 to highlight 3, press 3 again to start repeating 3, then press
                // 5 to stop repeating and highlight 5.
                if (mRepeatNumber == 0) {
                    if (save_highlight == i) {
                        ((MainActivity) getContext()).setNumberButtonRepeat(i, true);
                        mRepeatNumber = i;
                    }
                } else {
                    if ((save_highlight == i) || (mRepeatNumber != i)) {
                        ((MainActivity) getContext()).setNumberButtonRepeat(mRepeatNumber, false);
                        mRepeatNumber = 0;
                    }
                }

                mHighlight = i;
                // A redraw is requested only when the highlight actually changed.
                if (mHighlight != save_highlight) {
                    invalidate();
                }
            }
        }
        return ret;
    }

    /**
     * Clears the highlight, redrawing only if one was shown.
     */
    public void resetHighlight() {
        int save_highlight = mHighlight;
        mHighlight = 0;
        if (save_highlight != 0)
            invalidate();
    }

    /**
     * Turns repeat entry off, updating the activity's button, and also discards the undo record.
     */
    public void resetRepeatNumber() {
        if (mRepeatNumber != 0) {
            ((MainActivity) getContext()).setNumberButtonRepeat(mRepeatNumber, false);
            mRepeatNumber = 0;
        }
        mPreFocusY = -1;
        mPreFocusX = -1;
    }

    /**
     * Runs the full search on the current board, filling mNext and mAnswer and keeping the
     * narrowing history text. A result of 9 (solved) is passed on only on the first transition and
     * becomes 0 while the board stays solved, so callers react once. With reset, focus and memo
     * mode are cleared without a redraw request here.
     */
    public int longTimeProc(boolean reset) {
        Solution sol = new Solution();
        sol.setSolutionData(mPuzzle);
        int ret = sol.searchNextPlay(mNext, mAnswer, getContext());
        mHistoryNarrowing = sol.getHistoryNarrowing();
        if (ret == 9) {
            if (mCompleted) {
                ret = 0;
            } else {
                mCompleted = true;
            }
        } else {
            mCompleted = false;
        }
        if (reset) {
            mFocusX = -1;
            mFocusY = -1;
            mMemoMode = false;
        }
        return ret;
    }

    public String getHistoryNarrowing() {
        return mHistoryNarrowing;
    }

    // analyze suggestion, put possible answer into memo field
    public void putPossibleNumberMemos(boolean fromScratch, boolean showImpossible) {
        // getAllMemo writes candidate bits and slash marks straight into mPuzzle and mSlash.
        Solution sol = new Solution();
        sol.setSolutionData(mPuzzle);
        sol.getAllMemo(mPuzzle, fromScratch, mSlash, showImpossible);
        invalidate();
    }

    /**
     * Asks Solution for the final answer and copies its board back into mPuzzle whatever the
     * outcome. On failure it reloads the result, refreshes mNext and mAnswer, and returns 101 for
     * -1 or -2 and 100 for any other nonzero result. On success it refreshes the hint arrays,
     * marks the board completed, clears all slash marks and returns 0.
     */
    public int solveToTheEnd() {
        Solution sol = new Solution();
        sol.setSolutionData(mPuzzle);
        int ret = sol.finalAnswer();
        sol.getSolutionData(mPuzzle);
        if (ret != 0) {
            sol.setSolutionData(mPuzzle);
            sol.searchNextPlaySimple(mNext, mAnswer, false);
            if ((ret == -1) || (ret == -2)) {
                return 101;
            }
            return 100;
        } else {
            sol.searchNextPlaySimple(mNext, mAnswer, false);
            mCompleted = true;
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    mSlash[y][x] = 0;
                }
            }
            return 0;
        }
    }

    /**
     * Toggles memo mode and returns the new state. Entering memo mode while a digit cell is
     * focused drops the focus, in line with the touch rules that never focus a digit cell in memo
     * mode.
     */
    public boolean alternateMemoMode() {
        mMemoMode = !mMemoMode;
        if ((mMemoMode == true) && (mFocusX >= 0) && (mFocusY >= 0) && ((mPuzzle[mFocusY][mFocusX] & 0x0030) == 0x0030)) {
            resetCellFocus();                   // cancel mFocus
        } else {
            invalidate();
        }
        return mMemoMode;
    }

    public boolean getMemoMode() {
        return mMemoMode;
    }

    /**
     * Turns memo mode off and returns whether it was on.
     */
    public boolean resetMemoMode() {
        boolean ret = mMemoMode;
        mMemoMode = false;
        return ret;
    }

    /**
     * Clears the board by level. 3 wipes every cell, slash and hint; 1 clears only memo and empty
     * cells, keeping givens and answers; any other id clears everything except givens. Here x
     * indexes rows, but both loops run 0 to 8, so the whole grid is covered.
     */
    public void allClear(int id) {
        if (id == 3) {
            for (int x = 0; x < 9; x++) {
                for (int y = 0; y < 9; y++) {
                    mPuzzle[x][y] = 0x2020;
                    mSlash[x][y] = 0;
                    mNext[x][y] = 0;
                }
            }
        } else if (id == 1) {
            for (int x = 0; x < 9; x++) {
                for (int y = 0; y < 9; y++) {
                    if ((mPuzzle[x][y] & 0x0030) != 0x0030) {
                        mPuzzle[x][y] = 0x2020;
                        mSlash[x][y] = 0;
                    }
                }
            }
        } else {
            for (int x = 0; x < 9; x++) {
                for (int y = 0; y < 9; y++) {
                    if ((mPuzzle[x][y] & 0x0830) != 0x0030) {
                        mPuzzle[x][y] = 0x2020;
                        mSlash[x][y] = 0;
                    }
                }
            }
        }
        // Focus is kept only for id 2 in helpful mode.
        if ((mOpeMode != MODE_HELPFUL) || (id != 2)) {
            resetCellFocus();
        }
    }

    /**
     * Applies Sudoku-preserving transforms to the digit cells: a quarter-turn rotation and a
     * possible flip; with sequence set, permutations of rows within bands, columns within stacks,
     * whole bands and whole stacks; finally a relabelling of digits. Memo cells are emptied and
     * slashes cleared first, so only digits move. temp1 and temp2 alternate so each step reads the
     * previous output, and the last step always writes temp2.
     */
    public void shufflePuzzle(boolean sequence) {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if ((mPuzzle[x][y] & 0x0030) != 0x0030) {
                    mPuzzle[x][y] = 0x2020;
                }
                mSlash[x][y] = 0;
            }
        }

        int[][] temp1 = new int[9][9];
        int[][] temp2 = new int[9][9];
        int[] n = new int[9];

        // Seeded from the current time in milliseconds, so the shuffle differs between calls made
        // at different times.
        long millis = System.currentTimeMillis();
        Random rnd = new Random();
        rnd.setSeed(millis);
        int rotation = rnd.nextInt(4);

        // Rotation by 0, 1, 2 or 3 quarter turns. In case 1, row r of the result is source column
        // 8 - r read top to bottom.
        switch (rotation) {
            default:
            case 0:
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 9; c++) {
                        temp1[r][c] = mPuzzle[r][c];
                    }
                }
                break;

            case 1:
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 9; c++) {
                        temp1[r][c] = mPuzzle[c][8 - r];
                    }
                }
                break;

            case 2:
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 9; c++) {
                        temp1[r][c] = mPuzzle[8 - r][8 - c];
                    }
                }
                break;

            case 3:
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 9; c++) {
                        temp1[r][c] = mPuzzle[8 - c][r];
                    }
                }
                break;
        }

        // without rotation the board is always flipped
        int flip;
        switch (rotation) {
            case 0:
                flip = 1;
                break;
            default:
                // After a rotation the flip is a coin toss.
                flip = rnd.nextInt(2);
                break;
        }

        // The flip reverses the row order, row r taking source row 8 - r.
        if (flip == 1) {
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 9; c++) {
                    temp2[r][c] = temp1[8 - r][c];
                }
            }
        } else {
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 9; c++) {
                    temp2[r][c] = temp1[r][c];
                }
            }
        }

        // Each permutation of three is drawn by rejection: a draw equal to an earlier entry is
        // discarded and retried, so n[0..2] ends as a permutation of 0, 1, 2. Entries from earlier
        // use beyond i are never read.
        if (sequence) {
            boolean duplicate;
            for (int r = 0; r < 3; r++) {
                for (int i = 0; i < 3;) {
                    int j = rnd.nextInt(3);
                    duplicate = false;
                    for (int k = 0; k < i; k++) {
                        if (n[k] == j) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (!duplicate) {
                        n[i++] = j;
                    }
                }
                // Row i of band r takes source row r*3 + n[i]; for band 1 with n = {2, 0, 1}, rows
                // 3, 4 and 5 take rows 5, 3 and 4.
                for (int i = 0; i < 3; i++) {
                    int tn = n[i];
                    int ts = r * 3;
                    int td = ts + i;
                    ts += tn;
                    for (int c = 0; c < 9; c++) {
                        temp1[td][c] = temp2[ts][c];
                    }
                }
            }
            for (int r = 0; r < 3; r++) {
                for (int i = 0; i < 3;) {
                    int j = rnd.nextInt(3);
                    duplicate = false;
                    for (int k = 0; k < i; k++) {
                        if (n[k] == j) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (!duplicate) {
                        n[i++] = j;
                    }
                }
                // The same scheme applied to columns within each stack, writing back into temp2.
                for (int i = 0; i < 3; i++) {
                    int tn = n[i];
                    int ts = r * 3;
                    int td = ts + i;
                    ts += tn;
                    for (int c = 0; c < 9; c++) {
                        temp2[c][td] = temp1[c][ts];
                    }
                }
            }
            for (int i = 0; i < 3;) {
                int j = rnd.nextInt(3);
                duplicate = false;
                for (int k = 0; k < i; k++) {
                    if (n[k] == j) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    n[i++] = j;
                }
            }
            // Whole bands move: band r takes the three rows of band n[r].
            for (int r = 0; r < 3; r++) {
                int td = r * 3;
                int ts = n[r] * 3;
                for (int i = 0; i < 3; i++) {
                    for (int c = 0; c < 9; c++) {
                        temp1[td + i][c] = temp2[ts + i][c];
                    }
                }
            }
            for (int i = 0; i < 3;) {
                int j = rnd.nextInt(3);
                duplicate = false;
                for (int k = 0; k < i; k++) {
                    if (n[k] == j) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    n[i++] = j;
                }
            }
            // Whole stacks of three columns move the same way.
            for (int r = 0; r < 3; r++) {
                int td = r * 3;
                int ts = n[r] * 3;
                for (int i = 0; i < 3; i++) {
                    for (int c = 0; c < 9; c++) {
                        temp2[c][td + i] = temp1[c][ts + i];
                    }
                }
            }
        }

        // Draws a permutation of 0 to 8 by rejection, refusing 0 in the first slot so digit 1
        // always changes; n[d - 1] + 1 becomes the new value of digit d.
        for (int i = 0; i < 9;) {
            int j = rnd.nextInt(9);
            if ((i == 0) && (j == 0)) {
                continue;
            }
            boolean duplicate = false;
            for (int k = 0; k < i; k++) {
                if (n[k] == j) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                n[i++] = j;
            }
        }

        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                // Only digit cells are relabelled, keeping their given or answer flags, while
                // empty cells copy across unchanged. Example: with n[2] = 6, every 3 becomes 7.
                if ((temp2[r][c] & 0x0030) == 0x0030) {
                    int h = n[(temp2[r][c] & 0x000f) - 1] + 1;
                    mPuzzle[r][c] = (short) ((temp2[r][c] & ~0x000f) | h);
                } else {
                    mPuzzle[r][c] = (short) temp2[r][c];
                }
            }
        }
        // Dropping the focus also requests the redraw.
        resetCellFocus();
    }

    /**
     * Loads flattened row-major arrays of at least 81 entries. A cell of exactly 0x2030, the digit
     * flags without a digit, is stored as empty, and a null slash array clears all slash marks.
     */
    public void setPuzzle(short pz[], short sz[]) {
        int p = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (pz[p] == 0x2030) {
                    mPuzzle[x][y] = (short) 0x2020;
                } else {
                    mPuzzle[x][y] = pz[p];
                }
                if (sz == null) {
                    mSlash[x][y] = 0;
                } else {
                    mSlash[x][y] = sz[p];
                }
                p++;
            }
        }
        invalidate();
    }

    /**
     * Keeps only the givens from a flattened board and resets every other cell and all slash
     * marks, giving the puzzle's starting position.
     */
    public void setOrgPuzzle(short pz[]) {
        int p = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if ((pz[p] & 0x0830) == 0x0030) {
                    mPuzzle[x][y] = pz[p];
                } else {
                    mPuzzle[x][y] = (short) 0x2020;
                }
                mSlash[x][y] = 0;
                p++;
            }
        }
        invalidate();
    }

    /**
     * Turns a flattened byte board into givens: a positive byte becomes 0x2030 plus that digit,
     * and zero or negative becomes empty. Memo mode and focus are cleared.
     */
    public void setRecognizedPuzzle(byte pz[]) {
        for (int i = 0, x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++, i++) {
                if (pz[i] > 0) {
                    mPuzzle[x][y] = (short) (0x2030 | pz[i]);
                } else {
                    mPuzzle[x][y] = (short) 0x2020;
                }
                mSlash[x][y] = 0;
            }
        }
        mMemoMode = false;
        resetCellFocus();
    }

    /**
     * Without fromScratch, mPuzzle is reduced in place to its givens before saving, so answers and
     * memos also disappear from the view; with it, the board is saved as is. Returns the name
     * SaveLoad gives the new file.
     */
    public String saveToNewFile(boolean fromScratch) {
        SaveLoad sl = new SaveLoad(getContext());
        if (!fromScratch) {
            for (int x = 0; x < 9; x++) {
                short[] sa = mPuzzle[x];
                for (int y = 0; y < 9; y++) {
                    if ((sa[y] & 0x0830) != 0x0030) {
                        sa[y] = (short) 0x2020;
                    }
                }
            }
        }
        return sl.saveToNewFile(mPuzzle);
    }

    /**
     * Chooses how to save from the name and returns the name in effect afterwards. A board whose
     * every cell is 0x2020 or 0x6020, empty with or without the remark bit, is never saved. "NEW"
     * and names of at most two characters go to a new file with the full board. Longer names
     * starting with SN overwrite that file, and any other name saves nothing and comes back
     * unchanged.
     */
    public String saveToFile(String name, String title) {
        if ((name.length() > 2) && (name.substring(0, 2).equals("SN") || name.equals("NEW"))) {
            boolean empty = true;
            for (int y = 0; (y < 9) && empty; y++) {
                short[] sa = mPuzzle[y];
                for (int x = 0; (x < 9) && empty; x++) {
                    if ((sa[x] != 0x2020) && (sa[x] != 0x6020)) {
                        empty = false;
                    }
                }
            }
            if (empty) {
                // nop
            } else if (name.equals("NEW")) {
                name = saveToNewFile(true);
            } else {
                Solution sol = new Solution();
                sol.setSolutionData(mPuzzle);
                short[][] nt = new short[9][9];
                // The solved flag stored with the file comes from a quick search on a scratch hint
                // array, leaving mNext untouched.
                boolean completed = (sol.searchNextPlaySimple(nt, null, false) == 9);
                SaveLoad sl = new SaveLoad(getContext());
                sl.saveToFile(mPuzzle, mSlash, name, title, completed);
            }
        } else if (name.length() <= 2) {
            boolean empty = true;
            for (int y = 0; (y < 9) && empty; y++) {
                short[] sa = mPuzzle[y];
                for (int x = 0; (x < 9) && empty; x++) {
                    if ((sa[x] != 0x2020) && (sa[x] != 0x6020)) {
                        empty = false;
                    }
                }
            }
            if (empty) {
                // nop
            } else {
                name = saveToNewFile(true);
            }
        }

        return name;
    }

    /**
     * The board is replaced only when the file yields a puzzle array; a missing slash array clears
     * the slash marks.
     */
    public void loadFromFile(String name) {
        SaveLoad sl = new SaveLoad(getContext());
        short[] pz = sl.loadFromFile(name);
        short[] sz = sl.loadSlashFromFile(name);
        if (pz != null)
            setPuzzle(pz, sz);
    }

    /**
     * Samples load as starting positions, keeping only their givens.
     */
    public void loadSample(int p) {
        SaveLoad sl = new SaveLoad(getContext());
        short[] pz = sl.loadSample(p);
        if (pz != null)
            setOrgPuzzle(pz);
    }

    public String getPuzzleString() {
        SaveLoad sl = new SaveLoad(getContext());
        return sl.getPuzzleString(mPuzzle);
    }

    /**
     * Never returns null; a null slash string becomes an empty one.
     */
    public String getSlashString() {
        SaveLoad sl = new SaveLoad(getContext());
        String slash = sl.getSlashString(mSlash);
        if (slash == null) {
            return "";
        }
        return slash;
    }

    //body,memo conversion
    public void setPuzzleString(String data) {
        // Parses both the board and the slash part from one string; an unparsable board leaves the
        // view untouched.
        SaveLoad sl = new SaveLoad(getContext());
        short pz[] = sl.getPuzzleShort(data);
        short sz[] = sl.getSlashShort(data);
        if (pz != null)
            setPuzzle(pz, sz);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state together with a copy of the board, the slashes and the mode.
        Parcelable p = super.onSaveInstanceState();
        SavedState savedState = new SavedState(p);
        savedState.savePuzzle();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // The cast expects the state produced by onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // A pending setChangePuzzle(true) makes this restore keep the board already loaded; the
        // flag is consumed either way.
        if (!mChangePuzzle) {
            savedState.restorePuzzle();
        }
        mChangePuzzle = false;

        requestLayout();
    }

    /**
     * Parcelable snapshot of the board, slashes and mode. It reaches them directly because they
     * are static fields of the outer class.
     */
    public static class SavedState extends BaseSavedState {
        private int mSaveOpeMode;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private short[] mSavePuzzle = new short[SQUARE_NUM];
        private short[] mSaveSlash = new short[SQUARE_NUM];

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Reads in exactly the order writeToParcel writes: 81 puzzle cells, 81 slash values, then
         * the mode, each as an int narrowed back to short.
         */
        private SavedState(Parcel in) {
            super(in);
            for (int i = 0; i < SQUARE_NUM; ++i) {
                mSavePuzzle[i] = (short) in.readInt();
            }
            for (int i = 0; i < SQUARE_NUM; ++i) {
                mSaveSlash[i] = (short) in.readInt();
            }
            mSaveOpeMode = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            for (int i = 0; i < SQUARE_NUM; ++i) {
                dest.writeInt(mSavePuzzle[i]);
            }
            for (int i = 0; i < SQUARE_NUM; ++i) {
                dest.writeInt(mSaveSlash[i]);
            }
            dest.writeInt(mSaveOpeMode);
        }

        /**
         * Copies the shared static board and mode into the snapshot, row by row.
         */
        public void savePuzzle() {
            int idx = 0;
            for (int y = 0; y < 9; ++y) {
                for (int x = 0; x < 9; ++x) {
                    mSavePuzzle[idx] = mPuzzle[y][x];
                    mSaveSlash[idx] = mSlash[y][x];
                    ++idx;
                }
            }
            mSaveOpeMode = mOpeMode;
        }

        /**
         * Overwrites the shared board and mode from the snapshot without requesting a redraw
         * itself.
         */
        public void restorePuzzle() {
            int idx = 0;
            for (int y = 0; y < 9; ++y) {
                for (int x = 0; x < 9; ++x) {
                    mPuzzle[y][x] = mSavePuzzle[idx];
                    mSlash[y][x] = mSaveSlash[idx];
                    ++idx;
                }
            }
            mOpeMode = mSaveOpeMode;
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it clears the highlight, repeat entry and
     * undo record; entering or leaving making mode also ends memo mode and drops the focus.
     */
    public void setOperationMode(int mode) {
        if (mode != mOpeMode) {
            mHighlight = 0;
            resetRepeatNumber();
            int save_mode = mOpeMode;
            mOpeMode = mode;
            if ((save_mode == MODE_MAKING_PUZZLE) || (mode == MODE_MAKING_PUZZLE)) {
                mMemoMode = false;
                resetCellFocus(); // invalidate()
            } else {
                invalidate();
            }
        }
    }

    public void setChangePuzzle(boolean flag) {
        mChangePuzzle = flag;
    }

    /**
     * Reversed display selects entry 1 of every colour table. The font flags reach the paints when
     * updateMetrics rebuilds them, which the cleared size forces at the next draw.
     */
    public void setColorIdx(boolean reverse_display, boolean translucent_board, boolean handwritten_font, boolean handwritten_thin) {
        mWidth = 0;
        mColorIdx = (reverse_display) ? 1 : 0;
        mTranslucent = translucent_board;
        mHandwrittenFont = handwritten_font;
        mHandwrittenThinCode = handwritten_thin;
    }

    // return : bit0 = value 1 is completed or not
    public int checkNumberCompleted() {
        // In making mode only givens are counted; otherwise answers count too.
        int flag = 0x0030;                  // quest or suggestion
        if (mOpeMode == MODE_MAKING_PUZZLE) {
            flag = 0x0830;                  // quest
        }
        // Each digit is counted first; only digits seen nine times get the full row, column and
        // box check.
        int[] ct = new int[9];
        for (int y = 0; y < 9; y++) {
            short[] sa = mPuzzle[y];
            for (int x = 0; x < 9; x++) {
                if ((sa[x] & flag) == 0x0030) {
                    ct[(sa[x] & 0x000f) - 1]++;
                }
            }
        }
        int flags = 0;
        for (int i = 0; i < 9; i++) {
            // Shifting before each test and setting 0x0100 after it leaves digit i+1 at bit i once
            // the loop ends. Digit 1, set at bit 8, is shifted eight more times down to bit 0,
            // while digit 9 stays at bit 8.
            flags >>= 1;
            if (ct[i] == 9) {
                int validcount;
                int n = i + 1;
                boolean abortflag = false;
                // Every row, then every column, then every 3x3 box must hold the digit exactly
                // once; the first failure stops all further checks for that digit.
                for (int y = 0; (!abortflag) && (y < 9); y++) {
                    validcount = 0;
                    for (int x = 0; x < 9; x++) {
                        short sh = mPuzzle[y][x];
                        if ((sh & flag) == 0x0030) {
                            if ((sh & 0x0f) == n) {
                                validcount++;
                                if (validcount > 1) {
                                    break;
                                }
                            }
                        }
                    }
                    if (validcount != 1) {
                        abortflag = true;
                    }
                }
                for (int x = 0; (!abortflag) && (x < 9); x++) {
                    validcount = 0;
                    for (int y = 0; y < 9; y++) {
                        short sh = mPuzzle[y][x];
                        if ((sh & flag) == 0x0030) {
                            if ((sh & 0x0f) == n) {
                                validcount++;
                                if (validcount > 1) {
                                    break;
                                }
                            }
                        }
                    }
                    if (validcount != 1) {
                        abortflag = true;
                    }
                }
                for (int y = 0; (!abortflag) && (y < 9); y += 3) {
                    for (int x = 0; (!abortflag) && (x < 9); x += 3) {
                        validcount = 0;
                        for (int dy = 0; (validcount <= 1) && (dy < 3); dy++) {
                            for (int dx = 0; dx < 3; dx++) {
                                short sh = mPuzzle[y + dy][x + dx];
                                if ((sh & flag) == 0x0030) {
                                    if ((sh & 0x0f) == n) {
                                        validcount++;
                                        if (validcount > 1) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (validcount != 1) {
                            abortflag = true;
                        }
                    }
                }
                if (!abortflag) {
                    flags |= 0x0100;
                }
            }
        }
        return flags;
    }

    /**
     * True only when every cell of row id is a given and the row, read left to right, spells the
     * decimal digits of secret. The comparison starts at the rightmost cell: for 123456789, cell 8
     * must hold 9, then secret becomes 12345678 and cell 7 must hold 8.
     */
    public boolean checkSecretCommand(int secret, int id) {
        short[] sa = mPuzzle[id];
        for (int x = 9 - 1; x >= 0; x--) {
            if ((sa[x] & 0x0830) != 0x0030) {
                return false;
            }
            int t = sa[x] & 0x000f;
            if ((secret % 10) != t) {
                return false;
            }
            secret /= 10;
        }

        return true;
    }

    public boolean getDebugLogOutput() {
        return mDebugLogOutput;
    }

    /**
     * The flag is static, so the setting is shared by every instance.
     */
    public void setDebugLogOutput(boolean b) {
        mDebugLogOutput = b;
    }
}
