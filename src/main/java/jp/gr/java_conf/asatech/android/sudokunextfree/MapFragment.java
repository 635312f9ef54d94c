/*
 * Shows a help screen inside MainActivity, either the narrowing history text (fragment number 5)
 * or, for any other number, an indented tree of the menus and settings of each mode plus the
 * puzzle and photo file locations. newInstance packs the number and history into the argument
 * Bundle. onAttach reports the number to MainActivity, onCreate copies both values into fields,
 * and onStart wires the close button to pop the back stack and fills the text views. Those views
 * are looked up through the activity, so they must be reachable from the activity's view hierarchy
 * by the time onStart runs.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;

/**
 * メニューの構成やファイルの場所などのマップを表示するフラグメント
 */

public class MapFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, onCreate and onAttach; onAttach reads the number straight
     * from the arguments because it runs before onCreate fills the fields.
     */
    private static final String ARG_FRAGMENT_NUMBER = "fragment_number";
    // 絞り込みの履歴
    private static final String ARG_HISTORY_NARROWING = "history_narrowing";
    /**
     * Chooses the content in onStart: 5 shows the history, any other value (including 0 when no
     * arguments were set) shows the full map.
     */
    private int mFragmentNumber;
    // 絞り込みの履歴
    private String mHistoryNarrowing;

    /**
     * フラグメントを生成する
     * 
     * @param num フラグメント番号
     * @param data 絞り込みの履歴
     * @return this fragment
     */
    public static MapFragment newInstance(int num, String data) {
        // Values go into the arguments rather than fields so the framework can hand them back when
        // it recreates the fragment.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_FRAGMENT_NUMBER, num);
        args.putString(ARG_HISTORY_NARROWING, data);
        
        // Arguments must be set before the fragment is attached, and onAttach reads them without a
        // null check, so the fragment needs to be created through this method.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public MapFragment() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep 0 and null, which selects the map branch in onStart.
        if (getArguments() != null) {
            mFragmentNumber = getArguments().getInt(ARG_FRAGMENT_NUMBER);
            mHistoryNarrowing = getArguments().getString(ARG_HISTORY_NARROWING);
        }
        // オリエンテーションチェンジで再表示する
        setRetainInstance(true);
    }

    /**
     * The inflated layout supplies the close button and the three text views that onStart fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onStart() {
        // Content is filled here rather than in onCreateView because the views are found through
        // getActivity().findViewById, which only sees the layout once it is in the activity.
        super.onStart();
        // 閉じるボタンでバックスタックを戻す
        final Button close_button = (Button) getActivity().findViewById(
                R.id.close_button);
        // A fresh listener is set on every onStart, replacing the previous one, so repeated starts
        // do not stack handlers.
        close_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The manager is null once the fragment is detached; popBackStack then reverses
                // the most recent back-stack transaction.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            }
        });
        // For the history case the plain text view gets the history string and the HTML colour
        // list is hidden entirely with GONE, so it takes no space.
        if (mFragmentNumber == 5) {
            // 絞り込みの履歴を表示する
            ((TextView)getActivity().findViewById(R.id.text_view)).setText(mHistoryNarrowing);
            ((TextView)getActivity().findViewById(R.id.html_view)).setVisibility(View.GONE);
        } else {
            // Builds the map as one string where leading spaces show depth: 3 for a mode, 6 for
            // its menu items, 12 for sub-items and 18 for a third level, with "- " marking entries
            // at the 12-space level. Mode names are trimmed so surrounding whitespace in those
            // resources does not break the alignment.
            String body = getString(R.string.map_rules) + getString(R.string.map_buttons);
            body += getString(R.string.map_menu) + "   " + getString(R.string.mode_normal).trim() + "\n";
            body +=  "      " + getString(R.string.action_recognition) + "\n";
            body +=  "      " + getString(R.string.action_load) + "\n";
            body +=  "          - " + getString(R.string.edit_title) + "\n";
            body +=  "          - " + getString(R.string.delete_title) + "\n";
            body +=  "            " + getString(R.string.action_backup) + "\n";
            body +=  "            " + getString(R.string.action_restore) + "\n";
            body +=  "                  " + getString(R.string.map_restore) + "\n";
            body +=  "            " + getString(R.string.action_saving) + "\n";
            body +=  "                  " + getString(R.string.saving_invalidate) + "\n";
            body +=  "                  " + getString(R.string.saving_show_date_order) + "\n";
            body +=  "                  " + getString(R.string.saving_show_reverse) + "\n";
            body +=  "            " + getString(R.string.action_close) + "\n";
            body +=  "      " + getString(R.string.action_settings) + "\n";
            body +=  "            " + getString(R.string.setting_fix_direction) + "\n";
            body +=  "            " + getString(R.string.setting_forbid_sleep) + "\n";
            body +=  "            " + getString(R.string.setting_gray_number_button) + "\n";
            body +=  "            " + getString(R.string.setting_buttons_three_rows) + "\n";
            body +=  "            " + getString(R.string.setting_light_colors) + "\n";
            body +=  "            " + getString(R.string.setting_handwritten_font) + "\n";
            body +=  "            " + getString(R.string.setting_handwritten_thin) + "\n";
            body +=  "            " + getString(R.string.setting_back_photograph_p) + "\n";
            body +=  "            " + getString(R.string.setting_back_photograph_l) + "\n";
            body +=  "            " + getString(R.string.setting_translucent) + "\n";
            body +=  "          - " + getString(R.string.setting_photo_map) + "\n";
            // The map entry carries map_this on the same line after four spaces.
            body +=  "      " + getString(R.string.action_map) + "    " 
                        + getString(R.string.map_this) + "\n";
            body +=  "            " + getString(R.string.action_close) + "\n";
            // A blank line separates each mode section; the helpful section adds memo, solve and
            // history entries that the normal section lacks.
            body += "\n   " + getString(R.string.mode_helpful).trim() + "\n";
            body +=  "      " + getString(R.string.action_recognition) + "\n";
            body +=  "      " + getString(R.string.action_load) + "\n";
            body +=  "          - " + getString(R.string.edit_title) + "\n";
            body +=  "          - " + getString(R.string.delete_title) + "\n";
            body +=  "            " + getString(R.string.action_backup) + "\n";
            body +=  "            " + getString(R.string.action_restore) + "\n";
            body +=  "                  " + getString(R.string.map_restore) + "\n";
            body +=  "            " + getString(R.string.action_saving) + "\n";
            body +=  "                  " + getString(R.string.saving_invalidate) + "\n";
            body +=  "                  " + getString(R.string.saving_show_date_order) + "\n";
            body +=  "                  " + getString(R.string.saving_show_reverse) + "\n";
            body +=  "            " + getString(R.string.action_close) + "\n";
            body +=  "      " + getString(R.string.action_memo) + "\n";
            body +=  "            " + getString(R.string.put_memo_impossible) + "\n";
            body +=  "      " + getString(R.string.action_solve) + "\n";
            body +=  "      " + getString(R.string.action_settings) + "\n";
            body +=  "            " + getString(R.string.setting_fix_direction) + "\n";
            body +=  "            " + getString(R.string.setting_forbid_sleep) + "\n";
            body +=  "            " + getString(R.string.setting_gray_number_button) + "\n";
            body +=  "            " + getString(R.string.setting_buttons_three_rows) + "\n";
            body +=  "            " + getString(R.string.setting_light_colors) + "\n";
            body +=  "            " + getString(R.string.setting_handwritten_font) + "\n";
            body +=  "            " + getString(R.string.setting_handwritten_thin) + "\n";
            body +=  "            " + getString(R.string.setting_back_photograph_p) + "\n";
            body +=  "            " + getString(R.string.setting_back_photograph_l) + "\n";
            body +=  "            " + getString(R.string.setting_translucent) + "\n";
            body +=  "          - " + getString(R.string.setting_photo_map) + "\n";
            body +=  "      " + getString(R.string.action_map) + "    " 
                        + getString(R.string.map_this) + "\n";
            body +=  "            " + getString(R.string.action_close) + "\n";
            // map_note is placed before the history entry, and history_case follows it on the same
            // line.
            body +=  "      " + getString(R.string.map_note) + getString(R.string.action_history)
                        + "    " + getString(R.string.history_case) + "\n";
            body +=  "            " + getString(R.string.action_file) + "\n";
            body +=  "            " + getString(R.string.action_close) + "\n";
            // The making section replaces memo, solve and history with shuffle and license
            // entries.
            body += "\n   " + getString(R.string.mode_making).trim() + "\n";
            body +=  "      " + getString(R.string.action_recognition) + "\n";
            body +=  "      " + getString(R.string.action_load) + "\n";
            body +=  "          - " + getString(R.string.edit_title) + "\n";
            body +=  "          - " + getString(R.string.delete_title) + "\n";
            body +=  "            " + getString(R.string.action_backup) + "\n";
            body +=  "            " + getString(R.string.action_restore) + "\n";
            body +=  "                  " + getString(R.string.map_restore) + "\n";
            body +=  "            " + getString(R.string.action_saving) + "\n";
            body +=  "                  " + getString(R.string.saving_invalidate) + "\n";
            body +=  "                  " + getString(R.string.saving_show_date_order) + "\n";
            body +=  "                  " + getString(R.string.saving_show_reverse) + "\n";
            body +=  "            " + getString(R.string.action_close) + "\n";
            body +=  "      " + getString(R.string.action_shuffle) + "\n";
            body +=  "      " + getString(R.string.action_license) + "\n";
            body +=  "            " + getString(R.string.action_close) + "\n";
            body +=  "      " + getString(R.string.action_map) + "    " 
                        + getString(R.string.map_this) + "\n";
            body +=  "            " + getString(R.string.action_close) + "\n";
            ((TextView)getActivity().findViewById(R.id.text_view)).setText(body);
            // 色の対応リスト
            String html_map = getString(R.string.map_color);
            ((TextView)getActivity().findViewById(R.id.html_view)).setText(Html.fromHtml(html_map));
            // ファイルの場所についても記載する
            SaveLoad sl = new SaveLoad(getActivity());
            // File names are appended directly to these directory strings, so the shown paths read
            // correctly only if the directories end with a separator.
            String target = sl.getPuzzleDir();
            String picture = sl.getPicturesDir();
            // body is reset and reused for the second text view, which holds only the file
            // locations.
            body = "";
            // yyyyMMdd_HHmmss is shown literally as the naming pattern of saved puzzle files; no
            // date is formatted here.
            body += getString(R.string.map_puzzle_file) + "        " + target + "SNyyyyMMdd_HHmmss.txt";
            body += getString(R.string.map_photograph_file)
                    + getString(R.string.map_photograph_p) + picture + "backgroundP.jpg\n"
                    + getString(R.string.map_photograph_l) + picture + "backgroundL.jpg"
                    + getString(R.string.map_notice);
            ((TextView)getActivity().findViewById(R.id.text_view2)).setText(body);
        }
    }

    /**
     * フラグメントがアタッチされたことをActivityに通知する
     * 
     * @param activity 現在のActivity
     */
    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        super.onAttach(activity);
        MainActivity act = (MainActivity) activity;
        // The number comes from the arguments because mFragmentNumber is still unset at this point
        // in the lifecycle.
        act.fragmentAttached(getArguments().getInt(ARG_FRAGMENT_NUMBER));
    }

}
