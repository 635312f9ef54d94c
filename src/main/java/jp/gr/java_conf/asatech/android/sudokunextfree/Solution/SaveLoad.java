/*
 * Saves and loads 9x9 sudoku grids and per-cell slash marks as compact ASCII text files under the
 * app's external-storage directory, along with background bitmaps and history text.
 * getPuzzleString splits each cell's 16-bit value into two printable bytes, and getPuzzleShort
 * joins them back. Slash marks follow the grid as three-byte groups (getSlashString /
 * getSlashShort). The constructor fixes the directory paths, and makeDirTree must create them
 * before any save succeeds. SD-card methods go through setSdPath, which finds a removable volume
 * once and caches its path in mSdPackageDataDir for every later copy.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree.Solution;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaveLoad {

	private boolean	mDebugLogOutput;

	/**
	 * Cell count of a 9x9 grid; the flat arrays returned by the loaders have this length, indexed
	 * 9*row+col.
	 */
	private static final int	SQUARE_NUM	= 81;

	private Context			mContext;
	private String			mPackageDataDir;
	private String			mPuzzleDataDir;
	private String			mPicturesDir;

	/**
	 * Stays null until setSdPath finds a non-primary removable volume; once set it is never
	 * cleared, so later calls return 1 without scanning again.
	 */
	private String			mSdPackageDataDir = null;
	/**
	 * Set true in copyFile's finally block, so it also becomes true when a copy throws.
	 */
	public boolean			mCopyFileDone = false;

	public SaveLoad(Context context) {
		mContext = context;

		String packageName = context.getPackageName();
		// Drops a trailing "free" from the package name, so "x.sudokunextfree" yields the data
		// directory ".../Android/data/x.sudokunext".
		int pos = packageName.length() - 4;
		String strFree = packageName.substring(pos, pos + 4);
		if (strFree.equals("free")) {
			packageName = packageName.substring(0, pos);
		}

		mPackageDataDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName;
		mPuzzleDataDir = mPackageDataDir + "/files/PuzzleData/";
		mPicturesDir = mPackageDataDir + "/files/Pictures/";
	}

	/**
	 * Creates each level with mkdir, parent before child, because mkdir does not create missing
	 * parents. A false return from mkdir is ignored; only a SecurityException makes this return
	 * false.
	 */
	public boolean makeDirTree() {
		File filePackage = new File(mPackageDataDir);
		if (! filePackage.exists()) {
			try {
				filePackage.mkdir();
			}
			catch (SecurityException e) {
				return false;
			}
		}

		File fileFiles = new File(mPackageDataDir + "/files/");
		if (! fileFiles.exists()) {
			try {
				fileFiles.mkdir();
			}
			catch (SecurityException e) {
				return false;
			}
		}

		File filePuzzleDir = new File(mPuzzleDataDir);
		if (! filePuzzleDir.exists()) {
			try {
				filePuzzleDir.mkdir();
			}
			catch (SecurityException e) {
				return false;
			}
		}

		File filePicturesDir = new File(mPicturesDir);
		if (! filePicturesDir.exists()) {
			try {
				filePicturesDir.mkdir();
			}
			catch (SecurityException e) {
				return false;
			}
		}

		return true;
	}

	public String getPuzzleDir() {
		return mPuzzleDataDir;
	}

	public String getPicturesDir() {
		return mPicturesDir;
	}

	/**
	 * Writes only the grid, with no title or slash line. It returns the bare file name, or "" when
	 * encoding or writing fails. Two calls within the same second get the same name, and the
	 * second write replaces the first.
	 */
	public String saveToNewFile(short[][] question) {
		String puzzleData = getPuzzleString(question);
		if (puzzleData == null) {
			return "";
		}

		// (1)必要な変数を用意する
		Date date = new Date();

		// (2)SimpleDateFormatクラスを使用して時間を整形する
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String stringDate = "SN" + sdf.format(date) + ".txt";

		String newPath = mPuzzleDataDir + stringDate;

		try (FileOutputStream fos = new FileOutputStream(newPath)) {
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(puzzleData);
			osw.flush();
			osw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return stringDate;
	}

	public void saveToFile(short[][] question, short[][] slash, String filename, String title, boolean suppressSlash) {
		String puzzleData = getPuzzleString(question);
		if (puzzleData == null) {
			return;
		}
		if (title.length() > 0) {
			puzzleData = "@" + title + "\n" + puzzleData;
		}

		if (suppressSlash) {
			puzzleData += "@\n";
		}
		else {
			String slashData = getSlashString(slash);
			if (slashData != null) {
				puzzleData += slashData;
			}
		}

		// filename is used as given and resolved against the puzzle directory.
		String newPath = mPuzzleDataDir + filename;

		try (FileOutputStream fos = new FileOutputStream(newPath)) {
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(puzzleData);
			osw.flush();
			osw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file cannot be read; otherwise the result is whatever getPuzzleShort
	 * parsed.
	 */
	public short[] loadFromFile(String filename) {
		String loadData = loadTextLocal(mPuzzleDataDir + filename);
		if (loadData == null) {
			return null;
		}

		return getPuzzleShort(loadData);
	}

	public short[] loadSlashFromFile(String filename) {
		String loadData = loadTextLocal(mPuzzleDataDir + filename);
		if (loadData == null) {
			return null;
		}

		return getSlashShort(loadData);
	}

	public short[] loadSample(int sampleNo) {
		String resSampleName = "sample" + sampleNo;

		// getIdentifier returns 0 when no raw resource named "sample<n>" exists, so an unknown
		// sample number yields null.
		int resid = mContext.getResources().getIdentifier(resSampleName, "raw", mContext.getPackageName());
        if (resid == 0) {
        	return null;
        }

		InputStream ims = mContext.getResources().openRawResource(resid);

		String loadData;
        try {
        	loadData = loadText(ims, "UTF-8");
        	return getPuzzleShort(loadData);
        }
        catch(Exception e) {
        	return null;
        }
	}

	public final String getPuzzleString(short[][] question) {
		// Nine lines of 9 cells x 2 bytes plus a newline: 9*19 = 171 = 2*81 + 9.
		final int worksize = 2*SQUARE_NUM + 9;
		byte[] work = new byte[worksize];

		int pos = 0;

		for (int row=0; row<9; ++row) {
			final short[] question_row = question[row];
			for (int col=0; col<9; ++col) {
				byte hibyte = (byte) ((question_row[col] >> 8) & 0xff);
				byte lobyte = (byte) (question_row[col] & 0xff);

				// Forcing bit 0x20 keeps the high byte at 0x20 or above, so the reader never takes
				// it for a control byte.
				hibyte |= 0x20;

				// Low bytes with both 0x30 bits set, such as a digit '5' = 0x35, are kept.
				// Otherwise 0x15 becomes 0x55 and 0x05 becomes 0x25, so every low byte also ends
				// up printable.
				if ((lobyte & 0x30) == 0x30 ) {
					// do nothing
				}
				else if ((lobyte & 0x10) != 0) {
					lobyte |= 0x40;
				}
				else {
					lobyte |= 0x20;
				}

				work[pos] = hibyte;
				++pos;
				work[pos] = lobyte;
				++pos;
			}
			work[pos] = 0x0A;	//\n
			++pos;
		}

		String str = null;

		try {
			str = new String(work, "US-ASCII");
		}
		catch (Exception e) {
			return null;
		}

		return str;
	}

	/**
	 * Returns a flat row-major array of 81 cells; cells missing from the data stay 0. The
	 * 0x20/0x40 bits added on save are not removed, so the stored values keep them.
	 */
	public final short[] getPuzzleShort(String loadData) {
		byte[] work;
		try {
			work = loadData.getBytes("US-ASCII");
		}
		catch (Exception e) {
			return null;
		}

		short[] question = new short[SQUARE_NUM];

		int readpos = 0;
		int cellcount = 0;

		while (cellcount < SQUARE_NUM && readpos < work.length) {
			if (work[readpos] < 0x20) {
				// newline() etc.
				readpos++;
				continue;
			}
			// A line starting with '@' is skipped up to the next control byte; saveToFile writes
			// the title and the "no slash" marker this way.
			if (work[readpos] == '@') {
				// comment line
				readpos++;
				while (readpos < work.length && work[readpos] >= 0x20) {
					readpos++;
				}
				continue;
			}

			int hibyte = work[readpos++] & 0xff;
			// A cell whose second byte is a control byte, or missing at the end of the data, ends
			// parsing; cells read so far are kept.
			if (readpos >= work.length || work[readpos] < 0x20) {
				break;	//illegal data
			}
			int lobyte = work[readpos++] & 0xff;

			// Example: bytes 0x20,0x30 load as 0x2020, the same value an empty cell saved as
			// 0x20,0x20 loads to.
			if ((hibyte == 0x20 || hibyte == 0x60) && lobyte == 0x30) {
				// '0' in an empty cell is read as a space
				lobyte = 0x20;
			}

			// Example: bytes 0x21,0x35 give 0x2135.
			question[cellcount++] = (short)((hibyte << 8) | lobyte);
		}

		return question;
	}

	/**
	 * Returns null when no cell is marked; otherwise one line of three bytes per marked cell, in
	 * row-major order, plus a newline.
	 */
	public final String getSlashString(short[][] slash) {
		int slashnum = 0;
		for (int row=0; row<9; ++row) {
			final short[] slash_row = slash[row];
			for (int col=0; col<9; ++col) {
				if (slash_row[col] != 0) {
					++slashnum;
				}
			}
		}
		if (slashnum <= 0) {
			return null;
		}

		final int worksize = 3*slashnum + 1;
		byte[] work = new byte[worksize];

		int pos = 0;

		for (int row=0; row<9; ++row) {
			final short[] slash_row = slash[row];
			for (int col=0; col<9; ++col) {
				if (slash_row[col] != 0) {
					int cellpos = 9*row + col;
					short slashdata = slash_row[col];

					// Three printable bytes per marked cell. Cell index 0-80 needs 7 bits: the low
					// 5 go in byte0, bits 5-6 go in bits 4-5 of byte2. Example: row 8, col 8 gives
					// cellpos 80 = 0x50, byte0 = 0x10+0x50 = 0x60, byte2 gets (0x50>>1)&0x30 = 0x20.
					int byte0 = (cellpos & 0x1F) + 0x50;
					// Only the low 9 bits of a mark are stored: bits 4-8 here and bits 0-3 in
					// byte2. Example: 0x123 gives byte1 = 0x12 + 0x50 = 0x62.
					int byte1 = ((slashdata >> 4) & 0x1F) + 0x50;
					int byte2 = ((slashdata & 0x0F) | ((cellpos >> 1) & 0x30)) + 0x41;

					work[pos] = (byte) byte0;
					++pos;
					work[pos] = (byte) byte1;
					++pos;
					work[pos] = (byte) byte2;
					++pos;
				}
			}
		}
		work[pos] = 0x0A;	//\n

		String str = null;

		try {
			str = new String(work, "US-ASCII");
		}
		catch (Exception e) {
			return null;
		}

		return str;
	}

	/**
	 * Must skip the grid before it can find the slash line, so it walks 81 two-byte cells and any
	 * '@' lines without decoding them. It then expects the newline after the last row. Returns
	 * null when the grid is short, the data ends, or the "@" marker follows.
	 */
	public final short[] getSlashShort(String loadData) {
		byte[] work;
		try {
			work = loadData.getBytes("US-ASCII");
		}
		catch (Exception e) {
			return null;
		}

		int readpos = 0;
		int cellcount = 0;

		while (cellcount < SQUARE_NUM && readpos < work.length) {
			if (work[readpos] < 0x20) {
				// newline() etc.
				readpos++;
				continue;
			}
			if (work[readpos] == '@') {
				// comment line
				readpos++;
				while (readpos < work.length && work[readpos] >= 0x20) {
					readpos++;
				}
				continue;
			}

			// Skips both bytes of one cell; a missing second byte means the file has no usable
			// slash data.
			readpos++;
			if (readpos >= work.length || work[readpos] < 0x20) {
				return null;
			}

			readpos++;

			cellcount++;
		}
		if (readpos >= work.length || work[readpos] >= 0x20) {
			return null;
		}
		readpos++;
		// The "@" line written when slashes are suppressed lands here and yields null, the same
		// result as a file with no slash line at all.
		if (readpos >= work.length || work[readpos] == '@') {
			return null;
		}

		short[] slash = new short[SQUARE_NUM];

		int cellpos, slashdata;

		// Decoding stops at the first control byte or at an incomplete three-byte group; groups
		// already read are kept.
		while (readpos < work.length && work[readpos] >= 0x20) {
			int byte0 = work[readpos] & 0xff;
			++readpos;
			if (readpos >= work.length || work[readpos] < 0x20) {
				break;
			}
			int byte1 = work[readpos] & 0xff;
			++readpos;
			if (readpos >= work.length || work[readpos] < 0x20) {
				break;
			}
			int byte2 = work[readpos] & 0xff;
			++readpos;

			byte0 -= 0x50;
			byte1 -= 0x50;
			byte2 -= 0x41;

			// Inverse of the encoding: bytes 0x60, 0x62, 0x64 give cellpos 0x10 | (0x20<<1) = 80
			// and slashdata (0x12<<4)|0x03 = 0x123.
			cellpos = ((byte0 & 0x1F) | ((byte2 & 0x30) << 1));
			slashdata = ((byte1 & 0x1F) << 4) | (byte2 & 0x0F);

			// Seven bits can hold values up to 127, so indexes 81 and above are dropped.
			if (cellpos < SQUARE_NUM) {
				slash[cellpos] = (short)slashdata;
			}
		}

		return slash;
	}

	/**
	 * Any failure, including a missing file or a bad charset, returns null rather than the empty
	 * default.
	 */
	public final String loadTextLocal(String strFileName) {
		String	strData="";
		FileInputStream fInputStream;

		//ファイル読み込み
		try {
			fInputStream = new FileInputStream(strFileName);
			strData = loadText(fInputStream, "UTF-8");
		} catch (Exception e) {
			return null;
		}

		return strData;
	}

	private final String loadText(InputStream is, String charsetName) throws IOException, UnsupportedEncodingException {
		// 1024 is the chunk size, not a limit; the whole stream is read.
		byte[] data = readStream(is, 1024);
		return new String(data, charsetName);
	}

	/**
	 * Closes the given stream through the buffered wrapper in finally, so callers such as
	 * loadSample and loadTextLocal do not close it themselves. Close errors are swallowed.
	 */
	private final byte[] readStream(InputStream is, int maxLen) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(maxLen);
		byte[] buf = new byte[maxLen];
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(is, maxLen);
			int len;
			while ((len = bis.read(buf, 0, maxLen)) > 0) {
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		} finally {
			try {
				bos.reset();
				bis.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * The return value is reversed from success: true means the write failed, false means it
	 * succeeded.
	 */
	public boolean saveTextLocal(String strFileName, String strSaveString) {
		//ファイル書き込み
		try (FileOutputStream fos = new FileOutputStream(strFileName)) {
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(strSaveString);
			osw.flush();
			osw.close();
		}catch (FileNotFoundException e){
			e.printStackTrace();
			return true;
		}catch (IOException e){
			e.printStackTrace();
			return true;
		}

		return false;
	}

	/**
	 * Writes "HST<timestamp>.txt" into the shared Documents folder and follows saveTextLocal's
	 * convention, so true means failure, including when creating the folder is refused.
	 */
	public boolean saveHistoryNarrowing(String strHeader, String strHistoryBody) {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Documents/";

		File fileDocumentsDir = new File(dir);
		if (! fileDocumentsDir.exists()) {
			try {
				fileDocumentsDir.mkdir();
			}
			catch (SecurityException e) {
				return true;
			}
		}

		Date date = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String stringDate = "HST" + sdf.format(date) + ".txt";

		String strAllHistory = strHeader + "\n\n" + strHistoryBody;

		return saveTextLocal(dir + stringDate, strAllHistory);
	}

	public Bitmap loadBitmap(String filename) {
		File fileObj = new File(mPicturesDir + filename);

		if (fileObj.exists()) {
			// Returns null for a missing file; decodeFile may also give null for unreadable image
			// data.
			return BitmapFactory.decodeFile(fileObj.getPath());
		}

		return null;
	}

	public void saveBitmapForBackground(Bitmap bitmap, String filename) {
		try (FileOutputStream fos = new FileOutputStream(mPicturesDir + filename)) {
			// Always JPEG at quality 90, whatever extension filename has.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" unless setSdPath resolved a removable volume.
	 */
	public String getSdPuzzleDir() {
		int sdStorageStatus = setSdPath();
		if (sdStorageStatus != 1) {
			return "";
		}
		return mSdPackageDataDir + "/files/PuzzleData/";
	}

	/**
	 * Returns 1 when a removable volume other than the primary external storage is found, and
	 * caches it. Returns -1 when the only removable volume is the primary storage, and 0 when none
	 * is found. The first other volume wins, and the full package name is used here, with "free"
	 * kept.
	 */
	public int setSdPath() {
		if (mSdPackageDataDir != null) {
			return 1;
		}

		boolean isMounted = false;
		String localMountPoint = Environment.getExternalStorageDirectory().getPath();

		for (String removableStoragePath: getRemovableStoragePaths(mContext)) {
			if (removableStoragePath.equals(localMountPoint)) {
				isMounted = true;
			}
			else {
				mSdPackageDataDir = removableStoragePath + "/Android/data/" + mContext.getPackageName();
				return 1;
			}
		}
		if (isMounted) {
			return -1;
		}

		return 0;
	}

	/**
	 * Copies the PuzzleData and Pictures directories into the SD card's files/ folder. Both copies
	 * are attempted even if the first fails, and the result is true only when both succeed.
	 */
	public boolean backupToSdCard() {
		int sdStorageStatus = setSdPath();
		if (sdStorageStatus != 1) {
			return false;
		}

		boolean copyPuzzle, copyPicture;

		String sdPackageFilesDir = mSdPackageDataDir + "/files/";

		copyPuzzle = copyFileOrDirectory(mPuzzleDataDir, sdPackageFilesDir);
		copyPicture = copyFileOrDirectory(mPicturesDir, sdPackageFilesDir);

		return (copyPuzzle && copyPicture);
	}

	public boolean isTherePicture(String imgBackgroundPath) {
		int sdStorageStatus = setSdPath();
		if (sdStorageStatus != 1) {
			return false;
		}

		File file = new File(mSdPackageDataDir + "/files/Pictures/" + imgBackgroundPath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Copies one named file from the SD card's PuzzleData folder into the local puzzle directory.
	 */
	public boolean restorePuzzle(String file) {
		int sdStorageStatus = setSdPath();
		if (sdStorageStatus != 1) {
			return false;
		}

		return copyFileOrDirectory(mSdPackageDataDir + "/files/PuzzleData/" + file, mPuzzleDataDir);
	}

	public boolean restorePicture(String imgBackgroundPath) {
		int sdStorageStatus = setSdPath();
		if (sdStorageStatus != 1) {
			return false;
		}

		return copyFileOrDirectory(mSdPackageDataDir + "/files/Pictures/" + imgBackgroundPath, mPicturesDir);
	}

	/**
	 * Copies src to dstDir/<name of src>, recursing into directories and stopping at the first
	 * child that fails. Any exception becomes false; a missing source fails when copyFile opens
	 * it.
	 */
	public boolean copyFileOrDirectory(String srcDir, String dstDir) {

	    boolean result = true;

	    try {
	        File src = new File(srcDir);
	        // File drops a trailing slash from its name, so copying ".../PuzzleData/" into
	        // ".../files/" targets ".../files/PuzzleData".
	        File dst = new File(dstDir, src.getName());

	        if (src.isDirectory()) {
	            String files[] = src.list();
	            int filesLength = files.length;
	            for (int i = 0; i < filesLength; i++) {
	                String src1 = (new File(src, files[i]).getPath());
	                String dst1 = dst.getPath();
	                result = copyFileOrDirectory(src1, dst1);
	                if (! result) {
	                	break;
	                }
	            }
	        } else {
	            copyFile(src, dst);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        result = false;
	    }

	    return result;
	}

	/**
	 * Creates missing parent folders, but a mkdirs failure throws only below API level 19. On
	 * later versions, opening the output stream then reports the problem.
	 */
	public void copyFile(File src, File dst) throws IOException {
		if (!dst.getParentFile().exists()) {
			if (! dst.getParentFile().mkdirs()) {
				if (Build.VERSION.SDK_INT < 19) {
					throw new IOException("mkdirs failed");
				}
			}
		}
		if (!dst.exists()) {
			dst.createNewFile();
		}

		FileChannel in = null;
		FileChannel out = null;

		try {
			in = new FileInputStream(src).getChannel();
			out = new FileOutputStream(dst).getChannel();

			// A single transferFrom call starting at offset 0; the output stream has already
			// truncated any earlier content of dst.
			out.transferFrom(in, 0, in.size());
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			mCopyFileDone = true;
		}
	}

	// return: empty list, valid path(s)
	public List<String> getRemovableStoragePaths(Context context) {
		// Reaches StorageManager's volume list and each volume's getPath and isRemovable through
		// reflection. Only removable mount points that exist and list at least one entry are kept.
		// The four listed reflection exceptions leave the list with the paths gathered so far.
		List<String> storagePaths = new ArrayList<String>();

		try {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Object[] volumes = (Object[]) sm.getClass().getDeclaredMethod("getVolumeList").invoke(sm);
			for (Object volume : volumes) {
				Method method_getPath = volume.getClass().getDeclaredMethod("getPath");
				Method method_isRemovable = volume.getClass().getDeclaredMethod("isRemovable");

				String mountPoint = (String) method_getPath.invoke(volume);
				boolean isRemovable = (Boolean) method_isRemovable.invoke(volume);

				if (isRemovable) {
					File handle = new File(mountPoint);
					if (handle.exists()) {
						if (handle.list() != null && handle.list().length > 0) {
							storagePaths.add(mountPoint);
						}
					}
				}
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return storagePaths;
	}

	/** setter */
	public void setDebugLogOutput(boolean debugLogOutput) {
		// Only stored; nothing in this class reads the flag.
		mDebugLogOutput = debugLogOutput;
	}
}
