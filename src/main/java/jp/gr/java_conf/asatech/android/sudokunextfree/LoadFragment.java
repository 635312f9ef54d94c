/*
 * Lists the saved puzzle files found in the puzzle directory, followed by four fixed sample rows,
 * and lets the user load, retitle or delete a saved file, back up to or restore from external
 * storage, and change the save and sort settings. onCreate reads the preference flags and then
 * fills mFiles through getFileList. getFileList keeps only names of one fixed pattern, wraps each
 * in Data, which parses the title, first row and completed mark, and sorts them with
 * DataComparator using the static order flags. The adapter draws mFiles and then the samples. User
 * choices reach the host activity through OnFragmentInteractionListener as strings prefixed "F:",
 * "S:", "T:" or "D:", and after a restore, retitle, delete or order change mFiles is rebuilt and
 * the adapter notified.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;

public class LoadFragment extends ListFragment {
	// フラグメントインスタンス生成時のパラメータ名
	private static final String ARG_FRAGMENT_NUMBER = "fragment_number";
	private static final String ARG_CURRENT_FILE_NAME = "current_file_name";
	/**
	 * Number of sample rows appended after the saved files; getCount adds it, and getView maps
	 * sample index 3 and above to the fourth sample title.
	 */
	private static final int NUM_SAMPLE = 4;

	private OnFragmentInteractionListener mListener;

	/**
	 * Sorted saved files, or null when the directory lists no entries; getCount and getView treat
	 * null as zero files.
	 */
	private Data[] mFiles;
	private String mCurrentFileName;
	private String mPuzzleDir;
	/**
	 * Set in onCreate: 0 when the short side is at least 400 dp, 2 when the width is the short
	 * side and under 400 dp, 1 otherwise; value 2 adds side padding to rows and drops the date
	 * label in the restore list.
	 */
	public int mSmartPhoneFlag = 0;
	public int mSmartPhonePadding;
	/**
	 * The most recently shown dialog from backup, settings, edit or delete, dismissed by its own
	 * handlers and in onDestroy; the restore dialog is not kept here.
	 */
	private AlertDialog m_dlg;
	private boolean mDebugLogOutput;
	/**
	 * Static, so they are shared by every instance; mDateOrder and mTitleReverse are read by
	 * Data.Compare during sorting, so they must be loaded before getFileList runs.
	 */
	private static boolean mInvalidateSave;
	private static boolean mDateOrder;
	private static boolean mTitleReverse;
	/**
	 * Working copies edited by the settings dialog and copied into the real flags only on OK, so
	 * Cancel leaves the saved settings untouched.
	 */
	private static boolean mTmpInvalidateSave;
	private static boolean mTmpDateOrder;
	private static boolean mTmpTitleReverse;

	public LoadFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param fragmentNumber フラグメント番号
	 * @param currentFileName カレントのファイル名
	 * @return A new instance of fragment LoadFragment.
	 */
	public static LoadFragment newInstance(int fragmentNumber, String currentFileName) {
		// The fragment number is read in onAttach and the current file name in onCreate, both from
		// these arguments.
		LoadFragment fragment = new LoadFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_NUMBER, fragmentNumber);
		args.putString(ARG_CURRENT_FILE_NAME, currentFileName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 下記は onAttach の後で呼び出される
		super.onCreate(savedInstanceState);
		final Activity activity = getActivity();

		mSmartPhoneFlag = 0;
		// 画面サイズを調べてスマートフォンかどうかの判定を行う
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int widthPx = disp.getWidth();
		int heightPx = disp.getHeight();
		DisplayMetrics scale = getResources().getDisplayMetrics();
		widthPx = (int)(widthPx / scale.density);
		heightPx = (int)(heightPx / scale.density);
		// heightPx に短辺を入れる
		if(heightPx > widthPx){
			heightPx = widthPx;
		}
		if(heightPx < 400){
			if (heightPx == widthPx){
				// 幅が短辺（縦長または正方形）
				mSmartPhoneFlag = 2;
			}else{
				mSmartPhoneFlag = 1;
			}
		}
		// Horizontal row padding of 8 dp converted to pixels, used only when mSmartPhoneFlag is 2.
		mSmartPhonePadding = (int)(8 * scale.density);

		// SharedPreferences から 保存形式フラグをロードする
		SharedPreferences data = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
		mInvalidateSave = data.getBoolean("InvalidateSave", false);
		mDateOrder = data.getBoolean("DateOrder", false);
		mTitleReverse = data.getBoolean("TitleReverse", false);

		// 引数を取得
		if (getArguments() != null) {
			mCurrentFileName = getArguments().getString(ARG_CURRENT_FILE_NAME);
		}

		// mPuzzleDir is kept so every later reload after an edit, delete, restore or order change
		// lists the same local directory.
		SaveLoad saveLoad = new SaveLoad(activity);
		mPuzzleDir = saveLoad.getPuzzleDir();

		mFiles = getFileList(mPuzzleDir);
		setListAdapter(mListAdapter);
	}

	@Override
	public void onDestroy(){
	    super.onDestroy();
	    if(m_dlg != null) {
	    	m_dlg.dismiss();
	    	m_dlg = null;
	    }
	}

	@Override
	public void onStart() {	// フラグメントが表示状態になる
		super.onStart();
		// Scrolls to the current file: a 7-character name starting with "SAMPLE" selects the first
		// sample row, whose index equals mFiles.length, and a 21-character name is matched against
		// saved file names; position 0 needs no scroll since the list starts there.
		int position = 0;
		if(mCurrentFileName.length() == 7){
			String tmp = mCurrentFileName.substring(0,6);
			if(tmp.equals("SAMPLE")){
				if(mFiles != null){
					position = mFiles.length;
				}
			}
		}else if(mCurrentFileName.length() == 21){
			String tmp;
			if(mFiles != null){
				for(int i=0; i<mFiles.length; i++){
					tmp = mFiles[i].getName();
					if (tmp.equals(mCurrentFileName)){
						position = i;
						break;
					}
				}
			}
		}
		if(position > 0){
			// カレントのファイル位置を選択する
			getListView().setSelection(position);
		}
	}

	/**
	 * setSdPath must return 1 to continue; -1 and any other value each show a different no-storage
	 * toast, and no dialog is shown.
	 */
	public void backupDialog() {
		SaveLoad saveLoad = new SaveLoad(getActivity());
		saveLoad.setDebugLogOutput(mDebugLogOutput);
		int ret = saveLoad.setSdPath();
		if(ret == -1){
			Toast.makeText(getActivity(), getString(R.string.toast_no_sd_card2), Toast.LENGTH_SHORT).show();
			return;
		}else if(ret != 1){	// 準備失敗
			Toast.makeText(getActivity(), getString(R.string.toast_no_sd_card1), Toast.LENGTH_SHORT).show();
			return;
		}
		// AlertDialogを生成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.backup_alert));
		// YESボタン
		builder.setPositiveButton(getString(R.string.backup_yes), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				String str = "";
				if(m_dlg != null) {
			    	m_dlg.dismiss();
			    	m_dlg = null;
			    }
				SaveLoad saver = new SaveLoad(getActivity());
				saver.setDebugLogOutput(mDebugLogOutput);
				// Cleared before the copy so that afterwards it tells whether this backup actually
				// copied a file, which selects between the success message with the path and the
				// no-data message.
				saver.mCopyFileDone = false;
				if (saver.backupToSdCard()){
					if(saver.mCopyFileDone){
						String path = saver.getSdPuzzleDir();
						str = getString(R.string.toast_backup_success) + "\n" + path;
					} else {
						str = getString(R.string.toast_no_backup_data);
					}
				}else {
					// On a failed backup, API level 19 and above get the not-supported message and
					// older levels the generic failure message.
					if (Build.VERSION.SDK_INT >= 19){
						str = getString(R.string.toast_no_support);
					} else {
						str = getString(R.string.toast_backup_failure);
					}
				}
		 		Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
			}
		});
		// NOボタン
		builder.setNegativeButton(getString(R.string.backup_no), null);
		m_dlg = builder.show();
	}

	/**
	 * Builds a multi-choice list of the backed-up puzzle files followed by up to two background
	 * pictures; e.g. three files and both pictures give count 5, rows 0 to 2 for files, 3 for
	 * portrait and 4 for landscape.
	 */
	public void restoreDialog() {
		SaveLoad saveLoad = new SaveLoad(getActivity());
		saveLoad.setDebugLogOutput(mDebugLogOutput);
		int ret = saveLoad.setSdPath();
		if(ret == -1){
			Toast.makeText(getActivity(), getString(R.string.toast_no_sd_card2), Toast.LENGTH_SHORT).show();
			return;
		}else if(ret != 1){	// 準備失敗
			Toast.makeText(getActivity(), getString(R.string.toast_no_sd_card1), Toast.LENGTH_SHORT).show();
			return;
		}

		// picture collects bit 0x01 for the portrait file and 0x02 for the landscape file, and
		// count grows by one for each, so the arrays below have room for the picture rows after
		// fileCount file rows.
		int count = 0;
		int picture = 0;
		final Data[] files = getFileList(saveLoad.getSdPuzzleDir());
		if(files !=null){
			count = files.length;
		}
		final int fileCount = count;
		if(saveLoad.isTherePicture("backgroundP.jpg")){
			count++;
			picture |= 0x01;
		}
		if(saveLoad.isTherePicture("backgroundL.jpg")){
			count++;
			picture |= 0x02;
		}
		// Nothing to restore when there are no backup files and no pictures.
		if(count <= 0){			// ファイルが一つもない
			Toast.makeText(getActivity(), getString(R.string.toast_no_sd_data), Toast.LENGTH_SHORT).show();
			return;
		}
		final CharSequence[] items = new CharSequence[count];
		final boolean[] checkedItems = new boolean[count];
		// Kind per row: -1 the current puzzle, 0 another puzzle, 1 the portrait picture, 2 the
		// landscape picture; fileName is sized for file rows only and is read only for kinds -1
		// and 0.
		final int[] itemsKind = new int[count];
		final String[] fileName = new String[fileCount];
		// Holds the title of the current puzzle's backup copy, sent with the "F:" message so the
		// activity reloads it with that title.
		String content = "";
		if(files != null){
			for(int i=0; i<files.length; i++){
				String str = "  ";
				if(files[i].getCompleted()) {
					str = getString(R.string.file_completed) + " ";
				}
				String tmp = String.format(Locale.US, "%03d%s", i+1, str) + files[i].getTitle() +
						"\n" + files[i].getCreationDate(mSmartPhoneFlag == 2);
				items[i] = tmp;
				checkedItems[i] = false;
				fileName[i] = files[i].getName();
				if (fileName[i].equals(mCurrentFileName)){
					itemsKind[i] = -1;							// 現在のパズルは更新の可能性あり
					content = files[i].getContent();
				}else {
					itemsKind[i] = 0;							// 未チェックのパズルファイル
				}
			}
		}
		int kind = fileCount;
		if((picture & 0x01) != 0){ 		// ポートレートの画像ファイルがある
			items[kind] = getString(R.string.restore_back_photograph_p);
			checkedItems[kind] = false;
			itemsKind[kind] = 1;	// 未チェックのポートレートの画像ファイル
			kind++;
		}
		if((picture & 0x02) != 0){ 		// ランドスケープの画像ファイルがある
			items[kind] = getString(R.string.restore_back_photograph_l);
			checkedItems[kind] = false;
			itemsKind[kind] = 2;	// 未チェックのランドスケープの画像ファイル
		}
		final String currentContent = content;

		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.action_restore))
			.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
					checkedItems[which] = isChecked;
				}
		}).setPositiveButton(getString(R.string.restore_ok),  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i){
				boolean tmp = false;
				// At least one row must be checked; otherwise only a toast is shown and nothing is
				// restored.
				for (int j=0; j<items.length; j++){
					if(checkedItems[j]){
						tmp = true;
						break;
					}
				}
				if(tmp == false){
					Toast.makeText(getActivity(), getString(R.string.toast_no_selection), Toast.LENGTH_SHORT).show();
					return;
				}
				SaveLoad loader = new SaveLoad(getActivity());
				loader.setDebugLogOutput(mDebugLogOutput);
				boolean success = true;
				boolean success2 = false;
				boolean current = false;
				// success drops to false if any checked item fails to restore, success2 becomes
				// true once any puzzle row was attempted, and current becomes true only when the
				// current puzzle was restored.
				for (int j=0; j<items.length; j++){
					if(checkedItems[j]){
						if(itemsKind[j] == 1){		// ポートレートの画像ファイル
							if(!loader.restorePicture("backgroundP.jpg")){
								success = false;
							}
						}else if(itemsKind[j] == 2){		// ランドスケープの画像ファイル
							if(!loader.restorePicture("backgroundL.jpg")){
								success = false;
							}
						}else {						// パズルのデータファイル
							if(loader.restorePuzzle(fileName[j])){
								if(itemsKind[j] == -1){	// 現在のパズルなら
									current = true;
								}
							} else {
								success = false;
							}
							success2 = true;
						}
					}
				}
				dialogInterface.cancel();
				// Only a puzzle restore changes the local list, so the activity is told about the
				// current puzzle and mFiles is rebuilt only then.
				if(success2){
					if(current && mListener != null){
						mListener.onFragmentInteraction("F:"+mCurrentFileName+"@"+currentContent);
					}
					mFiles = getFileList(mPuzzleDir);
					mListAdapter.notifyDataSetChanged();
				}
				if(!success){
					Toast.makeText(getActivity(), getString(R.string.toast_restore_failure), Toast.LENGTH_LONG).show();
				}
			}
		}).setNegativeButton(getString(R.string.restore_cancel),  null).show();
	}

	public void setDebugLogOutput(boolean debugLogOutput) {
		mDebugLogOutput = debugLogOutput;
	}

	/**
	 * Copies the flags into the temporary ones, so the check boxes edit only the copies until OK.
	 */
	public void settingSavingDialog() {
		String[] itemName = new String[3];
		boolean[] itemCheck = new boolean[3];
		mTmpInvalidateSave = mInvalidateSave;
		mTmpDateOrder = mDateOrder;
		mTmpTitleReverse = mTitleReverse;
		itemName[0] = getString(R.string.saving_invalidate);
		itemName[1] = getString(R.string.saving_show_date_order);
		itemName[2] = getString(R.string.saving_show_reverse);
		itemCheck[0] = mTmpInvalidateSave;
		itemCheck[1] = mTmpDateOrder;
		itemCheck[2] = mTmpTitleReverse;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.action_saving));
		builder.setMultiChoiceItems(itemName, itemCheck, new DialogInterface.OnMultiChoiceClickListener(){
			public void onClick(DialogInterface dialog, int which, boolean isChecked){
				if(which == 0){
					mTmpInvalidateSave = isChecked;		// 過去セーブ無視フラグ
				}
				if(which == 1){
					mTmpDateOrder = isChecked;		// 日付順表示フラグ
				}
				if(which == 2){
					mTmpTitleReverse = isChecked;	// 名前逆順表示フラグ
				}
			}
		});
		builder.setPositiveButton(getString(R.string.saving_ok), null);
		builder.setNegativeButton(getString(R.string.saving_cancel), null);
		m_dlg = builder.show();
		// The OK listener is replaced after show, so the dialog no longer closes on its own; this
		// handler dismisses it itself at the end.
		m_dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Only changed values are written; a change in either order flag also rebuilds and
				// re-sorts mFiles, since Compare reads those flags.
				if((mTmpInvalidateSave != mInvalidateSave) || (mTmpDateOrder != mDateOrder) || (mTmpTitleReverse != mTitleReverse)) {
					final SharedPreferences.Editor dataEditor = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
					if(mTmpInvalidateSave != mInvalidateSave) {
						mInvalidateSave = mTmpInvalidateSave;
						dataEditor.putBoolean("InvalidateSave", mInvalidateSave);		// 上書き保存無視フラグ
					}
					if((mTmpDateOrder != mDateOrder) || (mTmpTitleReverse != mTitleReverse)) {
						mDateOrder = mTmpDateOrder;
						dataEditor.putBoolean("DateOrder", mDateOrder);					// 日付順表示フラグ
						mTitleReverse = mTmpTitleReverse;
						dataEditor.putBoolean("TitleReverse", mTitleReverse);			// 名前逆順表示フラグ
						mFiles = getFileList(mPuzzleDir);
						mListAdapter.notifyDataSetChanged();
					}
					// commit writes the preferences synchronously before the dialog closes.
					dataEditor.commit();
				}
				if(m_dlg != null) {
			    	m_dlg.dismiss();
			    	m_dlg = null;
			    }
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainActivity and implement OnFragmentInteractionListener; the
		// fragment number from the arguments is passed to the activity first.
		super.onAttach(activity);
		// フラグメントの情報をアクティビティに通知する
		int number = getArguments().getInt(ARG_FRAGMENT_NUMBER);
		((MainActivity) activity).fragmentAttached(number);
		// コールバック時に使うmListenerを初期化
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that no message is sent to a detached activity; every send site checks for
		// null.
		mListener = null;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * msg starts with "F:" (file name, '@', title), "S:" (1-based sample number), "T:" (new
		 * title of the current file) or "D:" (current file deleted).
		 */
		public void onFragmentInteraction(String msg);
	}

	/**
	 * Lists path, or the parent of path when path is a file; returns null when nothing is listed,
	 * otherwise a sorted array that may be empty when no name matches.
	 */
	public Data[] getFileList(String path) {
		File directory = new File(path);
		File[] fileArray = null;

		if(directory.isFile()) {
			directory = directory.getParentFile();
			if(directory == null){
				return null;
			}
		}
		fileArray = directory.listFiles();
		int num = 0;
		if(fileArray != null){
			num = fileArray.length;
		}
		if(num != 0){
			ArrayList<Data> list = new ArrayList<>();
			byte[] tmp;
			int i;
			for(i=0; i< fileArray.length; i++){
				// Hidden files are skipped; a kept name is 21 ASCII characters: "SN", eight
				// digits, '_', six digits, ".txt", the digits being the timestamp that
				// getCreationDate decodes.
				if(!fileArray[i].isHidden()){
					tmp = null;
					try {
						String name = fileArray[i].getName();
						tmp = name.getBytes("US-ASCII");
					}catch(Exception e) {
					}
					if(tmp != null){
						if(tmp.length == 21){
							if((tmp[0] == (byte)'S') && (tmp[1] == (byte)'N') && (tmp[10] == (byte)'_') && (tmp[17] == (byte)'.') &&
									(tmp[18] == (byte)'t') && (tmp[19] == (byte)'x') && (tmp[20] == (byte)'t')){
								int ck = 2;
								// Walks indices 2 to 16, skipping the '_' at 10; reaching 17 means
								// every other position is a digit.
								while(ck < 17){
									if((ck != 10) && ((tmp[ck] < (byte)'0') || (tmp[ck] > (byte)'9'))){
										break;
									}
									ck++;
								}
								if(ck >= 17){
									list.add(new Data(fileArray[i]));
								}
							}
						}
					}
				}
			}
			// Sorted as an Object array with DataComparator, then copied into a typed Data array.
			Object[] array = list.toArray();
			// 表示設定に従ってソートする
			Arrays.sort(array, new DataComparator());
			Data[] pFiles = new Data[array.length];
			for(i=0; i< array.length; i++){
				pFiles[i] = (Data)array[i];
			}
			return pFiles;
		}else{
			return null;
		}
	}

	final class Data {
		private File _data;
		private String _fileName;
		private boolean _japanese;
		private String _fileContent;
		private String _firstLine;
		private boolean _completed;

		public Data(File file) {
			_data = file;
			_fileName = _data.getName();
			String lang = getString(R.string.language);
			_japanese = lang.equals("Japanese");
			String fileName = _data.getAbsolutePath();
			SaveLoad saveLoad = new SaveLoad(getActivity());
		 	String dataStr = saveLoad.loadTextLocal(fileName);
			String name;

			_fileContent = "";
			_firstLine = "";
			if(dataStr != null){
				int length = dataStr.length();
				if(length > 0){
					int offset;
					int offset2;
					offset2 = dataStr.indexOf('\n');
					// 先頭行が '@' ならタイトル行
					if((dataStr.charAt(0) == '@') && (offset2 >= 1)) {
						_fileContent = dataStr.substring(1, offset2);
						dataStr = dataStr.substring(offset2+1, dataStr.length());
						offset2 = dataStr.indexOf('\n');
					}
					name = dataStr.substring(0, offset2);
					byte[] tmp = null;
					try {
						tmp = name.getBytes("US-ASCII");
					}catch(Exception e) {
					}
					if(tmp != null){
		 				// Builds the nine-character row summary: a cell of a space and a digit 1
		 				// to 9 gives that digit, any other cell gives '-'; e.g. " 5 3x 7" and so
		 				// on gives "53-7…".
		 				if(tmp.length == 18){
		 					byte[] number = new byte[1];
		 					for(offset=0; offset<18; offset+=2){
		 						if(tmp[offset] != (byte)' '){
		 							_firstLine += "-";
		 						}else {
		 							if((tmp[offset+1] < '1') || (tmp[offset+1] > '9')){
		 								_firstLine += "-";
		 							}else {
		 								number[0] = tmp[offset+1];
		 								try {
		 								   name = new String(number, "US-ASCII");
		 								}catch(Exception e) {
		 									name = "";
		 								}
		 								_firstLine += name;
		 							}
		 						}
		 					}
		 				}
					}
					length = dataStr.length();
					// The puzzle counts as completed when the second-to-last character of the
					// text, after any title line, is '@'.
					if(dataStr.substring(length-2, length).charAt(0) == '@'){
						_completed = true;
					}else{
						_completed = false;
					}
				}
			}
		}

		public File getFile() {
			return _data;
		}

		public String getName() {
			return _fileName;
		}

		/**
		 * Decodes the timestamp from fixed name positions: year 2 to 5, month 6 to 7, day 8 to 9,
		 * time 11 to 16; in English month digits "03" give c1 0 and c2 3, m 3, and "Mar".
		 */
		public String getCreationDate(boolean phone) {
			String result;
			if(_japanese) {
				// 日本語の表示
				String year = _fileName.substring(2, 6);
				String month = _fileName.substring(6, 8);
				String day = _fileName.substring(8, 10);
				String hour = _fileName.substring(11, 13);
				String min = _fileName.substring(13, 15);
				String sec = _fileName.substring(15, 17);
				result = year+"/"+month+"/"+day+" "+hour+":"+min+":"+sec;
			}else {
				String year = _fileName.substring(2, 6);
				char c1 = (char)(_fileName.charAt(6) - 0x30);
				char c2 = (char)(_fileName.charAt(7) - 0x30);
				int m = c1 * 10 + c2;
				String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
				String month = months[m - 1];
				String day = _fileName.substring(8, 10);
				String hour = _fileName.substring(11, 13);
				String min = _fileName.substring(13, 15);
				String sec = _fileName.substring(15, 17);
				result = month+" "+day+" "+year+" "+hour+":"+min+":"+sec;
			}
			// The short form without the date label is used for the restore list on narrow phones.
			if(phone){
				return result;
			}
			return getString(R.string.file_create_date)+"  "+result;
		}

		public String getContent() {
			return _fileContent;
		}

		public String getTitle() {
			// Without a title, the no-title label is shown, followed by the nine-character row
			// summary in parentheses when it was parsed.
			if(_fileContent.length() == 0){
				String result = getString(R.string.file_no_title);
				if(_firstLine.length() == 9){
					result += " (" +_firstLine + ")" ;
				}
				return result;
			}
			return _fileContent;
		}

		public boolean getCompleted() {
			return _completed;
		}

		// タイトルまたはファイル名（作成日時）で比較する
		public int Compare(Data data2) {
			String fileName1 = _fileName;
			String fileName2 = data2._fileName;
			String content1 = _fileContent;
			String content2 = data2._fileContent;
			int result1=0;

			if(data2 != null) {
				if((data2._data == null) || (_data == null)) {
					return 0;
				}
				if (!mDateOrder) {
					if ((content1.length() != 0) && (content2.length() == 0)) {
						return -1;
					}
					if ((content1.length() == 0) && (content2.length() != 0)) {
						return 1;
					}
					result1 = content1.compareToIgnoreCase(content2);
					if (result1 != 0) {
						if (mTitleReverse) {
							return -result1;
						} else {
							return result1;
						}
					}
				}
				if (mTitleReverse) {
					return -fileName1.compareToIgnoreCase(fileName2);
				} else {
					return fileName1.compareToIgnoreCase(fileName2);
				}
			} else {
				return 0;
			}
		}
	}

	/**
	 * Casts both elements to Data and delegates to Data.Compare.
	 */
	final class DataComparator implements Comparator<Object> {
		@Override
		public int compare(Object data1, Object data2 ) {
			return ((Data)data1).Compare((Data)data2);
	    }
	}

	private BaseAdapter mListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			if(mFiles == null) {
				return NUM_SAMPLE;
			}
			// Saved files occupy rows 0 to fileNum-1 and the samples follow; item ids are
			// position+1.
			return mFiles.length + NUM_SAMPLE;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.list_item, parent, false);
			}
			// Recycled views keep this padding, and the flag is set once in onCreate, so every row
			// gets the same values.
			if(mSmartPhoneFlag == 2) {
				final int top = view.findViewById(R.id.primary_target).getPaddingTop();
				final int bottom = view.findViewById(R.id.primary_target).getPaddingBottom();
				view.findViewById(R.id.primary_target).setPadding(mSmartPhonePadding, top, mSmartPhonePadding, bottom);
			}
			String str = "";
			String tmp = "";

			// fileNum is captured as final for the click listeners below, which are bound anew on
			// each getView because rows are recycled.
			final int fileNum;
			if(mFiles != null){
				fileNum = mFiles.length;
			}else{
				fileNum = 0;
			}
			int num = 0;
			if(position < fileNum) {
				if(mFiles[position].getCompleted()){
					tmp = getString(R.string.file_completed) + " ";
				}else {
					tmp = "  ";
				}
				// Saved files are numbered from 001 in the current sort order, not by file name.
				num = position + 1;
				tmp = String.format(Locale.US, "%03d%s", num, tmp) + mFiles[position].getTitle();
				str = mFiles[position].getCreationDate(false);
			}else {
				num = position - fileNum;
				switch(num) {
				case 0:
					tmp = getString(R.string.sample_title_upper1);
					break;
				case 1:
					tmp = getString(R.string.sample_title_upper2);
					break;
				case 2:
					tmp = getString(R.string.sample_title_upper3);
					break;
				default:
					tmp = getString(R.string.sample_title_upper4);
					break;
				}
				str = getString(R.string.sample_title_lower);
			}
			((TextView)view.findViewById(R.id.text_upper)).setText(tmp);
			((TextView)view.findViewById(R.id.text_lower)).setText(str);

			// メインアクションのリスナー
			view.findViewById(R.id.primary_target).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != mListener) {
						// A sample click sends its 1-based sample number; e.g. with 5 files,
						// position 6 sends "S:2". Either way the back stack is then popped to
						// leave this list.
						if(position < fileNum){
							mListener.onFragmentInteraction("F:"+mFiles[position].getName()+"@"+mFiles[position].getContent());
						}else{
							// サンプルファイルの読み込み
							mListener.onFragmentInteraction("S:" + (position - fileNum + 1));
						}
					}
					FragmentManager fm = getFragmentManager();
					if(fm != null){
						fm.popBackStack();
					}
				}
			});
			// Edit ボタンのリスナー
			view.findViewById(R.id.secondary_action).setOnClickListener(new View.OnClickListener() {
				private EditText m_edittext;
				@SuppressLint("InflateParams")
				@Override
				public void onClick(View v) {
					// Samples have no file, so editing is refused for any position at or beyond
					// fileNum.
					if(position >= fileNum){	// サンプルは編集不可
						Toast.makeText(getActivity(), getString(R.string.toast_no_edit), Toast.LENGTH_SHORT).show();
						return;
					}
					// AlertDialogを生成
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(R.drawable.ic_action_edit);
					builder.setTitle(getString(R.string.edit_title));
					builder.setMessage(mFiles[position].getCreationDate(false) + "\n");

	    			m_edittext = new EditText(getActivity());
	    			m_edittext.setInputType(InputType.TYPE_CLASS_TEXT);
	    			// テキストに最大文字数を設定。（全角でも半角でも１文字は１）
	    			InputFilter[] filters = {new InputFilter.LengthFilter(50)};
	    			m_edittext.setFilters(filters);
					String str = mFiles[position].getContent();
	    			m_edittext.setText(str);	// 現在のテキストを設定
	    			m_edittext.setSelection(str.length());
					builder.setView(m_edittext);
					// Yesボタン
					builder.setPositiveButton(getString(R.string.edit_ok), null);
					// Cancelボタン
					builder.setNegativeButton(getString(R.string.edit_cancel), null);
					m_dlg = builder.show();
					// Replacing the OK listener after show keeps the dialog open until this
					// handler dismisses it at the end.
					m_dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							final String title = m_edittext.getText().toString().trim();
							String filename = mFiles[position].getFile().getAbsolutePath();
							SaveLoad saveLoad = new SaveLoad(getActivity());
							String dataStr = saveLoad.loadTextLocal(filename);
							if(dataStr != null){
								if(dataStr.length() > 0){
									// 既存のタイトル行を取り除く
									if(dataStr.charAt(0) == '@') {
										int offset2 = dataStr.indexOf('\n');
										if(offset2 > 1) {
											dataStr = dataStr.substring(offset2 + 1, dataStr.length());
										}
									}
									if(dataStr.length() > 0) {
										if(title.length() > 0){
											dataStr = "@" + title + "\n" + dataStr;
										}
										saveLoad.saveTextLocal(filename, dataStr);
										String name = mFiles[position].getName();
										// The activity is told the new title only when the edited
										// file is the current one.
										if((mListener != null) && name.equals(mCurrentFileName)){
											mListener.onFragmentInteraction("T:" + title);
										}
										// Titles affect sort order, so the list is rebuilt and the
										// edited file found again by name to reselect it.
										mFiles = getFileList(mPuzzleDir);
										mListAdapter.notifyDataSetChanged();
										int position = 0;
										String tmp;
										for(int i=0; i<mFiles.length; i++){
											tmp = mFiles[i].getName();
											if (tmp.equals(name)){
												position = i;
												break;
											}
										}
										// 編集したファイルの位置を選択する
										getListView().setSelection(position);
									}
								}
							}
							if(m_dlg != null) {
						    	m_dlg.dismiss();
						    	m_dlg = null;
						    }
						}
					});
				}
			});
			// Delete ボタンのリスナー
			view.findViewById(R.id.tertiary_action).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(position >= fileNum){	// サンプルファイルは削除不可
						Toast.makeText(getActivity(), getString(R.string.toast_no_delete), Toast.LENGTH_SHORT).show();
						return;
					}
					// AlertDialogを生成
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(R.drawable.ic_action_discard);
					builder.setTitle(getString(R.string.delete_title));
					builder.setMessage(mFiles[position].getTitle() + "\n" +
							mFiles[position].getCreationDate(false) + "\n" + "\n" +
							getString(R.string.delete_alert));
					// Yesボタン
					builder.setPositiveButton(getString(R.string.delete_yes), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							// mFiles still holds the old array here, so the name check below reads
							// the deleted file's name before the list is rebuilt.
							mFiles[position].getFile().delete();
							if((mListener != null) && (mFiles[position].getName().equals(mCurrentFileName))){
								mListener.onFragmentInteraction("D:");
							}
							mFiles = getFileList(mPuzzleDir);
							mListAdapter.notifyDataSetChanged();
							if(m_dlg != null) {
						    	m_dlg.dismiss();
						    	m_dlg = null;
						    }
						}
					});
					// NOボタン
					builder.setNegativeButton(getString(R.string.delete_no), null);
					m_dlg = builder.show();
				}
			});
			return view;
		}
	};
}
