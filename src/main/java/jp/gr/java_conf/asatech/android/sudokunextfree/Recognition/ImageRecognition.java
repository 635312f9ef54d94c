/*
 * Reads the digits of a printed sudoku grid from one camera frame whose first rows are an 8-bit
 * gray image. puzzleRecognition runs the steps in a fixed order. getFrameLine takes the largest
 * outer contour, which must approximate a convex quadrilateral, and whitens everything outside it.
 * fncFrameNormalize warps that outline onto a 660x660 image spanning 60..600. fncComputeLines
 * joins Hough segments into ten horizontal and ten vertical grid lines, computes their 100
 * crossings and cuts 81 upright 64x64 cells. Each cell is cropped to its ink by fncCleanHistogram
 * and matched against 13 block-average templates by fncRecogNumber. The steps pass results through
 * instance fields, so they rely on this call order.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree.Recognition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * Class for number recognition by image processing
 */
public class ImageRecognition {

    /**
     * Side of the normalized square image. It is eleven units of 60 pixels: nine cells plus one
     * unit of margin on each side, so the puzzle outline lands at 60 and 600 on both axes.
     */
    private static final int SQUARE_FRAME_SIZE = 660;
    /**
     * Half a unit (30 pixels). The synthetic lines in fncCombine use 2 * 30 = 60 and 20 * 30 =
     * 600, which are the outline edges in the normalized image.
     */
    private static final int SQUARE_UNIT_HALF = SQUARE_FRAME_SIZE / 22;
    /**
     * One cell of the normalized grid, because 600 - 60 = 540 = 9 * 60. fncMakePolyline and
     * fncCheckRuledLine treat a line at least 3 * 60 = 180 pixels long as long enough to count.
     */
    private static final int SQUARE_UNIT_SIZE = SQUARE_FRAME_SIZE / 11;

    /**
     * Each cell's corners are mapped to -6 and 64 + 6 = 70 in the 64x64 output. The output
     * therefore shows only the inner part of the cell and crops away most of the grid-line
     * thickness.
     */
    private static final int LINE_THICK = 6;
    private static final int NUMBER_UNIT_SIZE = 64;

    private static final int TMP_MINLINELENGTH = 30;
    private static final int TMP_MAXLINEGAP = 3;

    /**
     * THRESHOLD, MINLINELENGTH and MAXLINEGAP are the vote count, shortest segment and largest
     * bridged gap passed to HoughLinesP in fncComputeLines. All three scale with STRENGTH.
     */
    private final int STRENGTH = 3; // 3
    private final int DOUBLEC = STRENGTH + 1;
    private final int THRESHOLD = STRENGTH * 20 + 20; // 80
    private final int MINLINELENGTH = STRENGTH * 15; // 45
    private final int MAXLINEGAP = STRENGTH + 2; // 5

    private int mFrameWidth, mFrameHeight;
    private byte[] mFrame;
    /**
     * Holds height * 1.5 rows of one byte per pixel. The first mFrameHeight rows are the luminance
     * plane read as the gray image; the remaining rows receive whatever bytes follow it in the
     * frame.
     */
    private Mat mYuv;
    /**
     * A view that shares storage with the top mFrameHeight rows of mYuv. It sees the bytes copied
     * into mYuv by the constructor without a second copy.
     */
    private Mat mGraySubmat;
    /**
     * Scratch image shared by several steps. After getFrameLine succeeds it holds the gray frame
     * with everything outside the found outline set to 255. puzzleRecognition passes this to
     * fncFrameNormalize and then replaces it with a clone of mNormalizeFrame.
     */
    private Mat mIntermediateMat;

    /**
     * Outer contours found by findContours in fncFindFrameLine, then pruned in place until only
     * the largest-area contour remains.
     */
    private List mContours;

    /**
     * The four outline corners in the order top-left, bottom-left, bottom-right, top-right (image
     * y grows downward). fncFrameNormalize maps them onto the normalized square, and
     * fncCrossRuledLine compares their edge lengths to choose a rotation.
     */
    public Point[] mVertex;
    /**
     * The polygon approximating the largest contour, stored as 32-bit integer point pairs so its
     * coordinates can be read into an int array.
     */
    private Mat mApproxCurve;

    /**
     * The camera rotation given to puzzleRecognition. fncCrossRuledLine uses it as the starting
     * value of mFrameRotation.
     */
    private int mRotation;
    /**
     * The rotation actually applied to the 81 cell images. It may differ from mRotation after the
     * orientation vote in fncCrossRuledLine, and puzzleRecognition uses the same value to remap
     * cell indices into the output array.
     */
    private int mFrameRotation;

    /**
     * mNormalizeFrame is the warped gray image with every pixel clipped to the paper level.
     * mNormalizeNega is its blurred, thresholded and inverted form, where ink is non-zero; the
     * Hough search and the cell warps read mNormalizeNega.
     */
    private Mat mNormalizeFrame;
    private Mat mNormalizeNega;

    /**
     * Ten entries per direction, one per grid line from top or left. An entry is either an index
     * into mCombineLinesH or mCombineLinesV, or a packed word for a missing line; a packed word is
     * recognized by non-zero bits 24 to 27.
     */
    private int[] mCombineTableH;
    private int[] mCombineTableV;
    /**
     * Joined lines per direction, sorted with center-passing lines first and then by center. Any
     * synthetic outline edges added by fncCombine are included.
     */
    private CombineLines[] mCombineLinesH;
    private CombineLines[] mCombineLinesV;

    /**
     * The number of leading entries in mCombineLinesH or mCombineLinesV whose passCenter is true.
     * Only these take part in ruled-line selection.
     */
    private int mNotCenterH, mNotCenterV;

    /**
     * Grid crossings in normalized image coordinates. The first index is the horizontal line (top
     * to bottom) and the second the vertical line (left to right). The value -1000 marks an
     * unknown crossing, which the code detects with comparisons against -999.
     */
    private double[][] mCrossX;
    private double[][] mCrossY;

    /**
     * Display copies of the last recognized cell's block averages, enlarged with nearest-neighbour
     * scaling. The 8x6 mosaic becomes 64x48, the 7x5 mosaic 56x40, and the 3x3 pattern 36x36.
     */
    private Mat mNumberMosaic;
    private Mat mNumberMosaic8;
    private Mat mNumberMosaicOdd;
    private Mat mNumberMosaicOdd8;
    private Mat mNumberMosaicPat;
    private Mat mNumberMosaicPat12;

    /**
     * Row and column averages of the last cropped cell, set to zero outside its final bounding
     * box. They are written only when cropping succeeds.
     */
    private int[] mHistogramH;
    private int[] mHistogramV;

    /**
     * The 81 cell images in row-major order, where index j * 9 + k is row j, column k. Each is
     * 64x64 with ink non-zero, already turned by mFrameRotation.
     */
    private Mat[] mNumberUnit;

    /**
     * Average ink per block for the current cell. mRecogData covers an 8x6 grid over the bounding
     * box, and mRecogDataOdd a 7x5 grid offset from it.
     */
    private double[][] mRecogData;
    private double[][] mRecogDataOdd;
    /**
     * Eight sums, each over a 2x2 group of mRecogData blocks, so each lies in 0..1020.
     */
    private double[] mRecogDataPat;

    /**
     * The digit chosen from the pattern-sum scores alone. It uses the same template-to-digit
     * mapping as the full result.
     */
    private int mRecogNS;
    /**
     * One score per template: mScore holds the full sum of squared differences, and mScoreS only
     * the part coming from the eight pattern sums. A lower score means a closer match.
     */
    private double[] mScore;
    private double[] mScoreS;

    /**
     * 13 templates of 8 rows by 6 columns, compared block by block with mRecogData. Template m
     * stands for digit m + 1 for m from 0 to 8, and entries 9 to 12 follow the mapping applied in
     * fncRecogNumber.
     */
    private double[][][] mMosaicTable = { { { 0, 0, 0, 0, 63.75, 223.125 }, { 99.1667, 127.5, 127.5, 155.8333, 233.75, 191.25 }, { 70.8333, 85, 85, 85, 170, 191.25 }, { 0, 0, 0, 0, 127.5, 191.25 }, { 0, 0, 0, 0, 127.5, 191.25 }, { 0, 0, 0, 0, 127.5, 191.25 }, { 0, 0, 0, 0, 127.5, 191.25 }, { 0, 0, 0, 0, 154.8214, 218.5714 } }, { { 8.5, 134.58333, 212.5, 212.5, 155.8333, 42.5 }, { 93.5, 191.25, 14.1667, 0, 63.75, 205.41667 }, { 136, 85, 0, 0, 0, 240.8333 }, { 0, 0, 0, 0, 127.5, 155.8333 }, { 0, 0, 35.41667, 184.1667, 141.667, 14.1667 }, { 0, 134.58333, 198.333, 70.8333, 0, 0 }, { 102, 162.91667, 0, 0, 0, 0 }, { 238, 198.333, 212.5, 212.5, 212.5, 198.333 } }, { { 21.25, 134.58333, 240.8333, 226.667, 155.833, 12.1429 }, { 92.08333, 184.1667, 7.08333, 7.08333, 148.75, 115.35714 }, { 113.333, 56.667, 0, 0, 106.25, 145.71429 }, { 0, 0, 85, 134.58333, 191.25, 36.42857 }, { 0, 0, 56.667, 92.08333, 191.25, 109.2857 }, { 85, 14.1667, 0, 0, 14.1667, 230.71429 }, { 184.1667, 99.1667, 0, 0, 28.333, 230.71429 }, { 36.42857, 182.1429, 176.071429, 157.8571429, 188.21429, 62.44898 } }, { { 0, 0, 0, 70.833, 212.5, 0 }, { 0, 0, 63.75, 170, 191.25, 0 }, { 0, 14.1667, 191.25, 21.25, 212.5, 0 }, { 0, 162.91667, 63.75, 0, 212.5, 0 }, { 77.91667, 120.41667, 0, 0, 212.5, 0 }, { 219.58333, 219.58333, 212.5, 177.08333, 255, 218.571429 }, { 0, 0, 0, 0, 212.5, 0 }, { 0, 0, 0, 0, 247.91667, 0 } }, { { 20.4, 204, 204, 214.2, 255, 136 }, { 34, 141.667, 0, 0, 0, 0 }, { 136, 92.08333, 35.41667, 42.5, 0, 0 }, { 195.5, 233.75, 170, 178.5, 191.25, 28.333 }, { 102, 28.333, 0, 0, 92.08333, 162.91667 }, { 51, 0, 0, 0, 42.5, 255 }, { 238, 42.5, 0, 0, 99.1667, 205.41667 }, { 59.5, 177.08333, 191.25, 195.5, 205.41667, 35.41667 } }, { { 0, 134.58333, 198.333, 184.1667, 226.667, 35.41667 }, { 92.08333, 141.667, 7.08333, 0, 120.41667, 177.08333 }, { 198.333, 28.333, 28.333, 42.5, 14.1667, 0 }, { 233.75, 134.58333, 162.91667, 148.75, 240.8333, 63.75 }, { 255, 99.1667, 0, 0, 99.1667, 205.41667 }, { 240.8333, 49.58333, 0, 0, 42.5, 240.8333 }, { 148.75, 141.667, 7.08333, 0, 99.1667, 148.75 }, { 21.25, 184.1667, 205.41667, 198.333, 148.75, 28.333 } }, { { 234.6, 255, 255, 255, 255, 238 }, { 0, 0, 0, 0, 113.333, 127.5 }, { 0, 0, 0, 99.1667, 148.75, 0 }, { 0, 0, 35.41667, 212.5, 14.1667, 0 }, { 0, 0, 141.667, 92.08333, 0, 0 }, { 0, 21.25, 219.58333, 14.1667, 0, 0 }, { 0, 92.08333, 162.91667, 0, 0, 0 }, { 0, 155.8333, 127.5, 0, 0, 0 } }, { { 11.333, 184.1667, 212.5, 212.5, 184.1667, 11.333 }, { 137.41667, 152.291667, 0, 0, 152.291667, 137.41667 }, { 100.58333, 155.8333, 0, 0, 155.8333, 100.58333 }, { 0, 180.625, 219.58333, 219.58333, 180.625, 0 }, { 174.958333, 184.1667, 17.708333, 17.708333, 184.1667, 174.958333 }, { 255, 35.41667, 0, 0, 35.41667, 255 }, { 195.5, 113.333, 0, 0, 113.333, 195.5 }, { 29.041667, 177.08333, 208.958333, 208.958333, 177.08333, 29.041667 } }, { { 14.1667, 184.1667, 198.333, 205.41667, 170, 7.08333 }, { 162.91667, 106.25, 0, 0, 148.75, 120.41667 }, { 255, 42.5, 0, 0, 85, 212.5 }, { 191.25, 85, 0, 0, 127.5, 226.667 }, { 56.667, 240.8333, 141.667, 162.91667, 155.8333, 247.91667 }, { 0, 7.08333, 77.91667, 49.58333, 42.5, 212.5 }, { 162.91667, 106.25, 0, 7.08333, 134.58333, 99.1667 }, { 30.3571429, 194.2857, 182.142857, 188.21429, 157.8571429, 12.142857 } }, { { 71.4, 221, 187.425, 181.9, 188.7, 153.28333 }, { 107.667, 239.41667, 80.75, 83.58333, 92.08333, 73.430556 }, { 131.325, 204, 13.31667, 47.0333, 38.675, 0 }, { 169.291667, 250.75, 172.479167, 187, 248.625, 123.7222 }, { 77.35, 111.35, 4.25, 4.81667, 214.341667, 247.019444 }, { 73.667, 63.75, 0, 0, 188.275, 249.333 }, { 209.808333, 248.48333, 42.358333, 29.75, 234.104167, 200.12778 }, { 41.791667, 175.667, 223.8333, 230.91667, 178.145833, 51.9444 } }, { { 6.375, 142.8, 218.025, 229.5, 196.35, 41.0125 }, { 131.64375, 247.35, 55.4625, 17.478125, 221.6375, 197.129167 }, { 223.65625, 213.5625, 2.55, 18.9125, 24.65, 21.0375 }, { 225.4625, 161.925, 175.3125, 225.675, 241.1875, 118.858333 }, { 207.825, 183.6, 54.825, 5.41875, 210.375, 239.7 }, { 239.9125, 240.125, 19.125, 2.125, 184.875, 250.21875 }, { 175.7375, 248.2, 38.0375, 0, 208.675, 219.8667 }, { 34, 184.875, 223.125, 213.5625, 199.75, 63.21875 } }, { { 15.3, 185.8667, 240.2667, 243.95, 210.8, 50.4333 }, { 147.23889, 255, 49.4889, 16.6222, 233.4667, 158.981481 }, { 157.81667, 255, 34.409259, 4.1556, 232.1444, 163.3889 }, { 4.958333, 196.2556, 205.3222, 183.080556, 227.8, 33.842593 }, { 120.03889, 244.2333, 97.0889, 72.7222, 230.6333, 140.3444 }, { 237.763889, 225.7222, 2.518519, 5.667, 184.1667, 243.19444 }, { 214.10556, 245.9333, 23.8, 7.980556, 210.0444, 206.2667 }, { 45.569444, 187, 198.962963, 194.556, 196.444, 66.111 } }, { { 26.35, 181.9, 231.2, 243.1, 204, 32.8667 }, { 184.875, 238, 29.2778, 25.5, 249.333, 175.19444 }, { 255, 221, 0, 1.7, 229.5, 225.81667 }, { 239.0625, 243.667, 15.111, 18.41667, 194.08333, 190.30556 }, { 107.029167, 251.88333, 228.933, 201.1667, 127.5, 179.0667 }, { 0, 32.86667, 57.32778, 7.08333, 206.55, 219.58333 }, { 168.9375, 224.68333, 30.6, 17.85, 248.2, 175.38333 }, { 40.375, 191.25, 223.125, 222.41667, 174.25, 30.69444 } } };

