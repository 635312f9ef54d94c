/*
 * Solves and explains a 9x9 Sudoku held as per-cell candidate flags. A board is loaded into m_data
 * from the caller's short grid by setSolutionData or setSolutionPuzzleData, and getSolutionData
 * writes placed digits back. searchNextPlay looks for the next hint in stages: single-candidate
 * and only-place checks, then repeated narrowing by setReserved, setTasuki and setNakedTriple
 * (each ending in setDecided), then trial placements judged by finalAnswerTrialAndError; it leaves
 * hint codes in next and candidate masks with an answer digit in action. finalAnswer runs the same
 * steps to fill the whole board, getAllMemo turns the candidates into memo words, and strNextPlay
 * turns one next/action pair into text. The hint cache, the last result and the narrowing history
 * are static and shared by all instances, and history text needs the Context that searchNextPlay
 * stores first.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree.Solution;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Array;
import java.util.Locale;

import jp.gr.java_conf.asatech.android.sudokunextfree.R;

public class Solution {
	/**
	 * Returned by setReserved, setTasuki and setNakedTriple. The narrowing loops stop at once on
	 * RESULT_FOUND, which means setDecided changed flags, and repeat while any step returns
	 * nonzero, so a full pass that changes nothing ends them.
	 */
	static final private int RESULT_UNCHENGED		=	0;	// Not changed.
	static final private int RESULT_CHENGED		=	1;	// Changed
	static final private int RESULT_FOUND		=	2;	// Next play found

	// True reason
	// Simple
	static final private int REASON_RESERVED_HORIZONTAL			=	 1;	//	Reserved
	static final private int REASON_RESERVED_VERTICAL			=	 2;	//	Reserved
	static final private int REASON_RESERVED_BLOCK_H			=	 3;	//	Reserved
	static final private int REASON_RESERVED_BLOCK_V			=	 4;	//	Reserved
	// Complex
	static final private int REASON_TASUKI_HORIZONTAL2			=	 5;	//	Tasuki 2
	static final private int REASON_TASUKI_HORIZONTAL3			=	 6;	//	Tasuki 3
	static final private int REASON_TASUKI_VERTICAL2			=	 7;	//	Tasuki 2
	static final private int REASON_TASUKI_VERTICAL3			=	 8;	//	Tasuki 3
	static final private int REASON_TASUKI_BLOCK2				=	 9;	//	Tasuki 2
	static final private int REASON_TASUKI_BLOCK3				=	10;	//	Tasuki 3
	static final private int REASON_NAKED_TRIPLE_HORIZONTAL3	=	11;	//	Locking 3
	static final private int REASON_NAKED_TRIPLE_HORIZONTAL2	=	12;	//	Locking 2
	static final private int REASON_NAKED_TRIPLE_VERTICAL3		=	13;	//	Locking 3
	static final private int REASON_NAKED_TRIPLE_VERTICAL2		=	14;	//	Locking 2
	static final private int REASON_NAKED_TRIPLE_BLOCK3			=	15;	//	Locking 3
	static final private int REASON_NAKED_TRIPLE_BLOCK2			=	16;	//	Locking 2

	/**
	 * Narrowing log built by addHistoryNarrowing. It is emptied only when searchNextPlay
	 * recomputes rather than answering from its cache, so after a cached answer it still holds the
	 * log of the earlier search.
	 */
	private static String mHistoryNarrowing = "";
	/**
	 * Board state per instance, indexed [x][y]: slot 0 holds the placed digit (0 when empty) and
	 * slots 1 to 9 hold 0 while that digit is still a candidate and 1 once it is ruled out.
	 * setReserved briefly writes 2 and 3 as markers and clears them before it returns.
	 */
	private byte[][][] m_data;
	/**
	 * Copy of m_data taken by searchNextPlay before it searches, compared on the next call to
	 * decide whether the cached hint still applies. Static, so every instance shares this one
	 * cache.
	 */
	private static byte[][][] m_svdata = new byte[9][9][10];
	/**
	 * Cached next and action grids of the last computed hint, indexed [y][x] like the caller's
	 * arrays.
	 */
	private static short[][] m_next = new short[9][9];
	private static short[][] m_answer = new short[9][9];
	/**
	 * Result code of the last searchNextPlay; strNextPlay reads it to choose the
	 * improved-possibles wording when it is positive.
	 */
	private static int m_searchNextPlayResult;
	/**
	 * Set by searchNextPlay and used by addHistoryNarrowing to load its format strings.
	 */
	private Context mContext;
	// Next play codes (m_next), low nibble tells the kind:
	// 0x0101 / 0x0301   Only one candidate left (0x03xx after narrowing)
	// 0x0201 / 0x0401   Only place in the row (0x04xx after narrowing)
	// 0x0202 / 0x0402   Only place in the column
	// 0x0203 / 0x0403   Only place in the block
	// 0x1001 / 0x1002   Found by trial and error
	// 0x2001 / 0x2002   Found by trial and error twice
	// m_answer holds the candidate bits from 0x0010 up and the answer digit in the low nibble.

	public Solution(){
		// All zeros: every cell empty, with all nine digits still candidates.
		m_data = new byte[9][9][10];
	}

	/**
	 * Places digit d (1 to 9) at column x, row y and rules d out across that cell's row, column
	 * and 3x3 block. With chk true it refuses, returning false, when d is already ruled out at
	 * that cell. Every call here passes false, so placement is unconditional and simply overwrites
	 * slot 0.
	 */
	private boolean setData(int x, int y, byte d, boolean chk)
	{
		// If specified data is already exist.
		// It causes fatal error (Usually just only in developing)
		if (chk)
		{
			if (m_data[x][y][d] != 0) return false;
		}

		{	// Push data and keys (SiteData)
			// Ruling out all nine digits in the filled cell keeps it from ever counting as a
			// candidate place in the row, column and block scans.
			m_data[x][y][0] = d;
			for (int i = 1; i < 10; i++)
			{
				m_data[x][y][i] = 1;
			}
		}

		// Set keys around the data
		// Horizontal and Vertical
		for(int xx = 0; xx < 9; xx++)
		{
			m_data[xx][y][d] = 1;
		}
		for(int yy = 0; yy < 9; yy++)
		{
			m_data[x][yy][d] = 1;
		}
		// Block
		int x0 = (x / 3) * 3;
		int y0 = (y / 3) * 3;
		// x0 and y0 are the block's top-left corner: x = 7 gives x0 = 6, so the block spans
		// columns 6 to 8.
		for(int xx = x0; xx < x0 + 3; xx++)
		{
			for (int yy = y0; yy < y0 + 3; yy++)
			{
				m_data[xx][yy][d] = 1;
			}
		}

		return true;
	}

	/**
	 * Fills next with hint codes and action with candidate masks plus an answer digit per cell,
	 * both indexed [y][x]. Returns 9 when solved, -1 on clashing digits or a null action on an
	 * unfinished board, -2 when a cell lost all candidates, 0 or 1 for a hint found by plain
	 * checks or after narrowing, or the code from searchNextPlayTrialAndError. Narrowing writes
	 * into m_data and stays there, so later calls see the narrowed candidates.
	 */
	public int searchNextPlay(short[][] next, short[][] action, Context context)
	{
		mContext = context;
		boolean bNoChange = true;
		// The cache is consulted and refreshed only when action is non-null; with a null action
		// the search always runs.
		if (action != null)
		{
			for(int y = 0; y < 9 && bNoChange; y++)
			{
				for(int x = 0; x < 9 && bNoChange; x++)
				{
					for(int i = 0; i < 10; i++)
					{
						// Any difference in any slot of any cell, including a single candidate
						// flag, counts as a change and forces a fresh search.
						if (m_svdata[x][y][i] != m_data[x][y][i])
						{
							bNoChange = false;
							break;
						}
					}
				}
			}
			// Unchanged board: copy the cached grids out and repeat the stored result without
			// searching again.
			if (bNoChange)
			{
				for(int y = 0; y < 9; y++)
				{
					for(int x = 0; x < 9; x++)
					{
						next[y][x] = m_next[y][x];
						action[y][x] = m_answer[y][x];
					}
				}
				return m_searchNextPlayResult;
			}
			// The snapshot is taken before the narrowing below writes into m_data, so when that
			// narrowing changes flags the next call finds a difference and recomputes.
			for(int y = 0; y < 9; y++)
			{
				for(int x = 0; x < 9; x++)
				{
					for(int i = 0; i < 10; i++)
					{
						m_svdata[x][y][i] = m_data[x][y][i];
					}
				}
			}
		}
		mHistoryNarrowing = "";
		// First try without narrowing. Any result but -99 (nothing found) is final, including -1,
		// -2 and 9, and is cached with the grids.
		int simple_result = searchNextPlaySimple(next, action, false);
		if (simple_result != -99)
		{
			for(int y = 0; y < 9; y++)
			{
				for(int x = 0; x < 9; x++)
				{
					m_next[y][x] = next[y][x];
					m_answer[y][x] = action[y][x];
				}
			}
			m_searchNextPlayResult = simple_result;
			return m_searchNextPlayResult;
		}
		// No simple play found, narrow the candidates
		int updated_reserved;
		int updated_tasuki;
		int updated_naked;
		// Repeat the three narrowing steps, with history logging, until a pass changes nothing or
		// a step reports RESULT_FOUND. The loop must end because every nonzero return means some
		// candidate flag went from 0 to 1, and no step turns a 1 back.
		do {
			updated_reserved = setReserved(true);
			if (updated_reserved == RESULT_FOUND)
			{
				break;
			}
			updated_tasuki = setTasuki(true);
			if (updated_tasuki == RESULT_FOUND)
			{
				break;
			}
			updated_naked = setNakedTriple(true);
		} while(updated_naked != RESULT_FOUND
				&& (updated_reserved != 0 || updated_tasuki != 0 || updated_naked != 0));
		// Second pass on the narrowed candidates; withReserved true gives the 0x3xx and 0x4xx
		// codes that strNextPlay reads.
		int complex_result = searchNextPlaySimple(next, action, true);
		if (complex_result != -99)
		{
			for(int y = 0; y < 9; y++)
			{
				for(int x = 0; x < 9; x++)
				{
					m_next[y][x] = next[y][x];
					m_answer[y][x] = action[y][x];
				}
			}
			// A plain 0 becomes RESULT_CHENGED (1), so strNextPlay, which tests for a positive
			// result, uses the improved-possibles wording.
			m_searchNextPlayResult = (complex_result != 0)? complex_result: RESULT_CHENGED;
			return m_searchNextPlayResult;
		}
		// No complex play found
		complex_result = searchNextPlayTrialAndError(next, action, false);
		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
			{
				m_next[y][x] = next[y][x];
				m_answer[y][x] = action[y][x];
			}
		}
		m_searchNextPlayResult = complex_result;
		return m_searchNextPlayResult;
	}

	public String getHistoryNarrowing() {
		return mHistoryNarrowing;
	}

	/**
	 * Checks the placed digits for clashes, then looks for forced placements on the current
	 * candidates. Returns -1 on a clash or when action is null on an unfinished board, 9 when all
	 * 81 cells are filled, -2 when an empty cell has no candidate, -99 when nothing was found and
	 * 0 otherwise. Each empty cell gets at most one code, from the first rule that fires.
	 */
	public int searchNextPlaySimple(short[][] next, short[][] action, boolean withReserved)
	{
		for(int yi = 0; yi < 9; yi++)
		{
			for(int xi = 0; xi < 9; xi++)
			{
				// next is reset first so codes from an earlier call never survive; action is
				// rebuilt further down only when the board is unfinished and action is given.
				next[yi][xi] = 0;
			}
		}
		// If wrong play exist, return -1.
		boolean bWrongPlay = false;
		boolean not_ready = false;
		for (int yi = 0; yi < 9; yi++)
		{
			for (int xi = 0; xi < 9; xi++)
			{
				// Empty cells have nothing to clash with; not_ready records that the board is
				// unfinished.
				if (m_data[xi][yi][0] == 0)
				{
					not_ready = true;
					continue;
				}
				byte solution = m_data[xi][yi][0];

				// check horizontal line
				for (int xi2 = 0; xi2 < 9; xi2++)
				{
					if ((xi2 != xi))
					{
						if(m_data[xi2][yi][0] == solution)
						{
							// Both cells of a clashing pair get -2, and scanning continues so
							// every clash on the board is marked before returning.
							next[yi][xi] = -2;
							next[yi][xi2] = -2;
							bWrongPlay = true;
						}
					}
				}
				// check vertical line
				for (int yi2 = 0; yi2 < 9; yi2++)
				{
					if ((yi2 != yi) )
					{
						if(m_data[xi][yi2][0] == solution)
						{
							next[yi][xi] = -2;
							next[yi2][xi] = -2;
							bWrongPlay = true;
						}
					}
				}
				// check block
				int y_point_start = yi / 3;
				y_point_start *= 3;
				int x_point_start = xi / 3;
				x_point_start *= 3;
				int yi2, xi2;
				for(yi2 = y_point_start; yi2 < y_point_start + 3; yi2++)
				{
					for(xi2 = x_point_start; xi2 < x_point_start + 3; xi2++)
					{
						if (((xi2 != xi) || (yi2 != yi)))
						{
							if(m_data[xi2][yi2][0] == solution)
							{
								next[yi][xi] = -2;
								next[yi2][xi2] = -2;
								bWrongPlay =	true;
							}
						}
					}
				}
			}
		}
		// A clash is reported before a full board, so a filled board with a duplicate returns -1,
		// not 9.
		if (bWrongPlay) return -1;
		if (!not_ready) return 9;	// Success
		if (action == null) return -1;

		// From here to the end, the puzzle is NOT fully solved yet.
		// Search possible actions
		for (int yi = 0; yi < 9; yi++)
		{
			for (int xi = 0; xi < 9; xi++)
			{
				// Candidate mask: digits are visited from 9 down and shifted, so digit d ends at
				// bit d + 3. Candidates 1 and 4 give 0x0010 | 0x0080 = 0x0090, leaving the low
				// nibble free for the answer digit. Filled cells get 0 since all their flags are
				// 1.
				int bit = 0;
				for(int d = 9; d >= 1; d--)
				{
					bit <<= 1;
					if (m_data[xi][yi][d] != 1)
					{
						bit |= 0x10;
					}
				}
				action[yi][xi] = (short)bit;
			}
		}
		boolean bIsImpossibleTheory = false;
		for (int yi = 0; yi < 9; yi++)
		{
			for (int xi = 0; xi < 9; xi++)
			{
				if (m_data[xi][yi][0] != 0)
				{
					continue;
				}
				// n counts ruled-out digits; pd keeps the last digit still allowed, which is the
				// only one when n is 8.
				int n = 0;
				int pd = 0;
				for(int vd = 1; vd < 10; vd++)
				{
					if (m_data[xi][yi][vd] == 1)
					{
						n++;
					}
					else
					{
						pd = vd;
					}
				}
				// Nine ruled out: the board as narrowed has no answer. The -1 mark is kept and the
				// other hints are cleared below.
				if (n == 9)
				{
					// No candidate left
					next[yi][xi] = -1;
					bIsImpossibleTheory = true;
					continue;
				}
				// One candidate left: pd is the answer digit and goes into action's low nibble.
				if (n == 8)
				{
					// Only one candidate left
					next[yi][xi] = (short)(withReserved ? 0x301: 0x101);
					action[yi][xi] |= pd;
					continue;
				}

				// For each remaining candidate, test whether this cell is its only place in the
				// row, column or block; 8 ruled-out cells out of 9 means it is. pd becomes vd
				// during the scan, because this cell itself is not ruled out.
				for(int vd = 1; vd < 10; vd++)
				{
					if (m_data[xi][yi][vd] == 0)
					{
						// Horizontal
						n = 0;
						for(int xi2 = 0; xi2 < 9; xi2++)
						{
							if (m_data[xi2][yi][vd] == 1)
							{
								n++;
							}
							else
							{
								pd = vd;
							}
						}
						// Only place in the row: kind 1. The break keeps the first matching digit
						// and skips the column and block tests for this cell.
						if (n == 8)
						{
							next[yi][xi] = (short)(withReserved ? 0x401: 0x201);
							action[yi][xi] |= pd;
							break;
						}
						// Vertical
						n = 0;
						for(int yi2 = 0; yi2 < 9; yi2++)
						{
							if (m_data[xi][yi2][vd] == 1)
							{
								n++;
							}
							else
							{
								pd = vd;
							}
						}
						if (n == 8)
						{
							next[yi][xi] = (short)(withReserved ? 0x402: 0x202);
							action[yi][xi] |= pd;
							break;
						}
						// Block
						n = 0;
						int x0 = xi / 3;
						x0 *= 3;
						int y0 = yi / 3;
						y0 *= 3;
						for(int y2 = 0; y2 < 3; y2++)
						{
							for(int x2 = 0; x2 < 3; x2++)
							{
								if (m_data[x0 + x2][y0 + y2][vd] == 1)
								{
									n++;
								}
								else
								{
									pd = vd;
								}
							}
						}
						if (n == 8)
						{
							next[yi][xi] = (short)(withReserved ? 0x403: 0x203);
							action[yi][xi] |= pd;
							break;
						}
					}
				}
			}
		}

		// A cell with no candidates voids all hints: every other cell's code and answer nibble are
		// cleared, leaving only the -1 marks and the candidate masks.
		if (bIsImpossibleTheory)
		{
			for(int yi = 0; yi < 9; yi++)
			{
				for(int xi = 0; xi < 9; xi++)
				{
					if (next[yi][xi] == (short)-1) continue;
					next[yi][xi] = 0;
					action[yi][xi] &=  ~0x000f;
				}
			}
			return -2;	// The narrowing has got wrong...
		}
		// Only positive codes count as hints; with none the caller gets -99 and moves on to
		// narrowing or trials.
		boolean bNoChange = true;
		for (int yi = 0; yi < 9 && bNoChange; yi++)
		{
			for (int xi = 0; xi < 9; xi++)
			{
				if (next[yi][xi] > 0)
				{
					bNoChange = false;
					break;
				}
			}
		}
		if (bNoChange)
		{
			return -99;	// No possible found
		}
		return 0;
	}

	// Returns 11 when found by one trial, 12 when found by two trials,
	// -3 when a cell has no candidate, -4 when too few cells have few candidates,
	// -5 when nothing was found.
	public int searchNextPlayTrialAndError(short[][] next, short[][] action, boolean bFatefulTwiceOnly)
	{
		// Tries placements and lets finalAnswerTrialAndError run the deductions. Phase one places
		// one candidate at a time, smallest candidate count first, and takes any that solves the
		// board; phase two, under a time limit, adds a second guess after narrowing. In phase one,
		// until an answer is found, refuted digits are written into ac_data so later trials start
		// narrower. m_data is restored after each trial except on the early returns taken with
		// bFatefulTwiceOnly.
		int N_candidate;
		// Pre data creating
		short[][] candidate = new short[9][9];
		int N_CanData = 0;
		for(int m = 0; m < 9; m++)
		{
			for(int n = 0; n < 9; n++)
			{
				if (m_data[n][m][0] != 0)
				{
					// 15 in the low nibble marks a filled cell; a real candidate count never
					// exceeds 9, so the two cannot be confused.
					candidate[m][n] = 15;
				}
			}
		}
		boolean bNoAnswer = false;
		for(int m = 0; m < 9; m++)
		{
			for(int n = 0; n < 9; n++)
			{
				if ((candidate[m][n] & 0x000f) != 15)
				{
					N_candidate = 0;
					int bit = 0;
					for(int d = 9; d >= 1; d--)
					{
						bit <<= 1;
						// If m_data is 0, It is candidates.
						if (m_data[n][m][d] == 0)
						{
							N_candidate++;
							bit |= 0x10;
						}
					}
					// Same mask layout as action (digit d at bit d + 3) with the candidate count
					// in the low nibble: candidates 2, 5 and 9 give 0x0020 | 0x0100 | 0x1000 | 3 =
					// 0x1123.
					candidate[m][n] = (short)(bit | N_candidate);

					// N_candidate counts free digits, so 0 means this empty cell can take no digit
					// and the board has no answer.
					if (N_candidate == 0)
					{
						bNoAnswer = true;
					}
					else if (N_candidate <= 3)
					{
						N_CanData++;
					}
				}
			}
		}

		if (bNoAnswer)
		{	// No answer theory
			return -3;
		}
		// Fewer than 10 empty cells with 1 to 3 candidates returns -4 without any trial.
		if (N_CanData < 10)
		{	// Nomal algorithm is better...
			return -4;
		}

		// Keep m_data of this time
		byte[][][] ac_data = new byte[9][9][10];
		// ac_data is the baseline every trial is rolled back to; it also collects the digits
		// refuted in phase one.
		for(int m = 0; m < 9; m++)
		{
			for(int n = 0; n < 9; n++)
			{
				for(int l = 0; l < 10; l++)
				{
					ac_data[n][m][l] = m_data[n][m][l];
				}
			}
		}
		int bit;
		int tmp_outPut;
		boolean bFound = false;
		boolean bAnswer = false;
		boolean bImpossibleTheory = false;
		// Phase one: cells are taken by candidate count from 2 upward, so the guesses with fewest
		// choices come first; cells with one candidate are left to the plain checks.
		for(int nCan = 2; nCan < 9; nCan++)	// N of candidates
		{
			bFound = false;
			for(int m = 0; m < 9; m++)
			{
				for(int n = 0; n < 9; n++)
				{
					N_candidate = candidate[m][n] & 0x000f;
					if (N_candidate == nCan)
					{
						bit = candidate[m][n];
						// bit walks the mask from digit 1: bit 4 tests the current digit, and the
						// shift at the end of each step brings the next digit there.
						for(int d = 1; d <= 9; d++)
						{
							if ((bit & 0x10) != 0)
							{
								// Place the guess and let finalAnswerTrialAndError deduce: 0 means
								// the board filled up, a negative value a contradiction, a
								// positive value the empty cells left when it stalled.
								setData(n, m, (byte)d, false);
								tmp_outPut = finalAnswerTrialAndError();
								// With bFatefulTwiceOnly, return as soon as a guess solves the
								// board, before the restore below, so m_data keeps that solved
								// board for finalAnswer.
								if (bFatefulTwiceOnly)
								{
									if (tmp_outPut == 0)
									{
										return 11;
									}
								}
								// A guess that leads to a contradiction rules that digit out in
								// the baseline. Once an answer was found (bAnswer) this stops
								// unless bFatefulTwiceOnly is set; bImpossibleTheory remembers
								// that it happened.
								if( (tmp_outPut < 0) && (bFatefulTwiceOnly || !bAnswer))
								{
									ac_data[n][m][d] = 1;
									bImpossibleTheory = true;
								}
								for(int m1 = 0; m1 < 9; m1++)
								{
									for(int n1 = 0; n1 < 9; n1++)
									{
										for(int l = 0; l < 10; l++)
										{
											m_data[n1][m1][l] = ac_data[n1][m1][l];
										}
									}
								}
								// 0x1002 when an earlier guess in this search had been refuted,
								// 0x1001 otherwise; the guessed digit goes into action's low
								// nibble.
								if (tmp_outPut == 0)
								{
									if (bImpossibleTheory)
									{
										next[m][n] = (short)0x1002;
									}
									else
									{
										next[m][n] = (short)0x1001;
										bAnswer = true;
									}
									action[m][n] |= d;
									bFound = true;
									// The break leaves only the digit loop: other cells with the
									// same count are still tried and can be marked too, and only
									// after the whole board is scanned does the count loop stop.
									break;
								}
							}
							bit >>= 1;
						}
					}
				}
			}
			if (bFound)
			{
				break;
			}
		}	// for(int nCan = 2; nCan < 9; nCan++)
		if (bFound)
		{
			return 11;
		}

		// After here, trial and error twice.
		long timer = System.currentTimeMillis();
		// Phase two timer, measured from here across all first guesses.
		boolean is_timeover = false;
		for(int nCan = 2; nCan < 9; nCan++)	// N of candidates
		{
			for(int m = 0; m < 9; m++)
			{
				for(int n = 0; n < 9; n++)
				{
					N_candidate = candidate[m][n] & 0x000f;
					if (N_candidate != nCan)
					{
						continue;
					}
					bit = candidate[m][n];
					for(int d = 1; d <= 9; d++)
					{
						if ((bit & 0x10) != 0)
						{
							setData(n, m, (byte)d, false);
							tmp_outPut = finalAnswerTrialAndError();
							// A first guess that already fails is undone and skipped.
							if (tmp_outPut < 0)
							{
								for(int m1 = 0; m1 < 9; m1++)
								{
									for(int n1 = 0; n1 < 9; n1++)
									{
										for(int l = 0; l < 10; l++)
										{
											m_data[n1][m1][l] = ac_data[n1][m1][l];
										}
									}
								}
								// Shift here because continue bypasses the shift at the end of the
								// digit loop.
								bit >>= 1;
								continue;
							}
							int updated_reserved;
							int updated_tasuki;
							int updated_naked;
							// Narrow the board produced by the first guess, without history,
							// before choosing second guesses.
							do {
								updated_reserved = setReserved(false);
								if (updated_reserved == RESULT_FOUND)
								{
									break;
								}
								updated_tasuki = setTasuki(false);
								if (updated_tasuki == RESULT_FOUND)
								{
									break;
								}
								updated_naked = setNakedTriple(false);
							} while(updated_naked != RESULT_FOUND
									&& (updated_reserved != 0 || updated_tasuki != 0 || updated_naked != 0));
							// Search candidate start
							short[][] can2 = new short[9][9];
							// Candidate counts recomputed for the narrowed board. An empty cell
							// with no candidate gets count 0 and is never picked, because the
							// count loop starts at 2.
							for(int m2 = 0; m2 < 9; m2++)
							{
								for(int n2 = 0; n2 < 9; n2++)
								{
									if (m_data[n2][m2][0] != 0)
									{
										can2[m2][n2] = (short)15;
									}
								}
							}

							for(int m2 = 0; m2 < 9; m2++)
							{
								for(int n2 = 0; n2 < 9; n2++)
								{
									if ((can2[m2][n2] & 0x000f) != 15)
									{
										N_candidate = 0;
										int bit2 = 0;
										for(int d2 = 9; d2 >= 1; d2--)
										{
											bit2 <<= 1;
											// If m_data is 0, It is candidates.
											if (m_data[n2][m2][d2] == 0)
											{
												N_candidate++;
												bit2 |= 0x10;
											}
										}
										can2[m2][n2] = (short)(bit2 | N_candidate);

									}
								}
							}
							// Candidate search end

							// Keep m_data after the first trial
							byte[][][] ac_data2 = new byte[9][9][10];
							// ac_data2 is the state after the first guess and narrowing, restored
							// after each second guess.
							for(int m2 = 0; m2 < 9; m2++)
							{
								for(int n2 = 0; n2 < 9; n2++)
								{
									for(int l = 0; l < 10; l++)
									{
										ac_data2[n2][m2][l] = m_data[n2][m2][l];
									}
								}
							}

							for(int nCan2 = 2; nCan2 < 9; nCan2++)	// N of candidates
							{
								// Checked once per count level of each first guess; after 7
								// seconds the search stops with is_timeover set, which turns the
								// result into -5.
								if ((int)(System.currentTimeMillis() - timer) >= 7000)
								{
									bFound = true;
									is_timeover = true;
									break;
								}

								for(int m2 = 0; m2 < 9; m2++)
								{
									for(int n2 = 0; n2 < 9; n2++)
									{
										N_candidate = can2[m2][n2] & 0x000f;
										if (N_candidate != nCan2)
										{
											continue;
										}
										int bit2 = can2[m2][n2];
										for(int d2 = 1; d2 <= 9; d2++)
										{
											if ((bit2 & 0x10) != 0)
											{
												setData(n2, m2, (byte)d2, false);
												tmp_outPut = finalAnswerTrialAndError();
												// As in phase one, the fateful mode returns at once
												// and keeps the solved board in m_data.
												if ((bFatefulTwiceOnly) && (tmp_outPut == 0))
												{
													return 12;
												}
												for(int m3 = 0; m3 < 9; m3++)
												{
													for(int n3 = 0; n3 < 9; n3++)
													{
														for(int l = 0; l < 10; l++)
														{
															m_data[n3][m3][l] = ac_data2[n3][m3][l];
														}
													}
												}
												// The hint is the first guess, at m, n with digit d;
												// the second guess only confirmed it.
												if (tmp_outPut == 0)
												{
													if (bImpossibleTheory)
													{
														next[m][n] = (short)0x2002;
													}
													else
													{
														next[m][n] = (short)0x2001;
													}
													action[m][n] |= d;
													bFound = true;
													break;
												}
											}
											bit2 >>= 1;
										}
										if (bFound)
										{
											break;
										}
									} // for(int n2 = 0; n2 < 9; n2++)
									if (bFound)
									{
										break;
									}
								}	// for(int m2 = 0; m2 < 9; m2++)
								if (bFound)
								{
									break;
								}
							}	// for(int nCan2 = 2; nCan2 < 9; nCan2++)	// N of candidates
							// Back to the baseline before the next first guess.
							for(int m1 = 0; m1 < 9; m1++)
							{
								for(int n1 = 0; n1 < 9; n1++)
								{
									for(int l = 0; l < 10; l++)
									{
										m_data[n1][m1][l] = ac_data[n1][m1][l];
									}
								}
							}
						}
						bit >>= 1;
					}
					if (bFound)
					{
						break;
					}
				}
				if (bFound)
				{
					break;
				}
			}
			if (bFound)
			{
				break;
			}
		}	// for(int nCan = 2; nCan < 9; nCan++)
		// A timeout sets bFound only to unwind the loops, so it must not be reported as 12.
		if (bFound && !is_timeover)
		{
			return 12;
		}
		return -5; // No trial and error found
	}

	/**
	 * For each empty cell with two or more candidates, finds a candidate that has no other place
	 * in the row, column or block and rules out all the cell's other digits, leaving that one.
	 * Returns RESULT_FOUND when anything changed; its callers ignore the value.
	 */
	private int setAroundDecided()
	{
		int n;
		boolean bChanged = false;
		for (int yi = 0; yi < 9; yi++)
		{
			for (int xi = 0; xi < 9; xi++)
			{
				if (m_data[xi][yi][0] != 0)
				{
					continue;
				}

				n = 0;
				for (int vd = 1; vd < 10; vd++)
				{
					if (m_data[xi][yi][vd] == 1)
					{
						n++;
					}
				}
				// Cells with no candidate or a single one are left for other steps.
				if (n == 9 || n == 8)
				{
					// No or only one candidate left
					continue;
				}

				for (int vd = 1; vd < 10; vd++)
				{
					if (m_data[xi][yi][vd] == 0)
					{
						n = 0;
						for(int xi2 = 0; xi2 < 9; xi2++)
						{
							if (m_data[xi2][yi][vd] == 1)
							{
								n++;
							}
						}
						// Eight ruled out in the row leaves this cell as the digit's only place
						// there.
						if (n == 8)
						{
							for (int vd2 = 1; vd2 < 10; vd2++)
							{
								if (vd2 == vd)
								{
									continue;
								}
								else if (m_data[xi][yi][vd2] == 0)
								{
									m_data[xi][yi][vd2] = 1;
									bChanged = true;
								}
							}
							break;
						}

						n = 0;
						for(int yi2 = 0; yi2 < 9; yi2++)
						{
							if (m_data[xi][yi2][vd] == 1)
							{
								n++;
							}
						}
						if (n == 8)
						{
							for(int vd2 = 1; vd2 < 10; vd2++)
							{
								if (vd2 == vd)
								{
									continue;
								}
								else if (m_data[xi][yi][vd2] == 0)
								{
									m_data[xi][yi][vd2] = 1;
									bChanged = true;
								}
							}
							break;
						}

						n = 0;
						int x0 = xi / 3;
						x0 *= 3;
						int y0 = yi / 3;
						y0 *= 3;
						for(int y2 = 0; y2 < 3; y2++)
						{
							for(int x2 = 0; x2 < 3; x2++)
							{
								if (m_data[x0 + x2][y0 + y2][vd] == 1)
								{
									n++;
								}
							}
						}
						if (n == 8)
						{
							for (int vd2 = 1; vd2 < 10; vd2++)
							{
								if (vd2 == vd)
								{
									continue;
								}
								else if (m_data[xi][yi][vd2] == 0)
								{
									m_data[xi][yi][vd2] = 1;
									bChanged = true;
								}
							}
							break;
						}
					}
				}
			}
		}
		return (bChanged)? RESULT_FOUND: RESULT_UNCHENGED;
	}


	/**
	 * Locked-candidate narrowing for each digit in four passes: a digit confined to one row or one
	 * column inside a block is removed from the rest of that row or column, and a digit whose two
	 * or three places in a row or column lie in one block is removed from the rest of that block.
	 * History is logged only when unknown_solution is true. Ends with setDecided, whose change
	 * reports RESULT_FOUND.
	 */
	private int setReserved(boolean unknown_solution)
	{
		// "ReservedNumber"
		// Horizontal check: a digit confined to one row of a block is marked 2
		int x0;
		int n;
		int y0;
		int rn = 0;
		boolean bChanged = false;
		boolean bFoundReserved;
		boolean is_set[] = new boolean[3];
		for (int vd = 1; vd < 10; vd++)
		{
			for (int uy = 0; uy < 3; uy++)
			{
				y0 = uy * 3;
				for (int ux = 0; ux < 3; ux++)
				{
					x0 = ux * 3;
					// is_set[r] becomes true when the digit is ruled out in all three cells of
					// block row r.
					is_set[0] = false;
					is_set[1] = false;
					is_set[2] = false;
					for (int yi = 0; yi < 3; yi++)
					{
						n = 0;
						for (int xi = 0; xi < 3; xi++)
						{
							if (m_data[xi + x0][yi + y0][vd] == 1)
							{
								n++;
							}
						}
						if (n == 3)
						{
							is_set[yi] = true;
						}
					}
					boolean allow_set = false;
					// Exactly two rows excluded confines the digit to the third row rn of this
					// block; that row still has a candidate cell, or it would be excluded too.
					if ((!is_set[0]) && is_set[1] && is_set[2])
					{
						allow_set = true;	// pos_y = 0;
						rn = 0;
					}
					else if (is_set[0] && (!is_set[1]) && is_set[2])
					{
						allow_set = true;	// pos_y = 1;
						rn = 1;
					}
					else if (is_set[0] && is_set[1] && (!is_set[2]))
					{
						allow_set = true;	// pos_y = 2;
						rn = 2;
					}
					if (allow_set)
					{
						int yi = rn;
						for (int xi = 0; xi < 3; xi++)
						{
							if(m_data[xi + x0][yi + y0][vd] == 0)
							{
								// Marker 2 tags the confined cells so the row sweep below can tell
								// them from candidates outside the block.
								m_data[xi + x0][yi + y0][vd] = 2;
							}
						}
					}
				}
			}
		}
		// Remove the reserved digit from the rest of the row
		for(int vd = 1; vd < 10; vd++)
		{
			// Any row holding a marker for vd loses vd everywhere else: the remaining 0 flags in
			// that row lie outside the block and become 1.
			for (int yi = 0; yi < 9; yi++)
			{
				bFoundReserved = false;
				for (int xi = 0; xi < 9; xi++)
				{
					if (m_data[xi][yi][vd] == 2)
					{
						bFoundReserved = true;
						break;
					}
				}
				if (bFoundReserved)
				{
					for(int xi = 0; xi < 9; xi++)
					{
						if(m_data[xi][yi][vd] == 0)
						{
							m_data[xi][yi][vd] = 1;
							if(unknown_solution != false)
							{
								addHistoryNarrowing(REASON_RESERVED_HORIZONTAL,
										xi, yi, vd, 0, 0, 0);
							}
							bChanged = true;
						}
					}
				}
			}
		}
		// Markers go back to 0 so the confined cells stay candidates and the vertical pass starts
		// from plain flags.
		for(int vd = 1; vd < 10; vd++)
		{
			for (int yi = 0; yi < 9; yi++)
			{
				for (int xi = 0; xi < 9; xi++)
				{
					if (m_data[xi][yi][vd] == 2)
					{
						m_data[xi][yi][vd] = 0;
					}
				}
			}
		}
		// Vertical check: a digit confined to one column of a block is marked 3
		for(int vd = 1; vd < 10; vd++)
		{
			// Same scheme by columns, with marker 3.
			for(int ux = 0; ux < 3; ux++)
			{
				x0 = ux * 3;
				for(int uy = 0; uy < 3; uy++)
				{
					y0 = uy * 3;
					is_set[0] = false;
					is_set[1] = false;
					is_set[2] = false;
					for(int xi = 0; xi < 3; xi++)
					{
						n = 0;
						for(int yi = 0; yi < 3; yi++)
						{
							if ( m_data[xi + x0][yi + y0][vd] == 1)
							{
								n++;
							}
						}
						if (n == 3)
						{
							is_set[xi] = true;
						}
					}
					boolean allow_set = false;
					if ((!is_set[0]) && is_set[1] && is_set[2])
					{
						allow_set = true;	// pos_x = 0;
						rn = 0;
					}
					else if (is_set[0] && (!is_set[1]) && is_set[2])
					{
						allow_set = true;	// pos_x = 1;
						rn = 1;
					}
					else if (is_set[0] && is_set[1] && (!is_set[2]))
					{
						allow_set = true;	// pos_x = 2;
						rn = 2;
					}
					if(allow_set)
					{
						int xi = rn;
						for (int yi = 0; yi < 3; yi++)
						{
							if (m_data[xi + x0][yi + y0][vd] == 0)
							{
								m_data[xi + x0][yi + y0][vd] = 3;
							}
						}
					}
				}
			}
		}
		// Remove the reserved digit from the rest of the column
		for(int vd = 1; vd < 10; vd++)
		{
			for(int xi = 0; xi < 9; xi++)
			{
				bFoundReserved = false;
				for(int yi = 0; yi < 9; yi++)
				{
					if(m_data[xi][yi][vd] == 3)
					{
						bFoundReserved = true;
						break;
					}
				}
				if (bFoundReserved)
				{
					for (int yi = 0; yi < 9; yi++)
					{
						if (m_data[xi][yi][vd] == 0)
						{
							m_data[xi][yi][vd] = 1;
							if (unknown_solution != false)
							{
								addHistoryNarrowing(REASON_RESERVED_VERTICAL,
										xi, yi, vd, 0, 0, 0);
							}
							bChanged = true;
						}
					}
				}
			}
		}
		for(int vd = 1; vd < 10; vd++)
		{
			for(int xi = 0; xi < 9; xi++)
			{
				for (int yi = 0; yi < 9; yi++)
				{
					if (m_data[xi][yi][vd] == 3)
					{
						m_data[xi][yi][vd] = 0;
					}
				}
			}
		}

		// A digit left in two or three cells of a row, all in one block
		for(int vd = 1; vd < 10; vd++)
		{
			// Claiming pass: p collects up to three candidate columns of vd in row yi.
			for(int yi = 0; yi < 9; yi++)
			{
				int p[] = new int[3];
				n = 0;
				int xi = 0;
				for(; xi < 9; xi++)
				{
					if (m_data[xi][yi][vd] == 0)
					{
						// A fourth candidate stops the scan with xi below 9 and the row is
						// skipped; a complete scan leaves xi at 9.
						if (n >= 3)	break;
						p[n] = xi;
						n++;
					}
				}	// for(xi = 0; xi < 9; xi++)
				if (xi < 9) continue;
				// Zero or one place is left to other steps.
				if (n < 2) continue;

				// All cells in the same block
				if (p[0] / 3 == p[n - 1] / 3)
				{
					// p[0] and p[n - 1] in the same block means all places are, since p is in
					// rising order: columns 3 and 5 give 3/3 = 5/3 = 1, block columns 3 to 5.
					x0 = p[0] / 3;
					x0 *= 3;
					y0 = yi / 3;
					y0 *= 3;

					for (int yi2 = y0; yi2 < y0 + 3; yi2++)
					{
						if (yi2 == yi) continue; // yi is already checked
						for (int xi2 = x0; xi2 < x0 + 3; xi2++)
						{
							if ((m_data[xi2][yi2][vd] == 0))
							{
								m_data[xi2][yi2][vd] = 1;
								if(unknown_solution != false)
								{
									addHistoryNarrowing(REASON_RESERVED_BLOCK_H,
											xi2, yi2, vd, 0, 0, 0);
								}
								bChanged = true;
							}
						}
					}
					// Jump to the last row of this band; the loop increment then moves to the next
					// band, so no other row of this band is checked for this digit.
					yi = y0 + 2;
				}
			}
		}
		// A digit left in two or three cells of a column, all in one block
		for(int vd = 1; vd < 10; vd++)
		{
			// Same claiming check by columns, removing vd from the other columns of the block.
			for(int xi = 0; xi < 9; xi++)
			{
				int p[] = new int[3];
				n = 0;
				int yi = 0;
				for(; yi < 9; yi++)
				{
					if (m_data[xi][yi][vd] == 0)
					{
						if (n >= 3) break;
						p[n] = yi;
						n++;
					}
				}	// for(yi = 0; yi < 9; yi++)
				if (yi < 9) continue;
				if (n < 2) continue;

				// All cells in the same block
				if (p[0] / 3 == p[n - 1] / 3)
				{
					y0 = p[0] / 3;
					y0 *= 3;
					x0 = xi / 3;
					x0 *= 3;

					for (int xi2 = x0; xi2 < x0 + 3; xi2++)
					{
						if (xi2 == xi) continue; // xi is already checked
						for (int yi2 = y0; yi2 < y0 + 3; yi2++)
						{
							if ((m_data[xi2][yi2][vd] == 0))
							{
								m_data[xi2][yi2][vd] = 1;
								if(unknown_solution != false)
								{
									addHistoryNarrowing(REASON_RESERVED_BLOCK_V,
											xi2, yi2, vd, 0, 0, 0);
								}
								bChanged = true;
							}
						}
					}
					xi = x0 + 2;
				}
			}
		}
		// setDecided runs every time, even when nothing changed here, and its result takes
		// priority.
		return (setDecided()? RESULT_FOUND: (bChanged)? RESULT_CHENGED: RESULT_UNCHENGED);
	}

	////////////////////////////////////////////////
	//	"Tasuki"
	//	Digits that share the same two or three cells of a unit
	//	remove all other digits from those cells.
	//	bits[digit - 1] holds the cell positions (1 based), 4 bits each.
	////////////////////////////////////////////////
	private int setTasuki(boolean unknown_solution)
	{
		// is_set records any flag turned from 0 to 1 in this call.
		boolean is_set = false;
		int bits[] = new int[9];
		int n;
		// Horizontal check
		for (int yi = 0; yi < 9; yi++)
		{
			for (int bi = 0; bi < 9; bi++)
			{
				bits[bi] = 0;
			}
			for (int vd = 1; vd < 10; vd++)
			{
				n = 0;
				// Packs the 1-based columns of vd's candidates, first found in the higher nibble:
				// indexes 1 and 6 give 0x27. The scan stops after a fourth, so a word of four
				// nibbles means more than three places.
				for(int xi = 0; xi < 9; xi++)
				{
					if (m_data[xi][yi][vd] == 0)
					{
						bits[vd - 1] <<= 4;
						bits[vd - 1] |= (xi + 1);
						n++;
						if (n > 3) break;
					}
				}
			}
			// Check bits array for each line
			for(int bi2 = 0; bi2 < 8; bi2++)
			{
				// Positions are 1 to 9, so two places give 0x11 to 0x99, above 0x10 and below
				// 0x100; one place is at most 9 and three places at least 0x111. The bi2 loop
				// stops at 8 because its partner must come later.
				if ((bits[bi2] > 0x00000010) && (bits[bi2] < 0x00000100))	// If just 2 item hit
				{
					for(int bi3 = bi2 + 1; bi3 < 9; bi3++)
					{
						if (bits[bi3] == bits[bi2])								// If counterpart exist
						{
							// Two digits with the same two places own those two cells, so every
							// other digit is removed from both; only the first partner found is
							// used.
							int x0 = ((bits[bi2] & 0x000000f0) >> 4) - 1;
							int x3 = (bits[bi2] & 0x0000000f) - 1;
							for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 candidate
							{
								if (bi4 == bi2) continue;
								if (bi4 == bi3) continue;
								if (m_data[x0][yi][bi4 + 1] == 0)
								{
									m_data[x0][yi][bi4 + 1] = 1;
									if(unknown_solution != false)
									{
										addHistoryNarrowing(REASON_TASUKI_HORIZONTAL2,
												x0, yi, bi4 + 1, bi2 + 1, bi3 + 1, 0);
									}
									is_set = true;
								}
								if (m_data[x3][yi][bi4 + 1] == 0)
								{
									m_data[x3][yi][bi4 + 1] = 1;
									if(unknown_solution != false)
									{
										addHistoryNarrowing(REASON_TASUKI_HORIZONTAL2,
												x3, yi, bi4 + 1, bi2 + 1, bi3 + 1, 0);
									}
									is_set = true;
								}
							}
							break;
						}
					}
				}
			}
			// bits array is prepared for 3 items set
			for(int bi2 = 0; bi2 < 9; bi2++)
			{
				// For three places v = 0xABC the pairs are p01 = 0xAB, p02 = 0xAC and p12 = 0xBC;
				// 0x258 gives 0x25, 0x28 and 0x58. Two other digits whose places are one of these,
				// or v itself, complete a hidden triple.
				int v = bits[bi2];
				if ((v > 0x00000100) && (v < 0x00001000))	// If just 3 items hit
				{
					int p01 = v >> 4;							// 1st and 2nd positions
					int p2 = v & 0x0000000f;
					int p02 = (p01 & 0x000000f0) | p2;			// 1st and 3rd positions
					int p12 = v & 0x000000ff;					// 2nd and 3rd positions
					for(int bi3 = 0; bi3 < 8; bi3++)
					{
						if (bi3 == bi2) continue;
						// A digit with the same word v counts only after bi2, so digits sharing
						// one word are matched from the first of them.
						if (bits[bi3] == p01 || bits[bi3] == p02 || bits[bi3] == p12
								|| (bi3 > bi2 && bits[bi3] == v))
						{
							for(int bi4 = bi3 + 1; bi4 < 9; bi4++)
							{
								if (bi4 == bi2) continue;
								if (bits[bi4] == p01 || bits[bi4] == p02 || bits[bi4] == p12
										|| (bi4 > bi2 && bits[bi4] == v))
								{
									// Great opportunity!
									int x0 = ((v >> 8) & 0x0000000f) - 1;
									int x1 = (p01 & 0x0000000f) - 1;
									int x2 = p2 - 1;
									for(int vd = 0; vd < 9; vd++)	// 0 ~ 8 candidate
									{
										if (vd == bi2 || vd == bi3 || vd == bi4) continue;
										if (m_data[x0][yi][vd + 1] == 0)
										{
											m_data[x0][yi][vd + 1] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_TASUKI_HORIZONTAL3,
														x0, yi, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
											}
											is_set = true;
										}
										if (m_data[x1][yi][vd + 1] == 0)
										{
											m_data[x1][yi][vd + 1] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_TASUKI_HORIZONTAL3,
														x1, yi, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
											}
											is_set = true;
										}
										if (m_data[x2][yi][vd + 1] == 0)
										{
											m_data[x2][yi][vd + 1] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_TASUKI_HORIZONTAL3,
														x2, yi, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
											}
											is_set = true;
										}
									}
									break;
								}
							}
							// This break ends the search after the first digit that matches as
							// bi3, whether or not a third member was found for it.
							break;
						}
					}
				}
			}
		}
		// Vertical check
		for (int xi = 0; xi < 9; xi++)
		{
			// Column version: the packed values are 1-based rows.
			for (int bi = 0; bi < 9; bi++)
			{
				bits[bi] = 0;
			}
			for (int vd = 1; vd < 10; vd++)
			{
				n = 0;
				for(int yi = 0; yi < 9; yi++)
				{
					if (m_data[xi][yi][vd] == 0)
					{
						bits[vd - 1] <<= 4;
						bits[vd - 1] |= (yi + 1);
						n++;
						if (n > 3) break;
					}
				} // for(yi = 0; yi < 9; yi++)
			} // for(vd = 1; vd < 10; vd++)
			// Check bits array for each line
			for(int bi2 = 0; bi2 < 8; bi2++)
			{
				if ((bits[bi2] > 0x00000010) && (bits[bi2] < 0x00000100))	// If just 2 items hit,
				{
					for(int bi3 = bi2 + 1; bi3 < 9; bi3++)
					{
						if (bits[bi3] == bits[bi2])					// If counterpart exist
						{
							int y0 = ((bits[bi2] & 0x000000f0) >> 4) - 1;
							int y1 = (bits[bi2] & 0x0000000f) - 1;
							for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 candidate
							{
								if (bi4 == bi2) continue;
								if (bi4 == bi3) continue;
								if (m_data[xi][y0][bi4 + 1] == 0)
								{
									m_data[xi][y0][bi4 + 1] = 1;
									if(unknown_solution != false)	// unknown
									{
										addHistoryNarrowing(REASON_TASUKI_VERTICAL2,
												xi, y0, bi4 + 1, bi2 + 1, bi3 + 1, 0);
									}
									is_set = true;
								}
								if (m_data[xi][y1][bi4 + 1] == 0)
								{
									m_data[xi][y1][bi4 + 1] = 1;
									if(unknown_solution != false)	// unknown
									{
										addHistoryNarrowing(REASON_TASUKI_VERTICAL2,
												xi, y1, bi4 + 1, bi2 + 1, bi3 + 1, 0);
									}
									is_set = true;
								}
							}
							break;
						}
					}
				}
			}
			// bits array is prepared for 3 items set
			for(int bi2 = 0; bi2 < 9; bi2++)
			{
				int v = bits[bi2];
				if ((v > 0x00000100) && (v < 0x00001000))	// If just 3 items hit,
				{
					int p01 = v >> 4;
					int p2 = v & 0x0000000f;
					int p02 = (p01 & 0x000000f0) | p2;
					int p12 = v & 0x000000ff;
					for(int bi3 = 0; bi3 < 8; bi3++)
					{
						if (bi3 == bi2) continue;
						if (bits[bi3] == p01 || bits[bi3] == p02 || bits[bi3] == p12
								|| (bi3 > bi2 && bits[bi3] == v))
						{
							for(int bi4 = bi3 + 1; bi4 < 9; bi4++)
							{
								if (bi4 == bi2) continue;
								if (bits[bi4] == p01 || bits[bi4] == p02 || bits[bi4] == p12
										|| (bi4 > bi2 && bits[bi4] == v))
								{
									int y0 = ((v >> 8) & 0x0000000f) - 1;
									int y1 = (p01 & 0x0000000f) - 1;
									int y2 = p2 - 1;
									for(int vd = 0; vd < 9; vd++)	// 0 ~ 8 candidate
									{
										if (vd == bi2 || vd == bi3 || vd == bi4) continue;
										if (m_data[xi][y0][vd + 1] == 0)
										{
											m_data[xi][y0][vd + 1] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_TASUKI_VERTICAL3,
														xi, y0, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
											}
											is_set = true;
										}
										if (m_data[xi][y1][vd + 1] == 0)
										{
											m_data[xi][y1][vd + 1] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_TASUKI_VERTICAL3,
														xi, y1, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
											}
											is_set = true;
										}
										if (m_data[xi][y2][vd + 1] == 0)
										{
											m_data[xi][y2][vd + 1] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_TASUKI_VERTICAL3,
														xi, y2, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
											}
											is_set = true;
										}
									}
									break;
								}
							}
							break;
						}
					}
				}
			}
		}
		// Block check
		for (int y0 = 0; y0 < 3; y0++)
		{
			// Block version: y0 and x0 number the block, y1 and x1 are its top-left cell, and
			// positions inside the block run 1 to 9 in row-major order.
			int y1 = y0 * 3;
			for (int x0 = 0; x0 < 3; x0++)
			{
				int x1 = x0 * 3;
				for (int bi = 0; bi < 9; bi++)
				{
					bits[bi] = 0;
				}
				for (int vd = 1; vd < 10; vd++)
				{
					n = 0;
					for(int bi = 0; bi < 9; bi++)
					{
						// Index bi maps to column x1 + bi % 3 and row y1 + bi / 3; bi = 5 is the
						// middle row, right column.
						if (m_data[x1 + bi % 3][y1 + bi / 3][vd] == 0)
						{
							bits[vd - 1] <<= 4;
							bits[vd - 1] |= (bi + 1);
							n++;
							if (n > 3) break;
						}
					}
				}
				// Check bits array for each block
				for(int bi2 = 0; bi2 < 8; bi2++)
				{
					if ((bits[bi2] > 0x00000010) && (bits[bi2] < 0x00000100))	// If just 2 items hit,
					{
						for(int bi3 = bi2 + 1; bi3 < 9; bi3++)
						{
							if (bits[bi3] == bits[bi2])					// If counterpart exist
							{
								int v0 = ((bits[bi2] & 0x000000f0) >> 4) - 1;
								int v0x = v0 % 3 + x1;
								int v0y = v0 / 3 + y1;
								int v1 = (bits[bi2] & 0x0000000f) - 1;
								int v1x = v1 % 3 + x1;
								int v1y = v1 / 3 + y1;
								for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 candidate
								{
									if (bi4 == bi2) continue;
									if (bi4 == bi3) continue;
									if (m_data[v0x][v0y][bi4 + 1] == 0)
									{
										m_data[v0x][v0y][bi4 + 1] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_TASUKI_BLOCK2,
													v0x, v0y, bi4 + 1, bi2 + 1, bi3 + 1, 0);
										}
										is_set = true;
									}
									if (m_data[v1x][v1y][bi4 + 1] == 0)
									{
										m_data[v1x][v1y][bi4 + 1] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_TASUKI_BLOCK2,
													v1x, v1y, bi4 + 1, bi2 + 1, bi3 + 1, 0);
										}
										is_set = true;
									}
								}
								break;
							}
						}
					}
				}
				// bits array is prepared for 3 items set
				for(int bi2 = 0; bi2 < 9; bi2++)
				{
					int v = bits[bi2];
					if ((v > 0x00000100) && (v < 0x00001000))	// If just 3 items hit,
					{
						int p01 = v >> 4;
						int p2 = v & 0x0000000f;
						int p02 = (p01 & 0x000000f0) | p2;
						int p12 = v & 0x000000ff;
						for(int bi3 = 0; bi3 < 8; bi3++)
						{
							if (bi3 == bi2) continue;
							if (bits[bi3] == p01 || bits[bi3] == p02 || bits[bi3] == p12
									|| (bi3 > bi2 && bits[bi3] == v))
							{
								for(int bi4 = bi3 + 1; bi4 < 9; bi4++)
								{
									if (bi4 == bi2) continue;
									if (bits[bi4] == p01 || bits[bi4] == p02 || bits[bi4] == p12
											|| (bi4 > bi2 && bits[bi4] == v))
									{
										int v0 = ((v >> 8) & 0x0000000f) - 1;
										int v1 = (p01 & 0x0000000f) - 1;
										int v2 = p2 - 1;
										int v0x = v0 % 3 + x1;
										int v0y = v0 / 3 + y1;
										int v1x = v1 % 3 + x1;
										int v1y = v1 / 3 + y1;
										int v2x = v2 % 3 + x1;
										int v2y = v2 / 3 + y1;
										for(int vd = 0; vd < 9; vd++)	// 0 ~ 8 candidate
										{
											if (vd == bi2 || vd == bi3 || vd == bi4) continue;
											if (m_data[v0x][v0y][vd + 1] == 0)
											{
												m_data[v0x][v0y][vd + 1] = 1;
												if(unknown_solution != false)
												{
													addHistoryNarrowing(REASON_TASUKI_BLOCK3,
															v0x, v0y, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
												}
												is_set = true;
											}
											if (m_data[v1x][v1y][vd + 1] == 0)
											{
												m_data[v1x][v1y][vd + 1] = 1;
												if(unknown_solution != false)
												{
													addHistoryNarrowing(REASON_TASUKI_BLOCK3,
															v1x, v1y, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
												}
												is_set = true;
											}
											if (m_data[v2x][v2y][vd + 1] == 0)
											{
												m_data[v2x][v2y][vd + 1] = 1;
												if(unknown_solution != false)
												{
													addHistoryNarrowing(REASON_TASUKI_BLOCK3,
															v2x, v2y, vd + 1, bi2 + 1, bi3 + 1, bi4 + 1);
												}
												is_set = true;
											}
										}
										break;
									}
								}
								break;
							}
						}
					}
				}
			}
		}
		// setDecided is always run and a change there outranks is_set.
		return setDecided()? RESULT_FOUND: (is_set? RESULT_CHENGED: RESULT_UNCHENGED );
	}

	////////////////////////////////////////////////
	//	"Locking 3"
	//	Cells that share the same two or three candidates
	//	remove those candidates from the rest of the unit.
	//	bits[cell] holds the candidate digits, 4 bits each.
	////////////////////////////////////////////////
	private int setNakedTriple(boolean unknown_solution)
	{
		// Works per unit on cells rather than digits: bits holds each cell's candidates packed 4
		// bits each.
		boolean is_set = false;
		int bits[] = new int[9];
		int partner[] = new int[2];
		int n;
		// Horizontal check
		for (int yi = 0; yi < 9; yi++)
		{
			for (int bi = 0; bi < 9; bi++)
			{
				bits[bi] = 0;
			}
			for (int xi = 0; xi < 9; xi++)	// horizontal
			{
				n = 0;
				for(int vd = 1; vd < 10; vd++)
				{
					// Packs candidates in rising order: candidates 3, 6, 8 give 0x368; filled
					// cells stay 0, and four nibbles mean more than three candidates.
					if (m_data[xi][yi][vd] == 0)
					{
						bits[xi] <<= 4;
						bits[xi] |= vd;
						n++;
						if (n > 3) break;
					}
				}
			}
			// Check bits array for each line
			for(int bi2 = 0; bi2 < 9; bi2++)
			{
				int v = bits[bi2];
				// Three candidates 0xabc; a partner cell must hold one of the pairs c01, c02, c12
				// or the same three.
				if ((v > 0x00000100) && (v < 0x00001000))	// If just 3 items hit,
				{
					int c01 = v >> 4;							// 1st and 2nd candidates
					int c2 = v & 0x0000000f;
					int c02 = (c01 & 0x000000f0) | c2;			// 1st and 3rd candidates
					int c12 = v & 0x000000ff;					// 2nd and 3rd candidates
					// partner[0] holds the first matching partner cell; -1 means none yet. A second
					// partner completes the triple.
					partner[0] = -1;
					for(int bi3 = 0; bi3 < 9; bi3++)
					{
						if (bi3 == bi2) continue;	// Itself

						if (bits[bi3] == c01 || bits[bi3] == c02 || bits[bi3] == c12
								|| (bi3 > bi2 && bits[bi3] == v))
						{
							if (partner[0] >= 0)
							{
								partner[1] = bi3;
								// r1, r2 and c2 are the triple's digits from the high, middle and
								// low nibble of v; they are cleared from every other cell in the
								// row.
								int r1 = (v >> 8) & 0x0000000f;
								int r2 = c01 & 0x0000000f;
								for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 cells
								{
									if (bi4 == bi2) continue;
									if (bi4 == partner[0]) continue;
									if (bi4 == partner[1]) continue;
									if (m_data[bi4][yi][r1] == 0)
									{
										m_data[bi4][yi][r1] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_NAKED_TRIPLE_HORIZONTAL3,
													bi4, yi, r1, r1, r2, c2);
										}
										is_set = true;
									}
									if (m_data[bi4][yi][r2] == 0)
									{
										m_data[bi4][yi][r2] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_NAKED_TRIPLE_HORIZONTAL3,
													bi4, yi, r2, r1, r2, c2);
										}
										is_set = true;
									}
									if (m_data[bi4][yi][c2] == 0)
									{
										m_data[bi4][yi][c2] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_NAKED_TRIPLE_HORIZONTAL3,
													bi4, yi, c2, r1, r2, c2);
										}
										is_set = true;
									}
								}
								break;
							}
							partner[0] = bi3;
						}
					} // for(int bi3 = 0; bi3 < 9; bi3++)
				}

				// Checked for every bi2 apart from the triple branch above; the first later cell
				// with the same pair is used and both digits leave the rest of the row.
				if ((v > 0x00000010) && (v < 0x00000100))	// If just 2 items hit,
				{
					for(int bi3 = bi2 + 1; bi3 < 9; bi3++)
					{
						if (bits[bi3] == v)							// If counterpart exist
						{
							int r1 = (v >> 4) & 0x0000000f;
							int r2 = v & 0x0000000f;
							for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 cells
							{
								if (bi4 == bi2) continue;
								if (bi4 == bi3) continue;
								if (m_data[bi4][yi][r1] == 0)
								{
									m_data[bi4][yi][r1] = 1;
									if(unknown_solution != false)
									{
										addHistoryNarrowing(REASON_NAKED_TRIPLE_HORIZONTAL2,
												bi4, yi, r1, r1, r2, 0);
									}
									is_set = true;
								}
								if (m_data[bi4][yi][r2] == 0)
								{
									m_data[bi4][yi][r2] = 1;
									if(unknown_solution != false)
									{
										addHistoryNarrowing(REASON_NAKED_TRIPLE_HORIZONTAL2,
												bi4, yi, r2, r1, r2, 0);
									}
									is_set = true;
								}
							}
							break;
						}
					}
				}
			}
		}
		// Vertical check
		for(int xi = 0; xi < 9; xi++)
		{
			// Column version, indexed by row.
			for (int bi = 0; bi < 9; bi++)
			{
				bits[bi] = 0;
			}
			for (int yi = 0; yi < 9; yi++)	// vertical
			{
				n = 0;
				for(int vd = 1; vd < 10; vd++)
				{
					if (m_data[xi][yi][vd] == 0)
					{
						bits[yi] <<= 4;
						bits[yi] |= vd;
						n++;
						if (n > 3) break;
					}
				}
			}
			// Check bits array for each line
			for(int bi2 = 0; bi2 < 9; bi2++)
			{
				int v = bits[bi2];
				if ((v > 0x00000100) && (v < 0x00001000))	// If just 3 items hit,
				{
					int c01 = v >> 4;
					int c2 = v & 0x0000000f;
					int c02 = (c01 & 0x000000f0) | c2;
					int c12 = v & 0x000000ff;
					partner[0] = -1;
					for(int bi3 = 0; bi3 < 9; bi3++)
					{
						if (bi3 == bi2) continue;	// Itself

						if (bits[bi3] == c01 || bits[bi3] == c02 || bits[bi3] == c12
								|| (bi3 > bi2 && bits[bi3] == v))
						{
							if (partner[0] >= 0)
							{
								partner[1] = bi3;
								int v1 = (v >> 8) & 0x0000000f;
								int v2 = c01 & 0x0000000f;
								for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 cells
								{
									if (bi4 == bi2) continue;
									if (bi4 == partner[0]) continue;
									if (bi4 == partner[1]) continue;
									if (m_data[xi][bi4][v1] == 0)
									{
										m_data[xi][bi4][v1] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_NAKED_TRIPLE_VERTICAL3,
													xi, bi4, v1, v1, v2, c2);
										}
										is_set = true;
									}
									if (m_data[xi][bi4][v2] == 0)
									{
										m_data[xi][bi4][v2] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_NAKED_TRIPLE_VERTICAL3,
													xi, bi4, v2, v1, v2, c2);
										}
										is_set = true;
									}
									if (m_data[xi][bi4][c2] == 0)
									{
										m_data[xi][bi4][c2] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_NAKED_TRIPLE_VERTICAL3,
													xi, bi4, c2, v1, v2, c2);
										}
										is_set = true;
									}
								}
								break;
							}
							partner[0] = bi3;
						}
					} // for(int bi3 = 0; bi3 < 9; bi3++)
				}

				if ((v > 0x00000010) && (v < 0x00000100))	// If just 2 items hit
				{
					for(int bi3 = bi2 + 1; bi3 < 9; bi3++)
					{
						if (bits[bi3] == v)							// If counterpart exist
						{
							int v1 = (v >> 4) & 0x0000000f;
							int v2 = v & 0x0000000f;
							for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 cells
							{
								if (bi4 == bi2) continue;
								if (bi4 == bi3) continue;
								if (m_data[xi][bi4][v1] == 0)
								{
									m_data[xi][bi4][v1] = 1;
									if(unknown_solution != false)
									{
										addHistoryNarrowing(REASON_NAKED_TRIPLE_VERTICAL2,
												xi, bi4, v1, v1, v2, 0);
									}
									is_set = true;
								}
								if (m_data[xi][bi4][v2] == 0)
								{
									m_data[xi][bi4][v2] = 1;
									if(unknown_solution != false)
									{
										addHistoryNarrowing(REASON_NAKED_TRIPLE_VERTICAL2,
												xi, bi4, v2, v1, v2, 0);
									}
									is_set = true;
								}
							}
							break;
						}
					}
				}
			}
		}
		// Block check
		for (int y0 = 0; y0 < 3; y0++)
		{
			int y1 = y0 * 3;
			for (int x0 = 0; x0 < 3; x0++)
			{
				int x1 = x0 * 3;
				for (int bi = 0; bi < 9; bi++)
				{
					bits[bi] = 0;
				}
				for (int bi = 0; bi < 9; bi++)
				{
					// Cell bi of the block is at column bi % 3 + x1, row bi / 3 + y1.
					int x = bi % 3 + x1;
					int y = bi / 3 + y1;
					n = 0;
					for(int vd = 1; vd < 10; vd++)
					{
						if (m_data[x][y][vd] == 0)
						{
							bits[bi] <<= 4;
							bits[bi] |= vd;
							n++;
							if (n > 3) break;
						}
					}
				}

				// Check bits array for each block
				for(int bi2 = 0; bi2 < 9; bi2++)
				{
					int v = bits[bi2];
					if ((v > 0x00000100) && (v < 0x00001000))	// If just 3 items hit,
					{
						int c01 = v >> 4;
						int c2 = v & 0x0000000f;
						int c02 = (c01 & 0x000000f0) | c2;
						int c12 = v & 0x000000ff;
						partner[0] = -1;
						for(int bi3 = 0; bi3 < 9; bi3++)
						{
							if (bi3 == bi2) continue;	// Itself

							if (bits[bi3] == c01 || bits[bi3] == c02 || bits[bi3] == c12
									|| (bi3 > bi2 && bits[bi3] == v))
							{
								if (partner[0] >= 0)
								{
									partner[1] = bi3;
									int v1 = (v >> 8) & 0x0000000f;
									int v2 = c01 & 0x0000000f;
									for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 cells
									{
										if (bi4 == bi2) continue;
										if (bi4 == partner[0]) continue;
										if (bi4 == partner[1]) continue;
										int x = x1 + bi4 % 3;
										int y = y1 + bi4 / 3;
										if (m_data[x][y][v1] == 0)
										{
											m_data[x][y][v1] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_NAKED_TRIPLE_BLOCK3,
														x, y, v1, v1, v2, c2);
											}
											is_set = true;
										}
										if (m_data[x][y][v2] == 0)
										{
											m_data[x][y][v2] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_NAKED_TRIPLE_BLOCK3,
														x, y, v2, v1, v2, c2);
											}
											is_set = true;
										}
										if (m_data[x][y][c2] == 0)
										{
											m_data[x][y][c2] = 1;
											if(unknown_solution != false)
											{
												addHistoryNarrowing(REASON_NAKED_TRIPLE_BLOCK3,
														x, y, c2, v1, v2, c2);
											}
											is_set = true;
										}
									}
									break;
								}
								partner[0] = bi3;
							}
						} // for(int bi3 = 0; bi3 < 9; bi3++)
					}

					if ((v > 0x00000010) && (v < 0x00000100))	// If just 2 items hit
					{
						for(int bi3 = bi2 + 1; bi3 < 9; bi3++)
						{
							if (bits[bi3] == v)						// If counterpart exist
							{
								int v1 = (v >> 4) & 0x0000000f;
								int v2 = v & 0x0000000f;
								for(int bi4 = 0; bi4 < 9; bi4++)	// 0 ~ 8 cells
								{
									if (bi4 == bi2) continue;
									if (bi4 == bi3) continue;
									int x = x1 + bi4 % 3;
									int y = y1 + bi4 / 3;
									if (m_data[x][y][v1] == 0)
									{
										m_data[x][y][v1] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_NAKED_TRIPLE_BLOCK2,
													x, y, v1, v1, v2, 0);
										}
										is_set = true;
									}
									if (m_data[x][y][v2] == 0)
									{
										m_data[x][y][v2] = 1;
										if(unknown_solution != false)
										{
											addHistoryNarrowing(REASON_NAKED_TRIPLE_BLOCK2,
													x, y, v2, v1, v2, 0);
										}
										is_set = true;
									}
								}
								break;
							}
						}
					}
				}
			}
		}

		return setDecided()? RESULT_FOUND: (is_set? RESULT_CHENGED: RESULT_UNCHENGED);
	}

	/**
	 * For each empty cell down to one candidate p, removes p from the rest of its row, column and
	 * block without placing it in slot 0. Returns true when any flag changed; run at the end of
	 * each narrowing step.
	 */
	private boolean setDecided()
	{
		boolean bChanged = false;
		for (int yi = 0; yi < 9; yi++)
		{
			for (int xi = 0; xi < 9; xi++)
			{
				if (m_data[xi][yi][0] != 0) continue;
				int n = 0;
				int p = 0;
				for (int vd = 1; vd < 10; vd++)
				{
					if (m_data[xi][yi][vd] == 1)
					{
						n++;
					}
					else
					{
						p = vd;
					}
				}
				// n == 8 leaves exactly one digit allowed, held in p.
				if (n == 8)
				{
					for(int xi2 = 0; xi2 < 9; xi2++)
					{
						if ( (xi2 != xi) && (m_data[xi2][yi][p] == 0))
						{
							m_data[xi2][yi][p] = 1;
							bChanged = true;
						}
					}
					for(int yi2 = 0; yi2 < 9; yi2++)
					{
						if ( (yi2 != yi) && (m_data[xi][yi2][p] == 0))
						{
							m_data[xi][yi2][p] = 1;
							bChanged = true;
						}
					}
					int x0 = xi / 3;
					x0 *= 3;
					int y0 = yi / 3;
					y0 *= 3;
					for(int yi2 = y0; yi2 < y0 + 3 ; yi2++)
					{
						for(int xi2 = x0; xi2 < x0 + 3; xi2++)
						{
							if ( ( (yi2 != yi) || (xi2 != xi) ) && (m_data[xi2][yi2][p] == 0))
							{
								m_data[xi2][yi2][p] = 1;
								bChanged = true;
							}
						}
					}
				}
			}
		}
		return bChanged;
	}

	/**
	 * Appends one log entry for a digit just ruled out at (x, y): the cell position, the cell's
	 * candidates before the change, an arrow, the candidates after it, and the reason text filled
	 * with data or info1 to info3. Reads mContext, which searchNextPlay sets before the narrowing
	 * steps that log.
	 */
	public void addHistoryNarrowing(int reason, int x, int y, int data, int info1, int info2, int info3)
	{
		// Row is passed before column, both 1-based.
		mHistoryNarrowing += String.format(Locale.US,
				mContext.getString(R.string.history_position),
				y + 1, x + 1);
		String str = "";
		// The before list is the current candidates plus data itself, since the caller has already
		// set data to 1; testing != 1 keeps digits tagged 2 or 3 by setReserved in the list.
		for(int i = 1; i <= 9; i++)
		{
			if (i == data)
			{
				if (str.length() == 0)
				{
					str += i;
				}
				else
				{
					str += ", " + i;
				}
			}
			else if (m_data[x][y][i] != 1)
			{
				if (str.length() == 0)
				{
					str += i;
				}
				else
				{
					str += ", " + i;
				}
			}
		}
		mHistoryNarrowing += str;
		mHistoryNarrowing += mContext.getString(R.string.history_arrow);
		// The after list is the candidates as they now stand.
		str = "";
		for(int i = 1; i <= 9; i++)
		{
			if (m_data[x][y][i] != 1)
			{
				if (str.length() == 0)
				{
					str += i;
				}
				else
				{
					str += ", " + i;
				}
			}
		}
		mHistoryNarrowing += str;

		// Tasuki and locking reasons pass the digits of the set as info1 to info3, with info3 0
		// for pairs; the two-member cases format only info1 and info2.
		switch(reason)
		{
			case REASON_RESERVED_HORIZONTAL:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_reserved_horizontal),
						data);
				break;
			case REASON_RESERVED_VERTICAL:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_reserved_vertical),
						data);
				break;
			case REASON_RESERVED_BLOCK_H:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_reserved_block_h),
						data);
				break;
			case REASON_RESERVED_BLOCK_V:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_reserved_block_v),
						data);
				break;
			case REASON_TASUKI_HORIZONTAL2:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_tasuki_horizontal2),
						info1, info2);
				break;
			case REASON_TASUKI_HORIZONTAL3:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_tasuki_horizontal3),
						info1, info2, info3);
				break;
			case REASON_TASUKI_VERTICAL2:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_tasuki_vertical2),
						info1, info2);
				break;
			case REASON_TASUKI_VERTICAL3:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_tasuki_vertical3),
						info1, info2, info3);
				break;
			case REASON_TASUKI_BLOCK2:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_tasuki_block2),
						info1, info2);
				break;
			case REASON_TASUKI_BLOCK3:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_tasuki_block3),
						info1, info2, info3);
				break;
			case REASON_NAKED_TRIPLE_HORIZONTAL2:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_naked_triple_horizontal2),
						info1, info2);
				break;
			case REASON_NAKED_TRIPLE_HORIZONTAL3:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_naked_triple_horizontal3),
						info1, info2, info3);
				break;
			case REASON_NAKED_TRIPLE_VERTICAL2:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_naked_triple_vertical2),
						info1, info2);
				break;
			case REASON_NAKED_TRIPLE_VERTICAL3:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_naked_triple_vertical3),
						info1, info2, info3);
				break;
			case REASON_NAKED_TRIPLE_BLOCK2:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_naked_triple_block2),
						info1, info2);
				break;
			case REASON_NAKED_TRIPLE_BLOCK3:
				str = String.format(Locale.US,
						mContext.getString(R.string.history_naked_triple_block3),
						info1, info2, info3);
				break;
		}
		mHistoryNarrowing += str;
	}

	/**
	 * Turns one cell's next code and action word into hint text. A negative code means no answer;
	 * otherwise the candidate digits are listed and the wording is chosen from bits 8 to 14 of
	 * next, with the answer digit from action's low nibble and the kind from next's low nibble.
	 */
	public String strNextPlay(short next, short action, Context context)
	{
		Resources res = context.getResources();
		String str = "";
		if (next < 0)
		{
			str = res.getString(R.string.solution_nothing);
		} else {
			int bit = action;
			// Digit d is tested at bit 4 and the word shifted right each step, matching the d + 3
			// layout: 0x0090 lists 1 and 4.
			for(int d = 1; d < 10; d++)
			{
				if ((bit & 0x0010) != 0)
				{
					String work = d + " ";
					str += work;
				}
				bit >>= 1;
			}

			// A code of 0 matches none of the tests below and falls to the last branch, showing
			// only the candidate list.
			int temp = next & 0x00007f00;
			if (temp == 0x00000100)
			{
				String work = str + res.getString(R.string.solution_only);
				str = res.getString(R.string.solution_number) + work;
			}
			else if (temp == 0x00000300)
			{
				String work = str + res.getString(R.string.solution_complex_only);
				str = res.getString(R.string.solution_number) + work;
			}
			else
			{
				// The prefix depends on the last searchNextPlay result, not on this cell:
				// positive, as after narrowing (1) or trials (11, 12), gives the improved wording.
				if (m_searchNextPlayResult > 0)
					str = res.getString(R.string.solution_improved_possibles) + str;
				else
					str = res.getString(R.string.solution_possibles) + str;

				if ((temp == 0x00000200) || (temp == 0x00000400))
				{
					str += "\n" + res.getString(R.string.solution_number) + (action & 0x0000000f);
					temp = next & 0x0000000f;
					// Low nibble 1 is row, 2 column, anything else block.
					if (temp == 1)
						str += res.getString(R.string.solution_horizontal);
					else if (temp == 2)
						str += res.getString(R.string.solution_vertical);
					else
						str += res.getString(R.string.solution_block);
				}
				else if ((temp == 0x00001000) || (temp == 0x00002000))
				{
					// Trial and error found
					str += "\n" + res.getString(R.string.solution_number) + (action & 0x0000000f);
					int kind = next & 0x0000000f;
					if (temp == 0x00001000)	// Trial and error but once
					{
						// Kind 2 (0x1002, 0x2002) means a guess had been refuted earlier in that
						// search.
						if (kind == 2)
							str += res.getString(R.string.solution_trial_once_more);
						else
							str += res.getString(R.string.solution_trial_once);
					}
					else			// Trial and error twice
					{
						if (kind == 2)
							str += res.getString(R.string.solution_duplicate_trial_more);
						else
							str += res.getString(R.string.solution_duplicate_trial);
					}
				}
			}
		}
		return str;
	}

	/**
	 * Writes the candidates, or with showImpossible the ruled-out digits, as a memo word into each
	 * cell of data that has no fixed digit; with showImpossible, bits gets the same ruled-out mask
	 * (bit 0 is digit 1) as slash marks, and otherwise 0. With bNarrow true, m_data is narrowed first
	 * and stays narrowed.
	 */
	public void getAllMemo(short data[][], boolean bNarrow, short[][] bits, boolean showImpossible)
	{
		// Narrowing without history; it changes m_data and the results remain for later calls.
		if(bNarrow != false)
		{
			setAroundDecided();
			int updated_reserved;
			int updated_tasuki;
			int updated_naked;
			do {
				updated_reserved = setReserved(false);
				if (updated_reserved == RESULT_FOUND)
				{
					break;
				}
				updated_tasuki = setTasuki(false);
				if (updated_tasuki == RESULT_FOUND)
				{
					break;
				}
				updated_naked = setNakedTriple(false);
			} while (updated_naked != RESULT_FOUND
					&& (updated_reserved != 0 || updated_tasuki != 0 || updated_naked != 0));
		}

		for(int yi = 0; yi < 9; yi++)
		{
			for(int xi = 0; xi < 9; xi++)
			{
				bits[yi][xi] = 0;
				// A word with both 0x0010 and 0x0020 set is a fixed number and is left as is, with
				// bits 0.
				if ( (data[yi][xi] & 0x0030) == 0x0030)	continue;
				int bit = 0;
				for(int i = 9; i >= 1; i--)
				{
					bit <<= 1;
					// Builds the candidate mask first (m_data 0 is a candidate); the XOR below
					// flips it to the ruled-out digits.
					if (m_data[xi][yi][i] == 0)
						bit |= 0x0001;
				}
				if (showImpossible != false)
				{
					// Digit i is at bit i - 1 here, so XOR with 0x01ff flips all nine: candidates
					// 1 and 3 (0x005) become 0x1fa.
					bit = bit ^ 0x01ff;	// positive logic now!
					bits[yi][xi] = (short)bit;
				}

				// Without showImpossible, bit still holds the candidate mask, so 0 means no
				// candidate left. With it, 0 means nothing ruled out.
				if(bit == 0)
				{
					// Only the 0x4000 bit of the old word survives; 0x2020 is written with no
					// digit bits.
					data[yi][xi] &= 0x4000;
					data[yi][xi] |= 0x2020;
					continue;
				}

				// Digits 1 to 4 move to bits 8 to 11 and digits 5 to 9 to bits 0 to 4: mask 0x112
				// (digits 2, 5, 9) becomes 0x200 | 0x011 = 0x211.
				int swab = ((bit & 0x000f) << 8) | ((bit & 0x01f0) >> 4);
				// Bit 0x0010 is digit 9; using 0x0040 instead of 0x0020 with it means the word
				// never shows the 0x0030 pattern that the check above treats as a fixed number. In
				// the example 0x211 becomes 0x2251.
				if ((swab & 0x0010) != 0)
				{
					swab |= 0x2040;					// Half dispose
				}
				else
				{
					swab |= 0x2020;					// None dispose
				}
				data[yi][xi] &= 0x4000;
				data[yi][xi] |= swab;
			}
		}
	}

	/**
	 * Fills the board in m_data as far as possible: returns 0 when solved, a negative code from
	 * finalAnswerSimple on a contradiction, and -3 when deductions stall and fateful trials find
	 * nothing. Each round narrows and then fills forced cells; a round that does not reduce the
	 * empty count hands over to the trials.
	 */
	public int finalAnswer()
	{
		int last_result = finalAnswerSimple();
		// 0 means already solved, and a negative value means the digits or candidates are
		// inconsistent; either way there is nothing to refine.
		if (last_result <= 0) return last_result;

		setAroundDecided();
		while (true)
		{
			int updated_reserved;
			int updated_tasuki;
			int updated_naked;
			do
			{
				updated_reserved = setReserved(false);
				if (updated_reserved == RESULT_FOUND)
				{
					break;
				}
				updated_tasuki = setTasuki(false);
				if (updated_tasuki == RESULT_FOUND)
				{
					break;
				}
				updated_naked = setNakedTriple(false);
			} while (updated_naked != RESULT_FOUND
					&& (updated_reserved != 0 || updated_tasuki != 0 || updated_naked != 0));

			int newresult = finalAnswerSimple();
			if (newresult <= 0) return newresult;
			if (newresult >= last_result)
			{
				// No progress, try trial and error
				short[][] next = new short[9][9];
				short[][] action = new short[9][9];
				// The fateful mode returns 11 or 12 right after the solving guess without
				// restoring m_data, so m_data then holds the completed board that the 0 reports.
				int trial_and_error = searchNextPlayTrialAndError(next, action, true);
				if (trial_and_error == 11 || trial_and_error == 12)
				{
					return 0;
				}
				return -3;
			}
			last_result = newresult;
		}
	}

	/**
	 * Same rounds as finalAnswer without the trials: when a round brings no progress it returns
	 * the positive count of empty cells left, which searchNextPlayTrialAndError reads as a stalled
	 * guess.
	 */
	public int finalAnswerTrialAndError()
	{
		int last_result = finalAnswerSimple();
		if (last_result <= 0) return last_result;

		setAroundDecided();
		while (true)
		{
			int updated_reserved;
			int updated_tasuki;
			int updated_naked;
			do
			{
				updated_reserved = setReserved(false);
				if (updated_reserved == RESULT_FOUND)
				{
					break;
				}
				updated_tasuki = setTasuki(false);
				if (updated_tasuki == RESULT_FOUND)
				{
					break;
				}
				updated_naked = setNakedTriple(false);
			} while (updated_naked != RESULT_FOUND
					&& (updated_reserved != 0 || updated_tasuki != 0 || updated_naked != 0));

			int newresult = finalAnswerSimple();
			if (newresult <= 0) return newresult;
			if (newresult >= last_result)
			{
				return newresult;
			}
			last_result = newresult;
		}
	}

	/**
	 * Repeatedly places naked and hidden singles with setData until a sweep places nothing, then
	 * validates: -2 on a duplicate digit, -1 on an empty cell with no candidate, whichever the
	 * scan meets first, otherwise the count of empty cells (0 when solved).
	 */
	public int finalAnswerSimple()
	{
		// Completion
		boolean bChanged;
		int val;
		do
		{
			bChanged = false;

			for(int yi = 0; yi < 9; yi++)
			{
				for(int xi = 0; xi < 9; xi++)
				{
					if (m_data[xi][yi][0] != 0) continue;
					// val ends as the single candidate, -1 when there are several, or 0 when there
					// are none; a cell with none is skipped here and caught by the check below.
					val = 0;
					int vd = 1;
					for(; vd < 10; vd++)
					{
						if (m_data[xi][yi][vd] != 0) continue;
						if (val == 0)
						{
							val = vd;
						}
						else if (val > 0)
						{
							val = -1;
						}
						else // if (val < 0)
						{
							continue;
						}
					}
					// val == 0 means no candidates, so no action.
					// val < 0 means several candidates.
					if (val <= 0)
					{
						if (val < 0)
						{
							// Try the only free place in a row, column or block
							for(vd = 1; vd < 10; vd++)
							{
								if (m_data[xi][yi][vd] != 0) continue;

								// If Only 1 free place, that must be the answer
								int n = 0;
								// Here a flag counts as excluded when it is anything but 0; 8
								// excluded cells in the row leave this cell as the only place.
								for(int xi2 = 0; xi2 < 9; xi2++)
								{
									if (m_data[xi2][yi][vd] != 0)
									{
										n++;
									}
								}
								if (n == 8)
								{
									setData(xi, yi, (byte)vd, false);
									bChanged = true;
									break;
								}
								n = 0;
								for(int yi2 = 0; yi2 < 9; yi2++)
								{
									if (m_data[xi][yi2][vd] != 0)
									{
										n++;
									}
								}
								if (n == 8)
								{
									setData(xi, yi, (byte)vd, false);
									bChanged = true;
									break;
								}
								int x0 = xi / 3;
								x0 *= 3;
								int y0 = yi / 3;
								y0 *= 3;
								n = 0;
								for(int y2 = 0; y2 < 3; y2++)
								{
									for(int x2 = 0; x2 < 3; x2++)
									{
										if (m_data[x0 + x2][y0 + y2][vd] != 0)
										{
											n++;
										}
									}
								}
								if ( n == 8)
								{
									setData(xi, yi, (byte)vd, false);
									bChanged = true;
									break;
								}
							}
							// end of for vd
						}
						continue;
					}
					// SiteData found!
					setData(xi, yi, (byte)val, false);
					bChanged = true;
				}
			}
		}while(bChanged);

		// Check
		int nEmpty = 81;
		boolean bHasCandidate;
		for(int yi = 0; yi < 9; yi++)
		{
			for(int xi = 0; xi < 9; xi++)
			{
				// Each filled cell lowers nEmpty from 81 and is checked against its row, column
				// and block.
				if (m_data[xi][yi][0] > 0)
				{
					nEmpty--;

					byte val2 = m_data[xi][yi][0];
					// Check sited
					for(int xi2 = 0; xi2 < 9; xi2++)
					{
						if (xi2 == xi) continue;
						if (m_data[xi2][yi][0] == val2)
							return -2;
					}
					for(int yi2 = 0; yi2 < 9; yi2++)
					{
						if (yi2 == yi) continue;
						if (m_data[xi][yi2][0] == val2)
							return -2;
					}
					int yi2 = yi / 3;
					yi2 *= 3;
					int xi2 = xi / 3;
					xi2 *= 3;
					for(int y = yi2; y < yi2 + 3; y++)
					{
						for(int x = xi2; x < xi2 + 3; x++)
						{
							if ( (x == xi) && (y == yi) ) continue;
							if (m_data[x][y][0] == val2)
								return -2;
						}
					}
				}
				else
				{
					// Data is not filled yet, candidate check
					bHasCandidate = false;
					for(int vd = 1; vd < 10; vd++)
					{
						if (m_data[xi][yi][vd] != 1)
							bHasCandidate = true;
					}
					// Any flag other than 1 counted as a candidate; none at all means the board
					// has no answer.
					if (bHasCandidate == false)
					{
						return -1;	// No answer theory
					}
				}
			}
		}
		// 0 means every cell is filled with no duplicate.
		return nEmpty;
	}

	/**
	 * Loads a board: clears m_data, then places each cell whose word has both 0x0010 and 0x0020
	 * set, taking the digit from the low nibble. Placement goes through setData, so candidates
	 * follow from the digits alone and earlier narrowing is discarded.
	 */
	public void setSolutionData(short data[][])
	{
		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
			{
				for(int i = 0; i < 10; i++)
				{
					m_data[x][y][i] = 0;
				}
			}
		}

		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
			{
				if ( (data[y][x] & 0x0030) == 0x0030)	// Number fixed
				{
					setData(x, y, (byte)(data[y][x] & 0x000f), false);
				}

			}
		}
	}

	/**
	 * Like setSolutionData but also requires bit 0x0800 to be clear; words written by
	 * getSolutionData carry 0x0800 and are skipped.
	 */
	public void setSolutionPuzzleData(short data[][])
	{
		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
			{
				for(int i = 0; i < 10; i++)
				{
					m_data[x][y][i] = 0;
				}
			}
		}

		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
			{
				if ( (data[y][x] & 0x0830) == 0x0030)	// Number fixed
				{
					setData(x, y, (byte)(data[y][x] & 0x000f), false);
				}
			}
		}
	}

	/**
	 * Writes every digit placed in m_data into data as val | 0x2830, except into cells already
	 * holding a fixed word without 0x0800. Written words include 0x0030, so setSolutionData reads
	 * them back as fixed, and 0x0800, so setSolutionPuzzleData does not.
	 */
	public void getSolutionData(short data[][])
	{
		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
			{
				int val2 = m_data[x][y][0];
				if( (val2 > 0) && ((data[y][x] & 0x0830) != 0x0030) )
				{
					data[y][x] = (short)(val2 | 0x2830);
				}
			}
		}
	}
}
