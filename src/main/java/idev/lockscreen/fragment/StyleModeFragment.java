/*
 * Lets the user choose a lock-screen style from a grid of six preview images, with a check mark on
 * the style saved in LockPrefs. Tapping a different tile saves its position through selectStyle,
 * which also shows that style's message, and refreshes the grid so the mark moves. onResume
 * re-saves the current style silently. The adapter reads the saved style each time it draws a
 * tile, so the stored preference decides which tile is marked, and a toolbar back arrow hands
 * navigation to the host activity.
 */
package idev.lockscreen.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.util.AppStoreLauncher;

public class StyleModeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "StyleModeFragment";
    ViewGroup container;
    ViewGroup gridContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.style_mode_layout, container, false);
    }

    /**
     * Valid only once the view exists, that is from onViewCreated on; before that getView() is
     * null.
     */
    private View findView(@IdRes int viewId) {
        return getView().findViewById(viewId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        setupGrid();
    }

    private void setupGrid() {

        GridView gridView = (GridView) findView(R.id.grid_view);

        final BaseAdapter adapter = new BaseAdapter() {

            // Grid positions are the style indices stored in LockPrefs and passed to selectStyle,
            // so this order must match its cases 0..5.
            private int[] styleImages = {
                    R.drawable.prev_iphone,
                    R.drawable.prev_modern,
                    R.drawable.prev_water,
                    R.drawable.prev_circle,
                    R.drawable.prev_love,
                    R.drawable.prev_classic,
            };

            @Override
            public int getCount() {
                return styleImages.length;
            }

            // Tiles are identified only by position; no item object is exposed.
            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout item;
                // Recycled tiles come back with their old height, image and check mark, so all
                // three are set again on every call. The height is the first value from
                // getScreenSize times 0.5 times 1.6, truncated; for 1080 that gives 864.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    item = (FrameLayout) inflater.inflate(R.layout.style_item, null);
                } else {
                    item = (FrameLayout) convertView;
                }
                // change item height;
                item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (AppStoreLauncher.getScreenSize(getActivity())[0] * 0.5 * 1.6)));
                int pos = LockPrefs.getStyle(getActivity());
                // style_item must hold the background at child 0 and the indicator at child 1,
                // both ImageViews, or these casts fail.
                ImageView imageIndicator = (ImageView) item.getChildAt(1);
                ImageView background = (ImageView) item.getChildAt(0);
                background.setImageResource(styleImages[position]);
                if (pos == position) {
                    // show indicator
                    imageIndicator.setImageResource(R.drawable.ic_check_circle_black_24px);
                } else {
                    // Clearing is needed because a recycled tile may still show the check from
                    // another position.
                    imageIndicator.setImageBitmap(null);
                }
                return item;
            }
        };

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick pos: " + position);
                // Tapping the already selected style does nothing, so its message is not repeated.
                // Otherwise the refresh redraws every tile against the newly saved style.
                if (position != LockPrefs.getStyle(getActivity())) {
                    selectStyle(position,false);
                    adapter.notifyDataSetChanged();
                }
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // silent is true here, so the current style is only saved again and no message is shown.
        selectStyle(LockPrefs.getStyle(getActivity()),true);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setTitle(R.string.style);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back navigation defers to the activity, so its own back handling applies here too.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer style index; a null or non-integer tag makes this cast throw.
        int position = (int) v.getTag();
        selectStyle(position,false);
    }

    /**
     * Always saves pos. When silent is true it returns before showing any message; otherwise it
     * shows the message for styles 0..5, and other values get none.
     */
    private void selectStyle(int pos, boolean silent) {
        LockPrefs.setStyle(pos, getActivity());
        if (silent) {
            return;
        }
        switch (pos) {
            case 0:
                AppStoreLauncher.showMessage(getActivity(), R.string.text_17);
                break;
            case 1:
                AppStoreLauncher.showMessage(getActivity(), R.string.text_16);
                break;
            case 2:
                AppStoreLauncher.showMessage(getActivity(), R.string.text_18);
                break;
            case 3:
                AppStoreLauncher.showMessage(getActivity(), R.string.text_19);
                break;
            case 4:
                AppStoreLauncher.showMessage(getActivity(), R.string.text_20);
                break;
            case 5:
                AppStoreLauncher.showMessage(getActivity(), R.string.text_15);
                break;
        }
    }

}