    /**
     * 13 templates of 7 rows by 5 columns, compared with mRecogDataOdd using the same template
     * order as mMosaicTable.
     */
    private double[][][] mMosaicTableOdd = { { { 0, 0, 0, 56.667, 201.875 }, { 212.5, 212.5, 212.5, 212.5, 244.375 }, { 0, 0, 0, 0, 191.25 }, { 0, 0, 0, 0, 191.25 }, { 0, 0, 0, 0, 191.25 }, { 0, 0, 0, 0, 191.25 }, { 0, 0, 0, 0, 191.25 } }, { { 127.5, 205.41667, 85, 85, 226.667 }, { 238, 49.58333, 0, 0, 85 }, { 93.5, 0, 0, 0, 134.58333 }, { 0, 0, 7.08333, 92.08333, 205.41667 }, { 0, 63.75, 205.41667, 141.667, 0 }, { 119, 191.25, 35.41667, 0, 0 }, { 246.5, 63.75, 85, 85, 85 } }, { { 134.58333, 212.5, 127.5, 148.75, 219.58333 }, { 219.58333, 21.25, 0, 0, 184.1667 }, { 42.5, 0, 0, 28.333, 226.667 }, { 0, 0, 212.5, 233.75, 141.667 }, { 0, 0, 0, 14.1667, 162.91667 }, { 198.333, 0, 0, 0, 85 }, { 198.333, 113.333, 21.25, 35.41667, 191.25 } }, { { 0, 0, 49.58333, 226.667, 127.5 }, { 0, 14.1667, 198.333, 70.8333, 127.5 }, { 0, 148.75, 70.8333, 85, 127.5 }, { 92.08333, 127.5, 0, 85, 127.5 }, { 205.41667, 92.08333, 85, 141.667, 177.08333 }, { 127.5, 127.5, 120.41667, 141.667, 191.25 }, { 0, 0, 0, 85, 141.667 } }, { { 112.2, 187, 153, 153, 153 }, { 170, 35.41667, 0, 0, 0 }, { 255, 92.08333, 127.5, 93.5, 14.1667 }, { 255, 120.41667, 85, 136, 212.5 }, { 17, 0, 0, 0, 134.58333 }, { 76.5, 0, 0, 0, 134.58333 }, { 229.5, 56.667, 7.08333, 59.5, 219.58333 } }, { { 92.08333, 184.1667, 49.58333, 85, 240.8333 }, { 212.5, 0, 0, 0, 77.91667 }, { 155.8333, 63.75, 170, 170, 92.08333 }, { 255, 113.333, 14.1667, 49.58333, 233.75 }, { 226.667, 0, 0, 0, 141.667 }, { 240.8333, 7.08333, 0, 0, 134.58333 }, { 155.8333, 177.08333, 56.667, 99.1667, 219.58333 } }, { { 153, 153, 153, 153, 221 }, { 0, 0, 0, 49.58333, 155.8333 }, { 0, 0, 7.08333, 205.41667, 35.41667 }, { 0, 0, 162.91667, 106.25, 0 }, { 0, 28.333, 219.58333, 0, 0 }, { 0, 127.5, 106.25, 0, 0 }, { 0, 212.5, 63.75, 0, 0 } }, { { 178.5, 138.125, 85, 138.125, 178.5 }, { 212.5, 42.5, 0, 42.5, 212.5 }, { 135.291667, 131.041667, 85, 131.041667, 135.291667 }, { 167.875, 194.791667, 127.5, 194.791667, 167.875 }, { 189.8333, 17.708333, 0, 17.708333, 189.8333 }, { 163.625, 7.08333, 0, 7.08333, 163.625 }, { 198.333, 141.667, 92.08333, 141.667, 198.333 } }, { { 162.91667, 148.75, 85, 120.41667, 219.58333 }, { 219.58333, 0, 0, 0, 184.1667 }, { 219.58333, 0, 0, 0, 184.1667 }, { 219.58333, 113.333, 0, 77.91667, 240.8333 }, { 28.333, 155.8333, 212.5, 134.58333, 85 }, { 120.41667, 0, 0, 0, 170 }, { 198.333, 120.41667, 42.5, 113.333, 212.5 } }, { { 154.275, 248.2, 234.6, 231.2, 245.225 }, { 169.291667, 177.08333, 14.1667, 15.58333, 22.667 }, { 201.45, 181.9, 97.891667, 146.48333, 113.191667 }, { 237.291667, 232.333, 92.4375, 133.1667, 255 }, { 21.958333, 24.08333, 0, 7.65, 242.25 }, { 169.71667, 120.41667, 0, 7.9333, 243.1 }, { 204.141667, 243.1, 88.11667, 134.8667, 253.58333 } }, { { 76.81875, 239.7, 172.125, 181.6875, 242.25 }, { 220.46875, 204.85, 1.0625, 13.8125, 168.725 }, { 241.1875, 154.275, 42.925, 111.03125, 77.35 }, { 190.1875, 175.3125, 157.8875, 167.13125, 253.9375 }, { 213.88125, 205.275, 0, 7.65, 234.6 }, { 245.4375, 212.5, 2.125, 6.375, 232.9 }, { 182.5375, 242.25, 64.175, 72.56875, 252.45 } }, { { 120.7, 249.333, 156.4, 181.9, 244.8 }, { 234.175, 228.556, 1.889, 35.889, 252.1667 }, { 144.78333, 241.2111, 35.007407, 76.8778, 249.7111 }, { 35.5111, 235.5444, 210.0444, 229.5, 190.0222 }, { 232.05, 217.0333, 4.5333, 26.0667, 243.667 }, { 253.111, 169.0556, 4.1556, 12.2778, 229.5 }, { 215.191667, 239.5111, 54.4, 96.80556, 251.7889 } }, { { 137.275, 243.1, 146.7667, 200.6, 238 }, { 247.91667, 175.667, 1.41667, 51, 250.75 }, { 255, 164.9, 0, 45.9, 241.4 }, { 249.333, 223.8333, 55.25, 121.8333, 117.58333 }, { 79.970833, 211.3667, 212.5, 129.7667, 156.4 }, { 66.58333, 45.9, 0, 35.1333, 246.21667 }, { 204.425, 239.7, 60.0667, 131.75, 251.6 } } };

    /**
     * 13 rows of eight values, compared with mRecogDataPat. Like those sums, each value lies on a
     * scale of four block averages.
     */
    private double[][] mMosaicTablePat = { { 226.667, 0, 0, 453.333, 0, 786.25, 637.5, 692.1429 }, { 427.8333, 0, 399.5, 14.1667, 269.1667, 510, 0, 410.8333 }, { 432.08333, 0, 382.5, 14.1667, 0, 516.071429, 503.92857, 509.71088 }, { 0, 361.25, 439.1667, 446.25, 389.58333, 403.75, 686.071429, 460.41667 }, { 400.0667, 559.58333, 331.5, 77.91667, 0, 0, 602.08333, 545.41667 }, { 368.333, 722.5, 580.8333, 77.91667, 7.08333, 311.667, 531.25, 425 }, { 489.6, 0, 113.333, 99.1667, 396.667, 389.58333, 0, 0 }, { 485.208333, 539.75, 599.25, 0, 0, 546.125, 599.250, 514.958333 }, { 467.5, 573.75, 276.25, 0, 134.58333, 566.667, 488.75, 403.75 }, { 639.48333, 608.741667, 595.708333, 224.68333, 72.108333, 204.1889, 871.840278, 664.3222 }, { 528.16875, 778.8125, 903.975, 94.403125, 59.2875, 464.454167, 863.635417, 691.510417 }, { 603.40556, 565.486111, 923.525, 104.675926, 39.965741, 787.981481, 843.67222, 678.8667 }, { 631.125, 841.641667, 426.4875, 56.4778, 112.86111, 879.8444, 849.71667, 628.52778 } };

    /**
     * Hough segments per direction, copied after labeling and sorting. Segments with the same
     * label sit next to each other, ordered by starting x; fncCombine refers to runs of them by
     * index.
     */
    private FoundLines[] mFoundLinesH;
    private FoundLines[] mFoundLinesV;

    static {
        // OpenCV's native library, loaded once before the first use.
        Loader.load(opencv_java.class);
    }

    /**
     * constructor
     * @param frameWidth input frame image width
     * @param frameHeight input frame image height
     * @param frame byte array for frame image data
     */
    public ImageRecognition(int frameWidth, int frameHeight, byte[] frame) {
        // mYuv holds width * (height + height / 2) bytes, so a frame of that length fills it
        // exactly. For example, 640x480 gives 460800 bytes.
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
        mFrame = frame;
        // YUV planar format from Camera input frame
        mYuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        // Gray Submat of YUV planar format
        mGraySubmat = mYuv.submat(0, mFrameHeight, 0, mFrameWidth);
        // Intermediate Mat declaration
        mIntermediateMat = new Mat();

        // The number given here is only an initial capacity; findContours fills the list in
        // getFrameLine.
        mContours = new ArrayList(100);
        mVertex = new Point[4];
        mApproxCurve = new Mat();
        // Input frame Image data put to Y of Mat YUV
        mYuv.put(0, 0, mFrame);
    }

    /*
     *  puzzleRecognition : Puzzle square number recognition
     *  return true:successful Recognition, false:not sudoku puzzle frame or number unrecognized puzzle
     *  argument numbers : recognized numbers byte array
     *           rotation : camera rotation angle : 0, 90, 180, 270 [degree]
     */
    public boolean puzzleRecognition(byte[] numbers, int rotation) {
        // getFrameLine has to succeed first: it sets mVertex and leaves the outside-whitened gray
        // frame in mIntermediateMat, and fncFrameNormalize reads both. Any non-zero code (-1, -2
        // or 10000 plus a vertex count) returns here without writing to numbers.
        if (getFrameLine() != 0) {
            // not sudoku puzzle frame
            return false;
        }

        // mRotation is stored before line finding because fncCrossRuledLine reads it only after
        // all crossings are known.
        mRotation = rotation;
        mNormalizeFrame = new Mat();
        mNormalizeNega = new Mat();

        mNumberUnit = new Mat[81];
        for (int i = 0; i < 81; i++) {
            mNumberUnit[i] = new Mat();
        }

        // Ten entries per direction, because nine cells need ten lines. The crossing arrays hold
        // one entry per pair of horizontal and vertical lines; fncComputeLines resets them before
        // use.
        mCombineTableH = new int[10];
        mCombineTableV = new int[10];
        mCrossX = new double[10][10];
        mCrossY = new double[10][10];

        // These shapes must match the template tables: 8x6 blocks, 7x5 offset blocks, eight
        // pattern sums and 13 scores.
        mRecogData = new double[8][6];
        mRecogDataOdd = new double[7][5];
        mRecogDataPat = new double[8];

        mScore = new double[13];
        mScoreS = new double[13];

        fncFrameNormalize(mIntermediateMat, mVertex);
        // The clone lets the blur, threshold and opening below work on a copy, so mNormalizeFrame
        // stays the clipped gray image. Its type is later used for each cell mat.
        mIntermediateMat = mNormalizeFrame.clone();

        // ガウシアンぼかし
        Imgproc.GaussianBlur(mIntermediateMat, mIntermediateMat, new Size(3, 3), 0, 0);
        // 二値化
        Imgproc.adaptiveThreshold(mIntermediateMat, mIntermediateMat, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 7, 4.0);
        // Mosaic 除去
        Imgproc.morphologyEx(mIntermediateMat, mIntermediateMat, Imgproc.MORPH_OPEN, new Mat(), new Point(-1, -1), 1);
        // 白背景黒文字に変換
        Core.bitwise_not(mIntermediateMat, mNormalizeNega);

        // The normalized image is 660 pixels each way. Half of it, 330, is the position at which
        // fncCombine measures each line's center, and 5.0 sets the distance tolerances in
        // fncLabeling. A false result means the grid could not be rebuilt, and numbers is left
        // untouched.
        if (!fncComputeLines(SQUARE_FRAME_SIZE, SQUARE_FRAME_SIZE, 5.0)) {
            // number unrecognized puzzle
            return false;
        }
        if (mFrameRotation == 90) {
            for (int i = 0; i < 81; i++) {
                // The 90-degree mapping works like this: output i = 0 (row 0, column 0) reads cell
                // (8 - 0) * 9 + 0 = 72, and i = 1 reads 63. Output row r, column c thus comes from
                // stored row 8 - c, column r, which is the same clockwise turn given to each cell
                // image.
                numbers[i] = fncFindNumber(((8 - (i % 9)) * 9 + i / 9));
            }
        } else if (mFrameRotation == 180) {
            for (int i = 0; i < 81; i++) {
                // Both row and column are reversed. Output i = 0 reads cell 80, and i = 80 reads
                // cell 0.
                numbers[i] = fncFindNumber((8 - (i / 9)) * 9 + (8 - (i % 9)));
            }
        } else if (mFrameRotation == 270) {
            for (int i = 0; i < 81; i++) {
                // Output i = 0 reads cell 8 and i = 1 reads cell 17. Output row r, column c comes
                // from stored row c, column 8 - r, a counter-clockwise turn matching the cell
                // images.
                numbers[i] = fncFindNumber(((i % 9) * 9 + (8 - (i / 9))));
            }
        } else {
            for (int i = 0; i < 81; i++) {
                // Rotation 0, or any other value, keeps the stored order.
                numbers[i] = fncFindNumber(i);
            }
        }
        // numbers receives 81 values in row-major order: 0 for a cell judged empty and 1 to 9 for
        // a recognized digit.
        return true;
    }

    /*
     *  getFrameLine : Check image for square frame line
     *  return 0: square frame line detected, -1: frame line not detected, -2: frame line not square shape
     *         10,000 + (polygon verticle number) : other polygon detected than square
     *  result mVertex : Array of verticle point of detected figure
     *  uses mGraySubmat (submat of mYuv) as a gray input frame image
     */
    public int getFrameLine() {
        // ガウシアンぼかし
        Imgproc.GaussianBlur(mGraySubmat, mIntermediateMat, new Size(3, 3), 0, 0);
        // 二値化
        Imgproc.adaptiveThreshold(mIntermediateMat, mIntermediateMat, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 7, 4.0);
        // Mosaic 除去
        Imgproc.morphologyEx(mIntermediateMat, mIntermediateMat, Imgproc.MORPH_OPEN, new Mat(), new Point(-1, -1), 1);
        // 白背景黒文字に変換
        Core.bitwise_not(mIntermediateMat, mIntermediateMat);

        // Inverting makes dark ink the non-zero foreground traced by findContours. The binary
        // image is the same mat that fncFindFrameLine overwrites with the whitened gray frame when
        // it succeeds.
        return fncFindFrameLine(mIntermediateMat, mContours, mVertex, mGraySubmat);
    }

    /**
     * Traces outer contours, keeps the one with the largest area and approximates it by a polygon;
     * only a convex quadrilateral gives 0. Its corners are written to the mVertex array in a fixed
     * order, and mIntermediateMat receives the gray image with the outside set to 255. The
     * parameters mVertex and mGraySubmat shadow the fields of the same names, and getFrameLine
     * passes those fields.
     */
    private int fncFindFrameLine(Mat binaryMat, List contours, Point[] mVertex, Mat mGraySubmat) {
        Imgproc.findContours(binaryMat, contours, Mat.zeros(new Size(5,5),CvType.CV_8UC1), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_TC89_L1);
        // No outer contour at all yields -1.
        if (contours.size() <= 0) {
            return -1;
        } else {
            double contourArea, maxArea = 0d;
            int max_idx = 0;
            // Compares against the running maximum and removes the loser until one contour is
            // left. Only a strictly larger area wins, so among equal areas the earlier contour
            // stays. Example with areas [5, 9, 3]: 5 becomes the maximum; 9 at index 1 wins and
            // index 0 is removed, giving [9, 3]; then 3 loses and is removed, leaving [9].
            while(contours.size() != 1) {
                if (maxArea < Imgproc.contourArea((Mat)(contours.get(max_idx)))) {
                    maxArea = Imgproc.contourArea((Mat)(contours.get(max_idx)));
                    // The new maximum sits at index max_idx; the old one at index 0 is removed
                    // (none on the first contour), so the next candidate to compare is at index 1.
                    if (max_idx == 1) contours.remove(0);
                    max_idx = 1;
                } else {
                    contours.remove(max_idx);
                }
            }

            List<Point> polyPoint = new ArrayList<Point>();
            Mat curve = (Mat)contours.get(0);
            contourArea = Imgproc.contourArea(curve);
            MatOfPoint2f approxCurve2f = new MatOfPoint2f();
            // The tolerance grows with the contour's size. A 500x500 outline has area 250000, so
            // the tolerance is sqrt(250000) * 0.06 = 30 pixels, which lets a slightly bent edge
            // still collapse to one side.
            Imgproc.approxPolyDP(new MatOfPoint2f(((MatOfPoint) curve).toArray()), approxCurve2f, Math.sqrt(contourArea) * 0.06, true);
            approxCurve2f.convertTo(mApproxCurve, CvType.CV_32S);
            Converters.Mat_to_vector_Point(mApproxCurve, polyPoint);
            // The approximated polygon has one point per row, so total() is its vertex count.
            long nPolyVertex = mApproxCurve.total();
            // For example, a pentagon returns 10005. puzzleRecognition only checks for 0.
            if (nPolyVertex != 4) {
                // 四角形ではない
                return 10000 + (int)nPolyVertex;
            } else {
                // A concave four-point shape is rejected with -2 before its corners are used.
                if (!Imgproc.isContourConvex(new MatOfPoint(polyPoint.toArray(new Point[0])))) {
                    // 凸図形ではない
                    return -2;
                }
            }

            // 角表点を Mat から Point 配列に変換 (二次元 → 一次元)
            int[] temp = new int[8];
            // The approximated curve was converted to int pairs above.
            mApproxCurve.get(0, 0, temp);
            // Five slots: the last repeats the first so the area sum below can close the polygon
            // with pCurveStart[i + 1].
            Point[] pCurveStart = new Point[5];
            for (int j = 0; j < 4; j++) {
                pCurveStart[j] = new Point();
                pCurveStart[j].x = temp[j * 2];
                pCurveStart[j].y = temp[j * 2 + 1];
            }
            pCurveStart[4] = pCurveStart[0].clone();

            // 角表点の順番は 0 → 1 → 2 → 3 → 0 の順とする
            // 左上から時計回り
            // 面積 >= 0 なら左上からの順番
            // 面積 < 0 なら右上⇔左下表点入れ替え
            double minimum = 0d;
            int min_idx = 0;
            double area = 0d;
            double xMin = 0d;
            double yMin = 0d;
            for (int i = 0; i < 4; i++) {
                // Trapezoid sum whose sign shows the traversal direction. For (0,0), (1,0), (1,1),
                // (0,1), which runs clockwise on screen with y downward, the terms are 0, 0, -2
                // and 0, so area is -2.
                area += (pCurveStart[i].y + pCurveStart[i + 1].y)
                        * (pCurveStart[i + 1].x - pCurveStart[i].x);
                // (xMin, yMin) is the top-left corner of the bounding box. The vertex closest to
                // it becomes the first corner.
                if (i == 0 || pCurveStart[i].x < xMin) {
                    xMin = pCurveStart[i].x;
                }
                if (i == 0 || pCurveStart[i].y < yMin) {
                    yMin = pCurveStart[i].y;
                }
            }
            // (xMin, yMin) に一番近い Point を検索
            for (int i = 0; i < 4; i++) {
                // Squared distance is enough for choosing the nearest vertex. On ties, the earlier
                // vertex is kept because the comparison is strict.
                double dist = (pCurveStart[i].x - xMin) * (pCurveStart[i].x - xMin)
                        + (pCurveStart[i].y - yMin) * (pCurveStart[i].y - yMin);
                if (i == 0 || dist < minimum) {
                    minimum = dist;
                    min_idx = i;
                }
            }
            // Both branches yield the order top-left, bottom-left, bottom-right, top-right. For
            // the clockwise square above, min_idx is 0 and indices 0, 3, 2, 1 give (0,0), (0,1),
            // (1,1), (1,0). fncFrameNormalize's destination corners follow this same order.
            if (area < 0) {
                for (int i = 0; i < 4; i++) {
                    // Reverses the traversal starting at min_idx, so the vertices are always
                    // stored in the same winding regardless of the contour direction; (8 + min_idx
                    // - i) stays non-negative because i is at most 3.
                    mVertex[i] = pCurveStart[(8 + min_idx - i) % 4].clone();
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    // Here the contour already runs in the wanted direction, so it is only rotated
                    // to start at min_idx.
                    mVertex[i] = pCurveStart[(i + min_idx) % 4].clone();
                }
            }
            // 認識した四角形外部を白色に変更
            Mat outsideMask = Mat.zeros(mGraySubmat.rows(), mGraySubmat.cols(), 0);
            Core.bitwise_not(outsideMask, outsideMask);
            Imgproc.drawContours(outsideMask, contours, -1, new Scalar(0, 0, 0, 255), -1);
            // The result goes to the field mIntermediateMat, which is the same mat that held the
            // binary input.
            Core.max(mGraySubmat, outsideMask, mIntermediateMat);
            return 0;
        }
    }

    /**
     * Warps the outline corners in the mVertex array onto the square (60,60)-(600,600) of a
     * 660x660 image, giving an upright, evenly scaled puzzle. It then clips every pixel to the
     * brightest value found in the middle cell and stores the result in mNormalizeFrame. mVertex
     * must be in the corner order set by fncFindFrameLine.
     */
    private void fncFrameNormalize(Mat grayFrame, Point[] mVertex) {
        Mat trans_mat, warpedImg;
        float[] src = new float[8];
        float[] dst = new float[8];

        // Inverting before the warp and again after it makes the zero border that warpPerspective
        // fills outside the source come out as 255, matching the whitened outside.
        Core.bitwise_not(grayFrame, mIntermediateMat);

        for (int i = 0; i < 4; i++) {
            src[i * 2] = (float) mVertex[i].x;
            src[i * 2 + 1] = (float) mVertex[i].y;
        }
        // Destinations in the same order as mVertex: top-left (60,60), bottom-left (60,600),
        // bottom-right (600,600), top-right (600,60).
        dst[0] = SQUARE_UNIT_SIZE; dst[1] = SQUARE_UNIT_SIZE;
        dst[2] = SQUARE_UNIT_SIZE; dst[3] = SQUARE_UNIT_SIZE * 10;
        dst[4] = SQUARE_UNIT_SIZE * 10; dst[5] = SQUARE_UNIT_SIZE * 10;
        dst[6] = SQUARE_UNIT_SIZE * 10; dst[7] = SQUARE_UNIT_SIZE;

        Mat src_mat = new Mat(4, 2, CvType.CV_32F);
        src_mat.put(0, 0, src);
        Mat dst_mat = new Mat(4, 2, CvType.CV_32F);
        dst_mat.put(0, 0, dst);

        trans_mat = Imgproc.getPerspectiveTransform(src_mat, dst_mat);
        warpedImg = new Mat(SQUARE_FRAME_SIZE, SQUARE_FRAME_SIZE, mIntermediateMat.type());
        Imgproc.warpPerspective(mIntermediateMat, warpedImg, trans_mat, warpedImg.size(), Imgproc.INTER_LINEAR);
        Core.bitwise_not(warpedImg, warpedImg);

        Mat subMat1 = new Mat();
        // Rows and columns 300 to 360 are the middle cell of the nine-by-nine grid, unit 5 of the
        // eleven units.
        warpedImg.submat(SQUARE_UNIT_SIZE * 5, SQUARE_UNIT_SIZE * 6, SQUARE_UNIT_SIZE * 5, SQUARE_UNIT_SIZE * 6).copyTo(subMat1);
        Mat hData = new Mat();
        // Reducing by maximum over rows and then over columns leaves a 1x1 mat holding the
        // brightest pixel of that cell.
        Core.reduce(subMat1, hData, 0, Core.REDUCE_MAX);
        Mat vData = new Mat();
        Core.reduce(hData, vData, 1, Core.REDUCE_MAX);
        List<Byte> data = new ArrayList<Byte>();
        Converters.Mat_to_vector_uchar(vData, data);
        // Masking with 0xff turns Java's signed byte into 0..255.
        int paperLevel = data.get(0) & 0xff;
        Mat temp1 = Mat.ones(SQUARE_FRAME_SIZE, SQUARE_FRAME_SIZE, 0);
        // The ones matrix multiplied by itself with scale paperLevel is a constant image of
        // paperLevel, so the minimum clips brighter pixels. For example, with a paper level of
        // 200, a pixel of 230 becomes 200 while 120 stays 120.
        Core.min(warpedImg, temp1.mul(temp1, paperLevel), mNormalizeFrame);
    }

    /**
     * Finds line segments in mNormalizeNega and splits them into near-horizontal and near-vertical
     * sets. Collinear segments are labeled and joined into polylines, then ten grid lines per
     * direction are picked and their crossings built. Returns false when either direction lacks
     * four center-passing lines, when either direction does not account for ten lines, or when the
     * crossings cannot all be filled.
     */
    private boolean fncComputeLines(int width, int height, double linewidth) {
        boolean good = true;
        Mat lines = new Mat();
        // The search runs on the inverted binary image, where ink is non-zero, with 1-pixel and
        // 1-degree steps.
        Imgproc.HoughLinesP(mNormalizeNega, lines, 1, Math.PI / 180, THRESHOLD, MINLINELENGTH, MAXLINEGAP);
        ArrayList foundLines = new ArrayList();
        ArrayList foundLines2 = new ArrayList();
        for(int i = 0; i < lines.rows(); i++) {
            FoundLines inst = new FoundLines();
            inst.label = 0;
            double[] vec = lines.get(i, 0);
            double x1 = vec[0], y1 = vec[1], x2 = vec[2], y2 = vec[3];
            double dx = x2 - x1, dy = y2 - y1;
            // Steep segments are stored with x and y swapped, so every later step treats vertical
            // lines as if they were horizontal. For example, (100,50)-(104,300) has |dx| = 4 <
            // |dy| = 250 and is stored as pt1 (50,100), pt2 (300,104). Both sets are ordered so
            // that pt1.x <= pt2.x.
            if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                if (dy < 0) {
                    inst.pt1.x = y2; inst.pt1.y = x2;
                    inst.pt2.x = y1; inst.pt2.y = x1;
                } else {
                    inst.pt1.x = y1; inst.pt1.y = x1;
                    inst.pt2.x = y2; inst.pt2.y = x2;
                }
                foundLines2.add(inst);
            } else {
                if (dx < 0) {
                    inst.pt1.x = x2; inst.pt1.y = y2;
                    inst.pt2.x = x1; inst.pt2.y = y1;
                } else {
                    inst.pt1.x = x1; inst.pt1.y = y1;
                    inst.pt2.x = x2; inst.pt2.y = y2;
                }
                foundLines.add(inst);
            }
        }
        // Resetting gives each call fresh tables: 0 entries and the -1000 marker for unknown
        // crossings.
        for(int i = 0; i < 10; i++) {
            mCombineTableH[i] = 0;
            mCombineTableV[i] = 0;
            for(int j = 0; j < 10; j++) {
                mCrossX[i][j] = -1000;
                mCrossY[i][j] = -1000;
            }
        }
        Object[] tempArray = foundLines.toArray();
        // Labeling has to come before sorting. CompareLines orders by label first, which places
        // each straight line's segments next to each other by starting x, as fncCombine and
        // fncMakePolyline expect.
        fncLabeling(tempArray, linewidth);
        Arrays.sort(tempArray, new CompareLines());
        mFoundLinesH = new FoundLines[tempArray.length];
        for(int i = 0; i < tempArray.length; i++) {
            mFoundLinesH[i] = new FoundLines();
            mFoundLinesH[i].Copy((FoundLines)tempArray[i]);
        }

        tempArray = foundLines2.toArray();
        fncLabeling(tempArray, linewidth);
        Arrays.sort(tempArray, new CompareLines());
        mFoundLinesV = new FoundLines[tempArray.length];
        for(int i = 0; i < tempArray.length; i++) {
            mFoundLinesV[i] = new FoundLines();
            mFoundLinesV[i].Copy((FoundLines)tempArray[i]);
        }

        // Each joined line's center is its position where it crosses coordinate 330, the middle of
        // the other axis.
        mCombineLinesH = fncCombine(mFoundLinesH, width / 2);
        mCombineLinesV = fncCombine(mFoundLinesV, height / 2);

        // CompareCombine puts center-passing lines first, so the first index with passCenter false
        // equals their count. For example, flags true, true, true, false give 3.
        mNotCenterH = mCombineLinesH.length;
        for(int i = 0; i < mCombineLinesH.length; i++) {
            if (mCombineLinesH[i].passCenter == false) {
                mNotCenterH = i;
                break;
            }
        }
        mNotCenterV = mCombineLinesV.length;
        for(int i = 0; i < mCombineLinesV.length; i++) {
            if (mCombineLinesV[i].passCenter == false) {
                mNotCenterV = i;
                break;
            }
        }
        // fncCheckRuledLine reads combineLines[notCenterLine - 1] and needs two outer lines plus
        // inner candidates, so fewer than four in either direction ends recognition.
        if (mNotCenterH < 4 || mNotCenterV < 4) {
            return false;
        }
        // Ten means the two outer lines and eight inner positions, each one either found or
        // counted as missing.
        int gridcountH = fncCheckRuledLine(mCombineLinesH, mNotCenterH, mCombineTableH);
        int gridcountV = fncCheckRuledLine(mCombineLinesV, mNotCenterV, mCombineTableV);
        if(gridcountH != 10 || gridcountV != 10) {
            return false;
        } else {
            // Besides computing the crossings, this call cuts the 81 cells and decides
            // mFrameRotation.
            good = fncCrossRuledLine();
        }
        return good;
    }

    /*
     *  fncLabeling : give the same label to line segments lying on the same straight line
     */
    private void fncLabeling(Object[] foundLines, double linewidth){
        // Gives segments that lie on one straight line the same label. Each pair is tested
        // according to how their x ranges relate: separated on either side, overlapping at either
        // end, or one inside the other. Extrapolated heights must agree within linewidth when the
        // segments overlap, and within 1.5 * linewidth across a gap. A match merges the two
        // groups, so labels can chain across many segments.
        FoundLines obj0, obj1;
        double baseX, baseY;
        double compX, compY;
        int notice_idx, label = 0, label2;
        int i, j, k;
        // With linewidth 5.0, segments are joined across gaps up to 100 with the strict error
        // check, or up to 250 using the midpoint check; the endpoint tolerance is 7.5 for gaps and
        // 5 for overlaps.
        double target, precision = linewidth * 50, blockcheck = linewidth * 20;
        double error1, error2, dist2;
        // An unlabeled segment opens a new label. A later segment that passes a test receives
        // label2; if it already carried a label, every segment with that label is relabeled,
        // merging the two groups.
        for(i = 0; i < foundLines.length; i++) {
            obj0 = (FoundLines)foundLines[i]; label2 = obj0.label;
            if (obj0.label == 0) {
                label += 1;
                obj0.label = label;
                label2 = obj0.label;
            }
            // Every segment has pt1.x <= pt2.x. The slope terms below therefore divide by a
            // positive run for any segment of nonzero length.
            baseX = obj0.pt1.x; baseY = obj0.pt1.y;
            notice_idx = i + 1;
            for(j = notice_idx; j < foundLines.length; j++) {
                obj1 = (FoundLines)foundLines[j];
                // Segments already in obj0's group need no test.
                if(obj1.label != obj0.label) {
                    compX = obj1.pt1.x; compY = obj1.pt1.y;
                    // Here obj1 lies wholly to the left of obj0. Example: obj0 (100,200)-(200,202)
                    // and obj1 (20,199)-(80,200) have a gap of 20 <= 100. obj0's line at x = 80
                    // gives 200.4 against 200, and obj1's line at x = 100 gives 200.33 against
                    // 200. Both are within 7.5, so the segments join.
                    if (obj1.pt2.x <= baseX) {
                        dist2 = baseX - obj1.pt2.x;
                        if (dist2 <= blockcheck) {
                            error2 = obj0.pt2.y - (obj0.pt2.y - baseY) * (obj0.pt2.x - obj1.pt2.x) / (obj0.pt2.x - baseX) - obj1.pt2.y;
                            error2 = (error2 < 0 ? -error2 : error2);
                            if(error2 <= (linewidth * 1.5)) {
                                error1 = obj1.pt2.y - (obj1.pt2.y - compY) * (obj1.pt2.x - baseX) / (obj1.pt2.x - compX) - baseY;
                                error1 = (error1 < 0 ? -error1 : error1);
                                if(error1 <= (linewidth * 1.5)) {
                                    if (obj1.label != 0) {
                                        // notice_idx is reused here to hold the old label being
                                        // replaced. Every segment carrying it, anywhere in the
                                        // array, takes label2.
                                        notice_idx = obj1.label;
                                        for(k = 0; k < foundLines.length; k++) {
                                            if(((FoundLines)foundLines[k]).label == notice_idx) {
                                                ((FoundLines)foundLines[k]).label = label2;
                                            }
                                        }
                                    } else obj1.label = label2;
                                }
                            }
                        } else if (dist2 <= precision) {
                            // For gaps above 100 and up to 250, only the midpoint is tested. Both
                            // lines are extended to the middle of the gap, and their heights there
                            // must agree within 7.5. For example, with a gap from 80 to 280 both
                            // are evaluated at x = 180.
                            target = (baseX + obj1.pt2.x) * 0.5;
                            error2 = obj0.pt2.y - (obj0.pt2.y - baseY) * (obj0.pt2.x - target) / (obj0.pt2.x - baseX)
                                    - (obj1.pt2.y - (obj1.pt2.y - compY) * (obj1.pt2.x - target) / (obj1.pt2.x - compX));
                            error2 = (error2 < 0 ? -error2 : error2);
                            if(error2 <= (linewidth * 1.5)) {
                                if (obj1.label != 0) {
                                    notice_idx = obj1.label;
                                    for(k = 0; k < foundLines.length; k++) {
                                        if(((FoundLines)foundLines[k]).label == notice_idx) {
                                            ((FoundLines)foundLines[k]).label = label2;
                                        }
                                    }
                                } else obj1.label = label2;
                            }
                        }
                    } else if (obj1.pt2.x <= obj0.pt2.x) {
                        // obj1 ends inside obj0's range and starts before it, so the two overlap
                        // at obj0's left end. Overlaps use the tighter tolerance of linewidth (5)
                        // rather than 1.5 times it.
                        if (compX < baseX) {
                            error2 = obj0.pt2.y - (obj0.pt2.y - baseY) * (obj0.pt2.x - obj1.pt2.x) / (obj0.pt2.x - baseX) - obj1.pt2.y;
                            error2 = (error2 < 0 ? -error2 : error2);
                            if(error2 <= linewidth) {
                                error1 = obj1.pt2.y - (obj1.pt2.y - compY) * (obj1.pt2.x - baseX) / (obj1.pt2.x - compX) - baseY;
                                error1 = (error1 < 0 ? -error1 : error1);
                                if(error1 <= linewidth) {
                                    if (obj1.label != 0) {
                                        notice_idx = obj1.label;
                                        for(k = 0; k < foundLines.length; k++) {
                                            if(((FoundLines)foundLines[k]).label == notice_idx) {
                                                ((FoundLines)foundLines[k]).label = label2;
                                            }
                                        }
                                    } else obj1.label = label2;
                                }
                            }
                        } else {
                            // obj1 lies entirely within obj0's x range, so both of obj1's
                            // endpoints are checked against obj0's line.
                            error2 = obj0.pt2.y - baseY;
                            dist2 = obj0.pt2.x - baseX;
                            error1 = obj0.pt2.y - (obj0.pt2.x - compX) * error2 / dist2 - compY;
                            error1 = (error1 < 0 ? -error1 : error1);
                            if(error1 <= linewidth) {
                                error1 = obj0.pt2.y - error2 * (obj0.pt2.x - obj1.pt2.x) / dist2 - obj1.pt2.y;
                                error1 = (error1 < 0 ? -error1 : error1);
                                if(error1 <= linewidth) {
                                    if (obj1.label != 0) {
                                        notice_idx = obj1.label;
                                        for(k = 0; k < foundLines.length; k++) {
                                            if(((FoundLines)foundLines[k]).label == notice_idx) {
                                                ((FoundLines)foundLines[k]).label = label2;
                                            }
                                        }
                                    } else obj1.label = label2;
                                }
                            }
                        }
                    } else if (compX < baseX) {
                        // obj1 spans past both ends of obj0, so obj0's endpoints are checked
                        // against obj1's line instead.
                        error2 = obj1.pt2.y - compY;
                        dist2 = obj1.pt2.x - compX;
                        error1 = obj1.pt2.y - (obj1.pt2.x - baseX) * error2 / dist2 - baseY;
                        error1 = (error1 < 0 ? -error1 : error1);
                        if(error1 <= linewidth) {
                            error1 = obj1.pt2.y - error2 * (obj1.pt2.x - obj0.pt2.x) / dist2 - obj0.pt2.y;
                            error1 = (error1 < 0 ? -error1 : error1);
                            if(error1 <= linewidth) {
                                if (obj1.label != 0) {
                                    notice_idx = obj1.label;
                                    for(k = 0; k < foundLines.length; k++) {
                                        if(((FoundLines)foundLines[k]).label == notice_idx) {
                                            ((FoundLines)foundLines[k]).label = label2;
                                        }
                                    }
                                } else obj1.label = label2;
                            }
                        }
                    } else if(compX < obj0.pt2.x) {
                        // obj1 overlaps obj0's right end. obj1's start is checked on obj0's line,
                        // and obj0's end on obj1's line.
                        error2 = obj0.pt2.y - (obj0.pt2.y - baseY) * (obj0.pt2.x - compX) / (obj0.pt2.x - baseX) - compY;
                        error2 = (error2 < 0 ? -error2 : error2);
                        if(error2 <= linewidth) {
                            error1 = obj1.pt2.y - (obj1.pt2.y - compY) * (obj1.pt2.x - obj0.pt2.x) / (obj1.pt2.x - compX) - obj0.pt2.y;
                            error1 = (error1 < 0 ? -error1 : error1);
                            if(error1 <= linewidth) {
                                if (obj1.label != 0) {
                                    notice_idx = obj1.label;
                                    for(k = 0; k < foundLines.length; k++) {
                                        if(((FoundLines)foundLines[k]).label == notice_idx) {
                                            ((FoundLines)foundLines[k]).label = label2;
                                        }
                                    }
                                } else obj1.label = label2;
                            }
                        }
                    } else {
                        // obj1 lies wholly to the right. The same 100 and 250 gap limits apply as
                        // on the left, measured from obj0's end.
                        dist2 = compX - obj0.pt2.x;
                        if(dist2 <= blockcheck) {
                            error2 = obj0.pt2.y - (obj0.pt2.y - baseY) * (obj0.pt2.x - compX) / (obj0.pt2.x - baseX) - compY;
                            error2 = (error2 < 0 ? -error2 : error2);
                            if(error2 <= (linewidth * 1.5)) {
                                error1 = obj1.pt2.y - (obj1.pt2.y - compY) * (obj1.pt2.x - obj0.pt2.x) / (obj1.pt2.x - compX) - obj0.pt2.y;
                                error1 = (error1 < 0 ? -error1 : error1);
                                if(error1 <= (linewidth * 1.5)) {
                                    if (obj1.label != 0) {
                                        notice_idx = obj1.label;
                                        for(k = 0; k < foundLines.length; k++) {
                                            if(((FoundLines)foundLines[k]).label == notice_idx) {
                                                ((FoundLines)foundLines[k]).label = label2;
                                            }
                                        }
                                    } else obj1.label = label2;
                                }
                            }
                        } else if(dist2 <= precision) {
                            target = (compX + obj0.pt2.x) * 0.5;
                            error2 = obj0.pt2.y - (obj0.pt2.y - baseY) * (obj0.pt2.x - target) / (obj0.pt2.x - baseX)
                                    - (obj1.pt2.y - (obj1.pt2.y - compY) * (obj1.pt2.x - target) / (obj1.pt2.x - compX));
                            error2 = (error2 < 0 ? -error2 : error2);
                            if(error2 <= (linewidth * 1.5)) {
                                if (obj1.label != 0) {
                                    notice_idx = obj1.label;
                                    for(k = 0; k < foundLines.length; k++) {
                                        if(((FoundLines)foundLines[k]).label == notice_idx) {
                                            ((FoundLines)foundLines[k]).label = label2;
                                        }
                                    }
                                } else obj1.label = label2;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns each run of equally labeled segments into one CombineLines with a polyline and a
     * center at coordinate Center. The result is sorted with center-passing lines first and then
     * by center. A straight synthetic line is added at 60 or 600 when no found line lies near that
     * outline edge, so the outer grid lines always exist.
     */
    private CombineLines[] fncCombine(FoundLines[] inputFoundLines, double Center) {
        int i, label = 0;
        ArrayList arrayCombineLines = new ArrayList();
        CombineLines fCombineLines = new CombineLines();
        CombineLines[] combineLines;
        fCombineLines.ruledLine = false; fCombineLines.skip = 0;
        boolean first = false;
        for(i = 0; i < inputFoundLines.length; i++) {
            // Labels start at 1 while label starts at 0, so the first segment always opens a run.
            // Each label change closes the previous run, with toIdx exclusive.
            if(label != inputFoundLines[i].label) {
                if(first == true) {
                    fCombineLines.toIdx = i;

                    fncMakePolyline(inputFoundLines, fCombineLines, Center);

                    // The clone copies array references, but fncMakePolyline assigns new arrays on
                    // each call, so every stored line keeps its own polyline.
                    arrayCombineLines.add(fCombineLines.clone());
                }
                fCombineLines.fromIdx = i; first = true;
                label = inputFoundLines[i].label;
            }
        }
        if(first == true) {
            fCombineLines.toIdx = i;

            fncMakePolyline(inputFoundLines, fCombineLines, Center);

            arrayCombineLines.add(fCombineLines.clone());
        }

        Object[] finalArray = arrayCombineLines.toArray();
        Arrays.sort(finalArray, new CompareCombine());
        boolean addTopLine = false, addBottomLine = false;
        int totalLineInt = 0, extraLineInt = 0;
        // With no lines at all, both outline edges are added. That gives two lines, which is too
        // few to pass the later checks.
        if(finalArray.length <= 0) {
            addTopLine = true;
            addBottomLine = true;
        }
        if(!addTopLine) {
            // 108 is 60 + 48, which is 0.8 of a cell inside the top edge. If the first line lies
            // lower than that, the top edge is taken as not found.
            if(((CombineLines)finalArray[0]).center > 108) {
                addTopLine = true;
            }
        }
        if(!addBottomLine) {
            i = finalArray.length - 1;
            // Searches backward for the last center-passing line. If there is none, or it lies
            // above 552 (600 - 48), a bottom edge is added.
            while(i >= 0 && ((CombineLines)finalArray[i]).passCenter == false) {
                i -= 1;
            }
            if(i < 0 || ((CombineLines)finalArray[i]).center < 552) {
                addBottomLine = true;
            }
        }
        totalLineInt = finalArray.length;
        if(addTopLine == true) extraLineInt += 1;
        if(addBottomLine == true) extraLineInt += 1;
        totalLineInt += extraLineInt;
        combineLines = new CombineLines[totalLineInt];

        int posIdx = 0;
        if(addTopLine == true) {
            // fromIdx -1 marks a line not built from segments. It runs straight from x = 60 to 600
            // at y = 60, and passCenter is true so it sorts and counts like a found grid line.
            fCombineLines.fromIdx = -1; fCombineLines.toIdx = -1;
            fCombineLines.passCenter = true;
            fCombineLines.center = 2 * SQUARE_UNIT_HALF;
            fCombineLines.polylineX = new double[2];
            fCombineLines.polylineX[0] = SQUARE_UNIT_HALF * 2;
            fCombineLines.polylineX[1] = SQUARE_UNIT_HALF * 20;
            fCombineLines.polylineY = new double[2];
            fCombineLines.polylineY[0] = fCombineLines.center;
            fCombineLines.polylineY[1] = fCombineLines.center;
            fCombineLines.lengthX = fCombineLines.polylineX[1] - fCombineLines.polylineX[0];
            combineLines[0] = new CombineLines();
            combineLines[0] = fCombineLines.clone();
            posIdx = 1;
        }
        for(i = 0; i < finalArray.length; i++) {
            // The bottom edge goes just before the first non-passing line. Since every passing
            // line lies above 552, this keeps the passing block sorted by center.
            if(addBottomLine == true && ((CombineLines)finalArray[i]).passCenter == false) {
                fCombineLines.fromIdx = -1; fCombineLines.toIdx = -1;
                fCombineLines.passCenter = true;
                fCombineLines.center = SQUARE_UNIT_HALF * 20;
                fCombineLines.polylineX = new double[2];
                fCombineLines.polylineX[0] = SQUARE_UNIT_HALF * 2;
                fCombineLines.polylineX[1] = SQUARE_UNIT_HALF * 20;
                fCombineLines.polylineY = new double[2];
                fCombineLines.polylineY[0] = fCombineLines.center;
                fCombineLines.polylineY[1] = fCombineLines.center;
                fCombineLines.lengthX = fCombineLines.polylineX[1] - fCombineLines.polylineX[0];
                combineLines[posIdx] = new CombineLines();
                combineLines[posIdx] = fCombineLines.clone();
                posIdx++;
                addBottomLine = false;
            }
            combineLines[posIdx] = new CombineLines();
            combineLines[posIdx] = ((CombineLines)finalArray[i]).clone();
            posIdx++;
        }
        // Reached when every line passes the center, so the bottom edge becomes the last entry.
        if(addBottomLine == true) {
            fCombineLines.fromIdx = -1; fCombineLines.toIdx = -1;
            fCombineLines.passCenter = true;
            fCombineLines.center = SQUARE_UNIT_HALF * 20;
            fCombineLines.polylineX = new double[2];
            fCombineLines.polylineX[0] = SQUARE_UNIT_HALF * 2;
            fCombineLines.polylineX[1] = SQUARE_UNIT_HALF * 20;
            fCombineLines.polylineY = new double[2];
            fCombineLines.polylineY[0] = fCombineLines.center;
            fCombineLines.polylineY[1] = fCombineLines.center;
            fCombineLines.lengthX = fCombineLines.polylineX[1] - fCombineLines.polylineX[0];
            combineLines[posIdx] = new CombineLines();
            combineLines[posIdx] = fCombineLines.clone();
        }
        return combineLines;
    }

    /**
     * One joined grid line. fromIdx and toIdx bound its segment run, with -1 for synthetic lines.
     * center is its height at the middle column; lengthX is the x span of its polyline; ruledLine
     * marks a chosen grid line; skip counts missing grid lines that follow it.
     */
    class CombineLines implements Cloneable {
        int fromIdx, toIdx;
        int skip;
        boolean passCenter;
        double center;
        double[] polylineX;
        double[] polylineY;
        double lengthX;
        boolean ruledLine;
        @Override
        public CombineLines clone() {
            CombineLines n = new CombineLines();
            try { n = (CombineLines)super.clone(); }
            catch (CloneNotSupportedException e) { }
            return n;
        }
    }

    /**
     * Orders center-passing lines before the rest, then by ascending center.
     */
    class CompareCombine implements Comparator {
        @Override
        public int compare(Object obj_a, Object obj_b) {
            int a = (((CombineLines)obj_a).passCenter ? 0:1) - (((CombineLines)obj_b).passCenter ? 0:1);
            if(a != 0) return a;
            double b = ((CombineLines)obj_a).center - ((CombineLines)obj_b).center;
            if (b > 0) {
                return 1;
            } else if (b < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Chains the segments of one label, sorted by pt1.x with the longer one first on ties, into a
     * polyline running left to right. It then finds the line's height at baseX, or extrapolates
     * it, and marks passCenter when the polyline spans baseX or is at least 180 long.
     * combineLines.fromIdx and toIdx must already be set.
     */
    private void fncMakePolyline(FoundLines[] foundLines, CombineLines combineLines, double baseX) {
        int start = combineLines.fromIdx;
        int lastX = 0, foundX  = 0;
        int mbase = combineLines.fromIdx;
        int len = combineLines.toIdx - combineLines.fromIdx;
        // Flags are relative to fromIdx. Entry 0 is the first segment, which starts farthest left
        // and is the longest among equal starts.
        boolean processed[] = new boolean[len];
        ArrayList<Double> polyLineX = new ArrayList();
        double xStart, yStart, xLast, yLast;
        ArrayList<Double> polyLineY = new ArrayList();
        double xFound, xFoundEnd;
        xStart = foundLines[start].pt1.x;
        yStart = foundLines[start].pt1.y;
        polyLineX.add(xStart); polyLineY.add(yStart);
        xLast = foundLines[start].pt2.x;
        yLast = foundLines[start].pt2.y;
        polyLineX.add(xLast); polyLineY.add(yLast);
        processed[0] = true;
        while(true) {
            // look for the segment overlapping the current end that reaches farthest right
            lastX = 0; foundX = 0; xFound = 0;
            // Candidates start at or before the current end. Those ending at or before it add
            // nothing and are dropped; among the rest, the one reaching farthest right is kept and
            // earlier picks are dropped.
            for(int m = 1; m < len; m++) {
                if(processed[m]) continue;
                if(foundLines[mbase + m].pt1.x <= xLast) {
                    if(foundLines[mbase + m].pt2.x <= xLast) {
                        processed[m] = true;
                        continue;
                    }
                    if(lastX > 0) {
                        if(foundLines[mbase + m].pt2.x > xFound) {
                            processed[lastX] = true;
                            lastX = m;
                            xFound = foundLines[mbase + m].pt2.x;
                        } else {
                            processed[m] = true;
                            continue;
                        }
                    } else {
                        lastX = m;
                        xFound = foundLines[mbase + m].pt2.x;
                    }
                }
            }
            if(lastX > 0) {
                xStart = foundLines[mbase + lastX].pt2.x;
                // When the part beyond the current end is less than a fifth of the segment's
                // length, the previous end point is removed. The new end then replaces it instead
                // of adding a bend. Example: current end 100 and segment 20..110 give 10 * 5 = 50
                // < 90, so it is replaced; segment 50..150 gives 250 < 100, false, so a point is
                // added.
                if((xStart - xLast) * 5 < xStart - foundLines[mbase + lastX].pt1.x) {
                    polyLineX.remove(polyLineX.size() - 1);
                    polyLineY.remove(polyLineY.size() - 1);
                }
                yStart = foundLines[mbase + lastX].pt2.y;

                // Only the segment's right end is appended, so the polyline runs straight from the
                // previous end to it.
                polyLineX.add(xStart); polyLineY.add(yStart);
                processed[lastX] = true;
                xLast = xStart;
                continue;
            } else {
                foundX = 0; xFound = 10000; xFoundEnd = 0;
            }
            // no overlap: jump to the next segment starting leftmost
            for(int m = 1; m < len; m++) {
                // With no overlap, the unprocessed segment that starts farthest left is chosen. On
                // equal starts the longer one is kept and the shorter one is dropped.
                if(processed[m]) continue;
                if(foundLines[mbase + m].pt1.x < xFound) {
                    foundX = m; xFound = foundLines[mbase + m].pt1.x; xFoundEnd = foundLines[mbase + m].pt2.x;
                } else if(foundLines[mbase + m].pt1.x == xFound) {
                    if(foundLines[mbase + m].pt2.x > xFoundEnd) {
                        if(foundX > 0) {
                            if(foundLines[mbase + m].pt2.x > xFoundEnd) {
                                processed[foundX] = true;
                                foundX = m;
                                xFoundEnd = foundLines[mbase + m].pt2.x;
                            } else {
                                processed[m] = true;
                                continue;
                            }
                        } else {
                            foundX = m;
                            xFound = foundLines[mbase + m].pt1.x;
                            xFoundEnd = foundLines[mbase + m].pt2.x;
                        }
                    } else processed[m] = true;
                }
            }
            if(foundX > 0) {
                // The polyline bridges the gap straight to this segment's right end. The loop
                // stops once no unprocessed segment is left.
                xStart = foundLines[mbase + foundX].pt2.x;
                yStart = foundLines[mbase + foundX].pt2.y;
                polyLineX.add(xStart); polyLineY.add(yStart);
                processed[foundX] = true; xLast = xStart;
            } else break;
        }
        len = polyLineX.size();
        combineLines.polylineX = new double[len];
        for(int m = 0; m < len; m++) {
            combineLines.polylineX[m] = polyLineX.get(m).doubleValue();
        }
        // lengthX is the span from the first to the last x of the polyline.
        combineLines.lengthX = combineLines.polylineX[len - 1] - combineLines.polylineX[0];
        len = polyLineY.size();
        combineLines.polylineY = new double[len];
        for(int m = 0; m < len; m++) {
            combineLines.polylineY[m] = polyLineY.get(m).doubleValue();
        }
        combineLines.passCenter = false;
        for(int m = 1; m < len; m++) {
            // Interpolates the height on the polyline piece that spans baseX. For example, a piece
            // from (100,200) to (400,206) at baseX 330 gives 206 - 6 * 70 / 300 = 204.6.
            if(combineLines.polylineX[m - 1] <= baseX && combineLines.polylineX[m] >= baseX) {
                combineLines.center = combineLines.polylineY[m] - (combineLines.polylineY[m] - combineLines.polylineY[m - 1])
                        * (combineLines.polylineX[m] - baseX) / (combineLines.polylineX[m] - combineLines.polylineX[m - 1]);
                combineLines.passCenter = true;
                break;
            }
        }
        if(combineLines.passCenter == false) {
            // Without a spanning piece, the first piece is extended if the polyline lies right of
            // baseX, otherwise the last piece. A polyline at least 180 long still counts as
            // passing.
            if(combineLines.polylineX[0] >= baseX) {
                combineLines.center = combineLines.polylineY[1] - (combineLines.polylineY[1] - combineLines.polylineY[0])
                        * (combineLines.polylineX[1] - baseX) / (combineLines.polylineX[1] - combineLines.polylineX[0]);
            } else {
                combineLines.center = combineLines.polylineY[len - 1] - (combineLines.polylineY[len - 1] - combineLines.polylineY[len - 2])
                        * (combineLines.polylineX[len - 1] - baseX) / (combineLines.polylineX[len - 1] - combineLines.polylineX[len - 2]);
            }
            if(combineLines.lengthX >= SQUARE_UNIT_SIZE * 3) combineLines.passCenter = true;
        }
    }

    /**
     * Chooses eight inner grid lines between the first and last center-passing lines, which are
     * always taken as the outer lines. It picks lines near the expected even spacing, then long
     * lines, and then records wide gaps as missing lines in skip. Writes the ten line entries into
     * combineLinesIdx only when eight are accounted for, and returns that count plus 2.
     */
    private int fncCheckRuledLine(CombineLines[] combineLines, int notCenterLine, int[] combineLinesIdx) {
        double fromLineX = combineLines[0].center;
        double toLineX = combineLines[notCenterLine - 1].center;
        double gap, target, error, minError;
        double tolerance;
        int targetIdx;
        // The expected spacing splits the outer distance into nine cells. Outer lines at 60 and
        // 600 give a gap of 60 and a tolerance of 12.
        gap = (toLineX - fromLineX) / (3 * 3);
        tolerance = 0.2 * gap;
        combineLines[0].ruledLine = true;
        combineLines[notCenterLine - 1].ruledLine = true;
        int ruledCount = 0;
        // pick the line nearest to each expected grid position
        for(int i = 1; i < (3 * 3); i++) {
            // Targets are from + i * gap. With the example, the target for i = 3 is 240, and only
            // an unchosen line within 12 of it can be picked, the nearest one winning.
            target = i * gap + fromLineX;
            targetIdx = 0;
            minError = 0;
            for(int j = 1; j < notCenterLine - 1; j++) {
                if(combineLines[j].ruledLine != true) {
                    error = combineLines[j].center - target;
                    error = (error < 0 ? -error : error);
                    if(error < tolerance && (targetIdx == 0 || error < minError)) {
                        targetIdx = j;
                        minError = error;
                    }
                }
            }
            if(targetIdx > 0) {
                combineLines[targetIdx].ruledLine = true;
                ruledCount += 1;
            }
        }
        // long lines are taken as ruled lines too
        if(ruledCount < 8) {
            // Lines at least three cells long are taken as grid lines even when they are off the
            // expected spacing, but only until eight are chosen.
            for(int i = 1; i < notCenterLine - 1 && ruledCount < 8; i++) {
                if(combineLines[i].ruledLine != true && combineLines[i].lengthX >= SQUARE_UNIT_SIZE * 3) {
                    combineLines[i].ruledLine = true;
                    ruledCount += 1;
                }
            }
        }
        // wide gaps between ruled lines stand for missing lines
        if(ruledCount < 8) {
            int notYetRuled = 8 - ruledCount;
            int nonRuled = 1;
            int divideCount;
            for(int i = 1; i < notCenterLine; i++) {
                if(combineLines[i].ruledLine != true) {
                    nonRuled += 1;
                } else {
                    // nonRuled counts the lines since the last ruled one plus one, so i - nonRuled
                    // is the previous ruled line.
                    error = combineLines[i].center - combineLines[i - nonRuled].center;
                    if(error > gap + tolerance) {
                        // The missing count is the rounded number of gaps minus one. For example,
                        // ruled lines at 60 and 180 with gap 60 give 120 > 72 and (int)(2 + 0.5) -
                        // 1 = 1. The count is capped at what is still needed.
                        divideCount = (int)((error / gap) + 0.5) - 1;
                        if(divideCount >= notYetRuled) {
                            combineLines[i - nonRuled].skip = notYetRuled;
                            ruledCount += notYetRuled;
                            break;
                        } else if(divideCount > 0) {
                            combineLines[i - nonRuled].skip = divideCount;
                            notYetRuled -= divideCount;
                            ruledCount += divideCount;
                        }
                    }
                    nonRuled = 1;
                }
            }
        }
        if(ruledCount == 8) {
            int tableCount = 0;
            // The table lists lines in order, so each entry's position is its grid index. Every
            // missing line takes the slot right after the ruled line that precedes it.
            for(int i = 0; i < notCenterLine; i++) {
                if(combineLines[i].ruledLine == true) {
                    combineLinesIdx[tableCount] = i;
                    tableCount += 1;
                    if(combineLines[i].skip > 0) {
                        targetIdx = i + 1;
                        while(targetIdx < notCenterLine) {
                            if(combineLines[targetIdx].ruledLine == true) break;
                            ++targetIdx;
                        }
                        // missing line entry: skip count, next ruled line index and this line index packed in one int
                        int foundIdx = ((combineLines[i].skip) << 24)
                                | (targetIdx << 12)
                                | i;
                        for(int j = 0; j < combineLines[i].skip; j++) {
                            combineLinesIdx[tableCount] = foundIdx;
                            foundIdx += 0x10000000;
                            tableCount += 1;
                        }
                    }
                }
            }
        }
        // ruledCount never exceeds 8 by construction, so 10 means every grid line is accounted
        // for.
        return (ruledCount + 2);
    }

    /**
     * Fills the 10x10 crossing table in several stages. Found lines are intersected directly;
     * remaining crossings are interpolated along horizontal lines, then vertical lines, then
     * horizontal lines again, and finally filled from neighbours. It then warps each of the 81
     * cells to 64x64 and votes on the page rotation from ink shapes, setting mFrameRotation.
     * Returns false unless all 100 crossings were filled.
     */
    private boolean fncCrossRuledLine() {
        int findCount;
        // The outline corners are fixed at the normalized corners and counted, so the count starts
        // at 4.
        int totalCrossCount = 4;
        // 30 is half a cell, the slack allowed when a crossing falls just beyond a line's ends.
        double margin = 30;
        int targetIdx;
        mCrossX[0][0] = 2 * SQUARE_UNIT_HALF;
        mCrossY[0][0] = 2 * SQUARE_UNIT_HALF;
        mCrossX[0][(10 - 1)] = 2 * SQUARE_UNIT_HALF + 9 * SQUARE_UNIT_SIZE;
        mCrossY[0][(10 - 1)] = 2 * SQUARE_UNIT_HALF;
        mCrossX[(10 - 1)][0] = 2 * SQUARE_UNIT_HALF;
        mCrossY[(10 - 1)][0] = 2 * SQUARE_UNIT_HALF + 9 * SQUARE_UNIT_SIZE;
        mCrossX[(10 - 1)][(10 - 1)] = 2 * SQUARE_UNIT_HALF + 9 * SQUARE_UNIT_SIZE;
        mCrossY[(10 - 1)][(10 - 1)] = 2 * SQUARE_UNIT_HALF + 9 * SQUARE_UNIT_SIZE;
        // intersections of found horizontal and vertical ruled lines
        for(int i = 0; i < 10; i++) {
            // Missing horizontal lines have no polyline, so their crossings are left for the later
            // passes.
            if((mCombineTableH[i] & 0x0f000000) != 0) continue;
            CombineLines finalLines = mCombineLinesH[mCombineTableH[i]];
            int last = finalLines.polylineX.length - 1;
            int baseSegment = 0;
            double[] baseLinePolyX = finalLines.polylineX;
            double[] baseLinePolyY = finalLines.polylineY;
            // Starting estimate of the crossing's image y. It is refined after each vertical line
            // is crossed.
            double baseY = baseLinePolyY[0];
            for(int j = 0; j < 10; j++) {
                if((mCombineTableV[j] & 0x0f000000) != 0) continue;
                // Crossings already known, such as the four corners, are kept.
                if(mCrossX[i][j] >= -999) continue;
                CombineLines tempLines = mCombineLinesV[mCombineTableV[j]];
                int tempLast = tempLines.polylineX.length - 1;
                double[] tempLinePolyX = tempLines.polylineX;
                double[] tempLinePolyY = tempLines.polylineY;
                findCount = 0;
                // In a vertical line's polyline, x holds image y. This finds the piece that covers
                // baseY, clamped to the last piece.
                while(findCount < tempLast - 1) {
                    if(tempLinePolyX[findCount + 1] >= baseY) break;
                    ++findCount;
                }
                // A vertical line that ends more than 30 short of this horizontal line does not
                // cross it.
                if(tempLinePolyX[findCount] - baseY > margin) continue;
                if(baseY - tempLinePolyX[findCount + 1] > margin) continue;
                // The vertical line's image x at height baseY gives the column where the lines
                // cross.
                double crossX = (tempLinePolyY[findCount + 1] - tempLinePolyY[findCount])
                        * (baseY - tempLinePolyX[findCount])
                        / (tempLinePolyX[findCount + 1] - tempLinePolyX[findCount]) + tempLinePolyY[findCount];
                // baseSegment only moves forward, which depends on columns being visited in
                // increasing x order.
                while(baseSegment < last - 1) {
                    if(baseLinePolyX[baseSegment + 1] >= crossX) break;
                    ++baseSegment;
                }
                // baseY is updated to the horizontal line's height at this crossing, so the
                // next vertical line starts from a nearby height.
                baseY = (baseLinePolyY[baseSegment + 1] - baseLinePolyY[baseSegment])
                        * (crossX - baseLinePolyX[baseSegment])
                        / (baseLinePolyX[baseSegment + 1] - baseLinePolyX[baseSegment])
                        + baseLinePolyY[baseSegment];
                if(baseLinePolyX[baseSegment] - crossX > margin) continue;
                if(crossX - baseLinePolyX[baseSegment + 1] > margin) continue;
                double hX1 = baseLinePolyX[baseSegment];
                double hY1 = baseLinePolyY[baseSegment];
                double hX2 = baseLinePolyX[baseSegment + 1];
                double hY2 = baseLinePolyY[baseSegment + 1];
                // vertical lines hold swapped coordinates
                double vX1 = tempLinePolyY[findCount];
                double vY1 = tempLinePolyX[findCount];
                double vX2 = tempLinePolyY[findCount + 1];
                double vY2 = tempLinePolyX[findCount + 1];
                double hdx = hX2 - hX1;
                double hdy = hY2 - hY1;
                double vdx = vX2 - vX1;
                double vdy = vY2 - vY1;
                // Exact intersection of the two pieces. For example, horizontal (0,10)-(100,10)
                // and vertical (50,0)-(50,100) give det = 10000 and the crossing (50,10).
                double cross1 = hdx * vdy;
                double cross2 = vdx * hdy;
                double det = cross1 - cross2;
                mCrossX[i][j] = (cross1 * vX1 - cross2 * hX1 + hdx * vdx * (hY1 - vY1)) / det;
                mCrossY[i][j] = (cross1 * hY1 - cross2 * vY1 + hdy * vdy * (vX1 - hX1)) / det;
                totalCrossCount += 1;
            }
        }
        // interpolate missing intersections along horizontal lines, then vertical lines, then horizontal lines again
        for(int pass = 0; ; pass++) {
            for(int i = 0; i < 10; i++) {
                if((mCombineTableH[i] & 0x0f000000) != 0) continue;
                for(int j = 0; j < 10; j++) {
                    if(mCrossX[i][j] >= -999) continue;
                    targetIdx = j - 1;
                    while (targetIdx >= 0 && mCrossX[i][targetIdx] < -999) {--targetIdx;}
                    findCount = j + 1;
                    while (findCount < 10 && mCrossX[i][findCount] < -999) {++findCount;}
                    if((targetIdx < 0) || (findCount >= 10)) continue;
                    // The x is interpolated by index between the nearest known crossings in the
                    // row. Known x values of 120 at column 2 and 240 at column 5 give 160 for
                    // column 3.
                    double movedX = (mCrossX[i][findCount] - mCrossX[i][targetIdx]) * (j - targetIdx) / (findCount - targetIdx)
                            + mCrossX[i][targetIdx];
                    CombineLines finalLines = mCombineLinesH[mCombineTableH[i]];
                    // The interpolated x must lie within the line's span plus 30 on each side.
                    // Outside that, the line cannot supply a height.
                    if(!((finalLines.polylineX[0] - margin) <= movedX
                            && (finalLines.polylineX[0] + finalLines.lengthX + margin) >= movedX)) continue;
                    findCount = 1;
                    while (findCount < finalLines.polylineX.length - 1) {
                        if (finalLines.polylineX[findCount] >= movedX) break;
                        ++findCount;
                    }
                    mCrossX[i][j] = movedX;
                    // The y is read off the horizontal polyline at the interpolated x, extending
                    // the end pieces when needed.
                    mCrossY[i][j] = (finalLines.polylineY[findCount] - finalLines.polylineY[findCount - 1])
                            * (movedX - finalLines.polylineX[findCount - 1])
                            / (finalLines.polylineX[findCount] - finalLines.polylineX[findCount - 1])
                            + finalLines.polylineY[findCount - 1];
                    totalCrossCount += 1;
                }
            }
            if(pass > 0) break;
            // This pass fills crossings on missing horizontal lines. For each found vertical line,
            // y is interpolated between the nearest known rows and x is read off that vertical
            // line.
            for(int j = 0; j < 10; j++) {
                if((mCombineTableV[j] & 0x0f000000) != 0) continue;
                for(int i = 0; i < 10; i++) {
                    if(mCrossX[i][j] >= -999) continue;
                    targetIdx = i - 1;
                    while (targetIdx >= 0 && mCrossY[targetIdx][j] < -999) {--targetIdx;}
                    findCount = i + 1;
                    while (findCount < 10 && mCrossY[findCount][j] < -999) {++findCount;}
                    if((targetIdx < 0) || (findCount >= 10)) continue;
                    double movedY = (mCrossY[findCount][j] - mCrossY[targetIdx][j]) * (i - targetIdx) / (findCount - targetIdx)
                            + mCrossY[targetIdx][j];
                    CombineLines finalLines = mCombineLinesV[mCombineTableV[j]];
                    if(!((finalLines.polylineX[0] - margin) <= movedY
                            && (finalLines.polylineX[0] + finalLines.lengthX + margin) >= movedY)) continue;
                    findCount = 1;
                    while (findCount < finalLines.polylineX.length - 1) {
                        if (finalLines.polylineX[findCount] >= movedY) break;
                        ++findCount;
                    }
                    // The vertical polyline stores image x in its y values, so x is interpolated
                    // from them at height movedY.
                    mCrossX[i][j] = (finalLines.polylineY[findCount] - finalLines.polylineY[findCount - 1])
                            * (movedY - finalLines.polylineX[findCount - 1])
                            / (finalLines.polylineX[findCount] - finalLines.polylineX[findCount - 1])
                            + finalLines.polylineY[findCount - 1];
                    mCrossY[i][j] = movedY;
                    totalCrossCount += 1;
                }
            }
        }
        // fill remaining intersections from neighbours, starting at the last row and column
        for(int a = 0; a < 10; a++) {
            // Rows are visited in the order 9, 0, 1, ..., 8, and columns the same way. This stage
            // covers crossings where both lines are missing or a line's span check failed.
            int i = (a + 9) % 10;
            for(int b = 0; b < 10; b++) {
                int j = (b + 9) % 10;
                if(mCrossX[i][j] >= -999) continue;
                int left = j - 1;
                while (left >= 0 && mCrossX[i][left] < -999) {--left;}
                int right = j + 1;
                while (right < 10 && mCrossX[i][right] < -999) {++right;}
                int up = i - 1;
                while (up >= 0 && mCrossY[up][j] < -999) {--up;}
                int down = i + 1;
                while (down < 10 && mCrossY[down][j] < -999) {++down;}
                double movedX, movedY;
                // x comes from the row if known crossings lie on both sides, otherwise from the
                // column, otherwise it is copied from the nearest crossing above or below. y
                // follows the mirror rule. For example, with (3,4) and (5,4) at y 180 and 300, a
                // crossing at (4,4) gets y = 240.
                if(left >= 0 && right < 10) {
                    movedX = (mCrossX[i][right] - mCrossX[i][left]) * (j - left) / (right - left) + mCrossX[i][left];
                } else if(up >= 0 && down < 10) {
                    movedX = (mCrossX[down][j] - mCrossX[up][j]) * (i - up) / (down - up) + mCrossX[up][j];
                } else if(up >= 0) {
                    movedX = mCrossX[up][j];
                } else if(down < 10) {
                    movedX = mCrossX[down][j];
                } else continue;
                if(up >= 0 && down < 10) {
                    movedY = (mCrossY[down][j] - mCrossY[up][j]) * (i - up) / (down - up) + mCrossY[up][j];
                } else if(left >= 0 && right < 10) {
                    movedY = mCrossY[i][left] + (mCrossY[i][right] - mCrossY[i][left]) * (j - left) / (right - left);
                } else if(left >= 0) {
                    movedY = mCrossY[i][left];
                } else if(right < 10) {
                    movedY = mCrossY[i][right];
                } else continue;
                mCrossX[i][j] = movedX;
                mCrossY[i][j] = movedY;
                totalCrossCount += 1;
            }
        }
        // Every crossing is filled at most once, so 100 means the whole table is known.
        if(totalCrossCount != 100) {
            return false;
        }

        double edgeSq, oppositeEdgeSq;
        int extentX, extentY, maxExtent, minExtent;
        int corner = 0, square = 0;
        float cellCorners[] = new float[8];
        Mat src_mat = new Mat(4, 2, CvType.CV_32F);
        Mat dst_mat = new Mat(4, 2, CvType.CV_32F);
        // Destination corners run top-left, bottom-left, bottom-right, top-right, 6 pixels outside
        // the cell image. A 60-pixel cell maps to 76 output pixels, so about 4.7 source pixels of
        // each edge fall outside the 64x64 result.
        dst_mat.put(0, 0, new float[] { -LINE_THICK, -LINE_THICK, -LINE_THICK, NUMBER_UNIT_SIZE + LINE_THICK,
                NUMBER_UNIT_SIZE + LINE_THICK, NUMBER_UNIT_SIZE + LINE_THICK, NUMBER_UNIT_SIZE + LINE_THICK, -LINE_THICK });
        for (int j = 0; j < 9; j++) {
          for (int k = 0; k < 9; k++) {
            // Source corners in the same order: crossing (j,k) is the top-left corner, (j+1,k)
            // bottom-left, (j+1,k+1) bottom-right, (j,k+1) top-right.
            cellCorners[0] = (float) mCrossX[j][k];
            cellCorners[1] = (float) mCrossY[j][k];
            cellCorners[2] = (float) mCrossX[(j + 1)][k];
            cellCorners[3] = (float) mCrossY[(j + 1)][k];
            cellCorners[4] = (float) mCrossX[(j + 1)][(k + 1)];
            cellCorners[5] = (float) mCrossY[(j + 1)][(k + 1)];
            cellCorners[6] = (float) mCrossX[j][(k + 1)];
            cellCorners[7] = (float) mCrossY[j][(k + 1)];
            src_mat.put(0, 0, cellCorners);

            Mat transMat = Imgproc.getPerspectiveTransform(src_mat, dst_mat);
            int unitIdx = j * 9 + k;
            mNumberUnit[unitIdx] = new Mat(NUMBER_UNIT_SIZE, NUMBER_UNIT_SIZE, mNormalizeFrame.type());
            // Nearest-neighbour sampling keeps the binary ink values from being blended by
            // interpolation.
            Imgproc.warpPerspective(mNormalizeNega, mNumberUnit[unitIdx], transMat, mNumberUnit[unitIdx].size(), Imgproc.INTER_NEAREST);

            Mat hData = new Mat();
            Mat vData = new Mat();
            List<Byte> data = new ArrayList<Byte>();
            // The maximum over rows gives one value per column, and their average measures the
            // inked width. For example, 40 inked columns average 159, and 159 * 64 / 255 = 39. The
            // next two reductions measure the inked height the same way.
            Core.reduce(mNumberUnit[unitIdx], hData, 0, Core.REDUCE_MAX);
            Core.reduce(hData, vData, 1, Core.REDUCE_AVG);
            Converters.Mat_to_vector_uchar(vData, data);
            extentX = (data.get(0) & 0xff) * NUMBER_UNIT_SIZE / 255;
            Core.reduce(mNumberUnit[unitIdx], hData, 1, Core.REDUCE_MAX);
            Core.reduce(hData, vData, 0, Core.REDUCE_AVG);
            Converters.Mat_to_vector_uchar(vData, data);
            extentY = (data.get(0) & 0xff) * NUMBER_UNIT_SIZE / 255;
            if(extentX > extentY) {
               maxExtent = extentX; minExtent = extentY;
            } else {
               maxExtent = extentY; minExtent = extentX;
            }
            // Only ink between 37 and 54 pixels on its long side and at least 6 on its short side
            // votes. For example, 40 by 28 adds one to square because it is wider than tall.
            if(maxExtent >= 37 && maxExtent <= 54 && minExtent >= 6) {
                if(extentX > extentY) { ++square; } else { ++corner; }
            }
          }
        }
        // The rotation is changed only when the vote disagrees with the camera rotation. The
        // mVertex edge lengths then choose between the two remaining turns.
        mFrameRotation = mRotation;
        if(corner < square) {
            if(mRotation == 0 || mRotation == 180) {
                // Compares the left edge (top-left to bottom-left) with the right edge (top-right
                // to bottom-right). A longer left edge selects 270, otherwise 90.
                edgeSq = (mVertex[1].x - mVertex[0].x) * (mVertex[1].x - mVertex[0].x)
                        + (mVertex[1].y - mVertex[0].y) * (mVertex[1].y - mVertex[0].y);
                oppositeEdgeSq = (mVertex[3].x - mVertex[2].x) * (mVertex[3].x - mVertex[2].x)
                        + (mVertex[3].y - mVertex[2].y) * (mVertex[3].y - mVertex[2].y);
                if(edgeSq > oppositeEdgeSq) mFrameRotation = 270; else mFrameRotation = 90;
            }
        } else if(corner != 0) {
            if(mRotation == 90 || mRotation == 270) {
                // Compares the top edge (top-left to top-right) with the bottom edge (bottom-right
                // to bottom-left). A longer top edge selects 180, otherwise 0.
                edgeSq = (mVertex[0].x - mVertex[3].x) * (mVertex[0].x - mVertex[3].x)
                        + (mVertex[0].y - mVertex[3].y) * (mVertex[0].y - mVertex[3].y);
                oppositeEdgeSq = (mVertex[2].x - mVertex[1].x) * (mVertex[2].x - mVertex[1].x)
                        + (mVertex[2].y - mVertex[1].y) * (mVertex[2].y - mVertex[1].y);
                if(edgeSq > oppositeEdgeSq) mFrameRotation = 180; else mFrameRotation = 0;
            }
        }
        // Transposing and flipping around the vertical axis turns a cell 90 degrees clockwise.
        // Flipping both axes turns it 180 degrees, and transposing then flipping around the
        // horizontal axis turns it 90 degrees counter-clockwise.
        if (mFrameRotation == 90) {
            for(int i = 0; i < 81; i++) {
                Core.flip(mNumberUnit[i].t(), mNumberUnit[i], 1);
            }
        } else if (mFrameRotation == 180) {
            for(int i = 0; i < 81; i++) {
                Core.flip(mNumberUnit[i], mNumberUnit[i], -1);
            }
        } else if (mFrameRotation == 270) {
            for(int i = 0; i < 81; i++) {
                Core.flip(mNumberUnit[i].t(), mNumberUnit[i], 0);
            }
        }
        return true;
    }

    /**
     * One Hough segment with pt1.x <= pt2.x (axes swapped for vertical segments) and its line
     * label, where 0 means not yet labeled. Copy copies the coordinate values into this object's
     * own points.
     */
    class FoundLines {
        Point pt1 = new Point();
        Point pt2 = new Point();
        int label;
        public void Copy(FoundLines source) {
            this.pt1.x = source.pt1.x;
            this.pt1.y = source.pt1.y;
            this.pt2.x = source.pt2.x;
            this.pt2.y = source.pt2.y;
            this.label = source.label;
        }
    }
    /**
     * Orders segments by label, then by ascending pt1.x, then by descending pt2.x, so among equal
     * starts the longer segment comes first.
     */
    class CompareLines implements Comparator {
        @Override
        public int compare(Object obj_a, Object obj_b) {
            int a = ((FoundLines)obj_a).label - ((FoundLines)obj_b).label;
            if (a != 0) return a;
            double b = ((FoundLines)obj_a).pt1.x - ((FoundLines)obj_b).pt1.x;
            if (b > 0) {
                return 1;
            } else if (b < 0) {
                return -1;
            } else {
                b = ((FoundLines)obj_b).pt2.x - ((FoundLines)obj_a).pt2.x;
                if (b > 0) {
                    return 1;
                } else if (b < 0) {
                    return -1;
                } else return 0;
            }
        }
    }

    /**
     * A box with non-positive height, which fncCleanHistogram returns when it finds no usable ink,
     * gives 0 for an empty cell. Any other box is matched by fncRecogNumber.
     */
    private byte fncFindNumber(int idx) {
        Rect box;
        byte number;

        box = fncCleanHistogram(idx);

        if (box.height <= 0) {
            number = 0;
        } else {
            number = fncRecogNumber(box, idx);
        }

        return number;
    }

    /**
     * Finds the bounding box of a cell's main ink mark using row and column averages. Each round
     * keeps the densest block, cuts faint marks beyond blank gaps near the edges, caps the size,
     * and masks out everything else on a working copy. Rounds repeat, up to ten, until nothing
     * changes. Returns a box of size -64 by -64 when the ink is too small or too far off center.
     */
    private Rect fncCleanHistogram(int idx) {
        boolean fatalError = false;
        boolean recheckRows = true;
        boolean erase;
        int i, j, k, re, recount, best, from, to;
        Mat mask;
        Mat vData = new Mat();
        Mat subMat1;
        List<Byte> hInfo = new ArrayList<Byte>();
        List<Byte> vInfo = new ArrayList<Byte>();
        int[] fromH = new int[32];
        int[] toH = new int[32];
        int[] blockSum = new int[32];
        int xStart = NUMBER_UNIT_SIZE, xEnd = -1;
        int yStart = NUMBER_UNIT_SIZE, yEnd = -1;

        // Masks only touch this copy. fncRecogNumber later averages the unmasked cell inside the
        // returned box.
        subMat1 = mNumberUnit[idx].clone();
        for(i = 0; i < 10; i++) {
            // vertical histogram
            Core.reduce(subMat1, vData, 1, Core.REDUCE_AVG);
            // Averaging along dimension 1 gives one value per row in a 64x1 column. A row counts
            // as empty only if its average rounds to 0.
            Converters.Mat_to_vector_uchar(vData, vInfo);
            yEnd = vInfo.size();
            for (yStart = 0; yStart < yEnd && vInfo.get(yStart) == 0; yStart++) {}
            yEnd--;
            for (; yEnd >= 0 && vInfo.get(yEnd) == 0; yEnd--) {}
            // The inked rows must span at least 22. A span of 21 gives 63 < 64 and ends as an
            // empty cell.
            if(yStart > yEnd || (yEnd - yStart) * 3 < NUMBER_UNIT_SIZE) {
                fatalError = true;
                break;
            }
            // split into blocks separated by more than 5 empty rows
            recount = 0;
            // Blocks are split at runs of at least six empty rows. fromH and toH hold each block's
            // first and last row.
            fromH[0] = yStart;
            for(j = yStart + 1; j <= yEnd; j = k + 1) {
                if(vInfo.get(j) == 0) {
                    for (k = j + 1; k <= yEnd && vInfo.get(k) == 0; k++) {}
                    if(k > j + 5) {
                        toH[recount] = j - 1;
                        ++recount;
                        fromH[recount] = k;
                    }
                } else {
                    k = j;
                }
            }
            toH[recount] = yEnd;
            recount += 1;
            best = 0;
            // With several blocks, the one with the largest row-average sum is kept. With one
            // block, best stays 0.
            if(recount >= 2) {
                int maxSum = 0;
                for (j = 0; j < recount; j++) {
                    blockSum[j] = 0;
                    for(k = fromH[j]; k <= toH[j]; k++) {
                        blockSum[j] = blockSum[j] + (vInfo.get(k) & 0xff);
                    }
                    if(blockSum[j] > maxSum) {
                        maxSum = blockSum[j];
                        best = j;
                    }
                }
            }
            to = toH[best];
            from = fromH[best];
            k = 0;
            // Scans down from the top, weighting each row by (row + 8) >> 3: 1 for rows 0 to 7, 2
            // for rows 8 to 15, and so on. If an empty row comes before the weighted total exceeds
            // 200, everything above the next inked row is cut. For example, rows 3 and 4 at 20
            // each, row 5 empty and ink from row 9 set the start to 9.
            while(k <= 200 && from < to) {
                re = (vInfo.get(from) & 0xff);
                if(re != 0) {
                    k = k + re * ((from + 8) >> 3);
                    ++from;
                } else {
                    while(++from < to && vInfo.get(from) == 0) {}
                    fromH[best] = from;
                    recount = 100;
                    break;
                }
            }
            from = fromH[best];
            to = toH[best];
            k = 0;
            // The bottom scan is the mirror image, with weight (71 - row) >> 3: 1 for rows 63 down
            // to 56, and 2 from row 55.
            while(k <= 200 && to > from) {
                re = (vInfo.get(to) & 0xff);
                if(re != 0) {
                    k = k + re * ((71 - to) >> 3);
                    --to;
                } else {
                    while(--to > from && vInfo.get(to) == 0) {}
                    toH[best] = to;
                    recount = 100;
                    break;
                }
            }
            to = toH[best];
            // The height is capped at 52 rows by dropping, one at a time, the end row with the
            // lower average, the bottom one on ties. For example, rows 5 to 60 lose four rows.
            re = to - from - 51;
            if(re > 0) {
                for (; re > 0; re--) {
                    if((vInfo.get(from) & 0xff) < (vInfo.get(to) & 0xff)) {
                        from++;
                    } else {
                        to--;
                    }
                }
                fromH[best] = from;
                toH[best] = to;
                recount = 100;
            }
            // Trimming can leave the block too short, which again means no usable digit.
            if((toH[best] - fromH[best]) * 3 < NUMBER_UNIT_SIZE) {
                fatalError = true;
                break;
            }
            // recount below 2 means one block with no cut. After a previous round that cut nothing
            // new, recheckRows is false and the loop stops.
            if(recount < 2) {
                if(!recheckRows) {
                    break;
                }
                erase = false;
            } else {
                // The filled rectangle includes both corner points, so rows fromH..toH across all
                // 64 columns survive the AND.
                mask = Mat.zeros(subMat1.rows(), subMat1.cols(), 0);
                Rect area = new Rect(0, fromH[best], NUMBER_UNIT_SIZE - 1, toH[best] - fromH[best]);
                Imgproc.rectangle(mask, area.tl(), area.br(), new Scalar(255), -1);
                Core.bitwise_and(subMat1, mask, subMat1);
                erase = true;
            }

            // horizontal histogram
            Core.reduce(subMat1, vData, 0, Core.REDUCE_AVG);
            // Averaging along dimension 0 gives a 1x64 row. It is transposed to a column before
            // conversion, like the row histogram.
            Converters.Mat_to_vector_uchar(vData.t(), hInfo);
            xEnd = hInfo.size();
            for (xStart = 0; xStart < xEnd && hInfo.get(xStart) == 0; xStart++) {}
            xEnd--;
            for (; xEnd >= 0 && hInfo.get(xEnd) == 0; xEnd--) {}
            // The ink must reach column 16 and start no later than column 48, so marks confined to
            // a side quarter are rejected.
            if(xStart > xEnd || xEnd * 4 < NUMBER_UNIT_SIZE || xStart * 4 > (NUMBER_UNIT_SIZE * 3)) {
                fatalError = true;
                break;
            }
            // split into blocks separated by more than 4 empty columns
            recount = 0;
            // Columns use a slightly smaller gap: at least five empty columns split blocks.
            fromH[0] = xStart;
            for (j = xStart + 1; j <= xEnd; j = k + 1) {
                if(hInfo.get(j) == 0) {
                    for (k = j + 1; k <= xEnd && hInfo.get(k) == 0; k++) {}
                    if (k > j + 4) {
                        toH[recount] = j - 1;
                        recount += 1;
                        fromH[recount] = k;
                    }
                } else {
                    k = j;
                }
            }
            toH[recount] = xEnd;
            recount += 1;
            best = 0;
            if (recount >= 2) {
                int maxSum = 0;
                for (j = 0; j < recount; j++) {
                    blockSum[j] = 0;
                    for (k = fromH[j]; k <= toH[j]; k++) {
                        blockSum[j] = blockSum[j] + (hInfo.get(k) & 0xff);
                    }
                    if (blockSum[j] > maxSum) {
                        maxSum = blockSum[j];
                        best = j;
                    }
                }
            }
            to = toH[best];
            from = fromH[best];
            k = 0;
            while (k <= 200 && from < to) {
                re = (hInfo.get(from) & 0xff);
                if (re != 0) {
                    k = k + re * ((from + 8) >> 3);
                    ++from;
                } else {
                    while (++from < to && hInfo.get(from) == 0) {}
                    fromH[best] = from;
                    recount = 100;
                    break;
                }
            }
            from = fromH[best];
            to = toH[best];
            k = 0;
            while (k <= 200 && to > from) {
                re = (hInfo.get(to) & 0xff);
                if (re != 0) {
                    k = k + re * ((71 - to) >> 3);
                    --to;
                } else {
                    while (--to > from && hInfo.get(to) == 0) {}
                    toH[best] = to;
                    recount = 100;
                    break;
                }
            }
            to = toH[best];
            // The width is capped at 38 columns, using the same end-dropping rule as the height.
            re = to - from - 37;
            if (re > 0) {
                for (; re > 0; re--) {
                    if ((hInfo.get(from) & 0xff) < (hInfo.get(to) & 0xff)) {
                        from++;
                    } else {
                        to--;
                    }
                }
                fromH[best] = from;
                toH[best] = to;
                recount = 100;
            }
            // The kept column block must still reach the middle half of the cell.
            if ((toH[best] * 4 < NUMBER_UNIT_SIZE)
                    || (fromH[best] * 4 > (NUMBER_UNIT_SIZE * 3))) {
                fatalError = true;
                break;
            }
            // A column cut can change which rows hold ink, so the rows are checked again in the
            // next round.
            if (recount >= 2) {
                mask = Mat.zeros(subMat1.rows(), subMat1.cols(), 0);
                Rect area = new Rect(fromH[best], 0, toH[best] - fromH[best], NUMBER_UNIT_SIZE - 1);
                Imgproc.rectangle(mask, area.tl(), area.br(), new Scalar(255), -1);
                Core.bitwise_and(subMat1, mask, subMat1);
                recheckRows = true;
                continue;
            }
            // After a row cut with no further column cut, one more pass checks the rows; recheckRows
            // false then ends the loop unless something changes.
            if (erase) {
                recheckRows = false;
                continue;
            }
            // Neither direction changed, so the current extents are final.
            break;
        }
        if(fatalError) {
            // These values give width and height of -1 - 64 + 1 = -64, which fncFindNumber reads
            // as an empty cell.
            xStart = NUMBER_UNIT_SIZE; xEnd = -1;
            yStart = NUMBER_UNIT_SIZE; yEnd = -1;
        } else {
            re = hInfo.size();
            mHistogramH = new int[re];
            for (j = 0; j < re; j++) {
                if (j >= xStart && j <= xEnd) {
                    mHistogramH[j] = hInfo.get(j) & 0xff;
                } else {
                    mHistogramH[j] = 0;
                }
            }
            re = vInfo.size();
            mHistogramV = new int[re];
            for (j = 0; j < re; j++) {
                if (j >= yStart && j <= yEnd) {
                    mHistogramV[j] = vInfo.get(j) & 0xff;
                } else {
                    mHistogramV[j] = 0;
                }
            }
        }
        // The box is inclusive of both ends, so width is xEnd - xStart + 1. For example, columns
        // 14 to 49 give width 36.
        return new Rect(xStart, yStart, xEnd - xStart + 1, yEnd - yStart + 1);
    }

    /**
     * Returns 1 for a narrow box without matching. Otherwise it averages the cell over an 8x6 grid
     * and an offset 7x5 grid inside the box, and sums eight 2x2 groups. Each template is scored by
     * the sum of squared differences over all 91 values, and the digit of the lowest score is
     * returned. mRecogNS is set from the eight sums alone.
     */
    private byte fncRecogNumber(Rect hv, int idx) {
        int i, j, k;
        int base_X;
        int base_Y;

        // A box narrower than 0.48 of its height is read as 1. For example, height 48 with width
        // 20 gives 1000 < 1152, while width 24 gives 1200 and goes on to matching.
        if((hv.width * 50) < (hv.height * 24)) {
            mNumberMosaic8 = Mat.zeros(64, 48, mNumberUnit[idx].type());
            mNumberMosaicOdd8 = Mat.zeros(56, 40, mNumberUnit[idx].type());
            mNumberMosaicPat12 = Mat.zeros(36, 36, mNumberUnit[idx].type());
            for(i = 0; i < 13; i++) mScore[i] = mScoreS[i] = 0;
            mRecogNS = 1;
            return 1;
        } else {
            base_X = hv.x; base_Y = hv.y;

            /* **** Block create mosaic (8 x 6 Mosaic) **** */
            double error;
            int initX, finalX, initY, finalY;
            mNumberMosaic = new Mat(8, 6, mNumberUnit[idx].type());
            int count;
            for(i = 0; i < 8; i++) {
              // Block bounds use integer division of the box size. For a box at (20,8) sized
              // 30x48, row i covers y 8 + 6i up to 14 + 6i and column j covers x 20 + 5j up to 25
              // + 5j, so each block averages 30 pixels.
              initY = base_Y + (i * hv.height / 8); finalY = base_Y + ((i + 1) * hv.height / 8);
              for(j = 0; j < 6; j++) {
                error = 0; count = 0;
                initX = base_X + (j * hv.width / 6); finalX = base_X + ((j + 1) * hv.width / 6);
                for (k = initY; k < finalY; k++){
                  for (int l = initX; l < finalX; l++){
                      error = error + mNumberUnit[idx].get(k, l)[0];
                    ++count;
                  }
                }
                mRecogData[i][j] = error / count;
                mNumberMosaic.put(i, j, mRecogData[i][j]);
              }
            }
            // Each sum adds a 2x2 group of blocks. Groups 6 and 7 share rows 6 of columns 4 and 5.
            mRecogDataPat[0] = mRecogData[0][0] + mRecogData[0][1]
                        + mRecogData[1][0] + mRecogData[1][1];
            mRecogDataPat[1] = mRecogData[3][0] + mRecogData[3][1]
                        + mRecogData[4][0] + mRecogData[4][1];
            mRecogDataPat[2] = mRecogData[5][0] + mRecogData[5][1]
                        + mRecogData[6][0] + mRecogData[6][1];
            mRecogDataPat[3] = mRecogData[1][2] + mRecogData[1][3]
                        + mRecogData[2][2] + mRecogData[2][3];
            mRecogDataPat[4] = mRecogData[5][2] + mRecogData[5][3]
                        + mRecogData[6][2] + mRecogData[6][3];
            mRecogDataPat[5] = mRecogData[1][4] + mRecogData[1][5]
                        + mRecogData[2][4] + mRecogData[2][5];
            mRecogDataPat[6] = mRecogData[5][4] + mRecogData[5][5]
                        + mRecogData[6][4] + mRecogData[6][5];
            mRecogDataPat[7] = mRecogData[6][4] + mRecogData[6][5]
                        + mRecogData[7][4] + mRecogData[7][5];
            mNumberMosaicPat = new Mat(3, 3, mNumberUnit[idx].type());
            // The 3x3 display places the eight sums around the edge, as averages. The center entry
            // is 0 because no sum is taken there.
            mNumberMosaicPat.put(0, 0, mRecogDataPat[0] * 0.25);
            mNumberMosaicPat.put(1, 0, mRecogDataPat[1] * 0.25);
            mNumberMosaicPat.put(2, 0, mRecogDataPat[2] * 0.25);
            mNumberMosaicPat.put(0, 1, mRecogDataPat[3] * 0.25);
            mNumberMosaicPat.put(1, 1, 0.0);
            mNumberMosaicPat.put(2, 1, mRecogDataPat[4] * 0.25);
            mNumberMosaicPat.put(0, 2, mRecogDataPat[5] * 0.25);
            mNumberMosaicPat.put(1, 2, mRecogDataPat[6] * 0.25);
            mNumberMosaicPat.put(2, 2, mRecogDataPat[7] * 0.25);

            /* **** Block create mosaic shifted by half a block (7 x 5 Mosaic) **** */
            mNumberMosaicOdd = new Mat(7, 5, mNumberUnit[idx].type());
            for(i = 0; i < 7; i++) {
              // With the same 30x48 box, rows shift by 48 / 16 = 3 pixels and columns by 30 / 16 =
              // 1. The first block covers y 11 to 16 and x 21 to 25.
              initY = base_Y + (i * hv.height / 8) + (hv.height / 16);
              finalY = base_Y + ((i + 1) * hv.height / 8) + (hv.height / 16);
              for(j = 0; j < 5; j++) {
                error = 0; count = 0;
                initX = base_X + (j * hv.width / 6) + (hv.width / 16);
                finalX = base_X + ((j + 1) * hv.width / 6) + (hv.width / 16);
                for (k = initY; k < finalY; k++){
                  for (int l = initX; l < finalX; l++){
                      error = error + mNumberUnit[idx].get(k, l)[0];
                    ++count;
                  }
                }
                mRecogDataOdd[i][j] = error / count;
                mNumberMosaicOdd.put(i, j, mRecogDataOdd[i][j]);
              }
            }
            // Nearest-neighbour enlargement gives 8 pixels per block for both mosaics and 12
            // pixels per entry for the 3x3 pattern.
            mNumberMosaic8 = new Mat(64, 48, mNumberMosaic.type());
            Imgproc.resize(mNumberMosaic, mNumberMosaic8, mNumberMosaic8.size(), 0, 0, Imgproc.INTER_NEAREST);
            mNumberMosaicOdd8 = new Mat(56, 40, mNumberMosaicOdd.type());
            Imgproc.resize(mNumberMosaicOdd, mNumberMosaicOdd8, mNumberMosaicOdd8.size(), 0, 0, Imgproc.INTER_NEAREST);
            mNumberMosaicPat12 = new Mat(36, 36, mNumberMosaicPat.type());
            Imgproc.resize(mNumberMosaicPat, mNumberMosaicPat12, mNumberMosaicPat12.size(), 0, 0, Imgproc.INTER_NEAREST);

            double diff;
            // Each difference is squared. For example, a block at 100 against a template value of
            // 80 adds 400.
            for(int m = 0; m < 13; m++) {
                error = 0;
                for(i = 0; i < 8; i++) for(j = 0; j < 6; j++)
                        { diff = mRecogData[i][j] - mMosaicTable[m][i][j];
                        error = error + diff * diff; }
                for(i = 0; i < 7; i++) for(j = 0; j < 5; j++)
                        { diff = mRecogDataOdd[i][j] - mMosaicTableOdd[m][i][j];
                        error = error + diff * diff; }

                double errorS = 0;
                double error1, error2;
                for(i = 0; i < 8; i++) {
                    error1 = mRecogDataPat[i] - mMosaicTablePat[m][i];
                    error2 = error1 * error1;
                    error = error + error2;
                    errorS = errorS + error2;
                }
                mScore[m] = error;
                mScoreS[m] = errorS;
            }

            // table entries 9, 10 are alternatives for 5, 6 and 11, 12 for 8, 9
            error = mScore[0]; k = 1;
            for(int m = 1; m < 13; m++) {
                // The comparison allows equality, so on equal scores the later template wins.
                // Template 0, which is digit 1, is the starting choice.
                if(mScore[m] <= error) {
                   error = mScore[m];
                   if(m >= 11) {
                       k = m - 3;
                   } else if(m >= 9) {
                       k = m - 4;
                   } else {
                      k = m + 1;
                   }
                }
            }

            // This repeats the selection using only the pattern-sum part of each score.
            int m = 1; mRecogNS = 1;
            error = mScoreS[0];
            for(; m < 13; m++) {
                if(mScoreS[m] <= error) {
                   error = mScoreS[m];
                   if(m >= 11) {
                       mRecogNS = m - 3;
                   } else if(m >= 9) {
                       mRecogNS = m - 4;
                   } else {
                      mRecogNS = m + 1;
                   }
                }
            }
        }
        // The result is 1 to 9, taken from the template with the lowest full score.
        return (byte)k;
    }

}
