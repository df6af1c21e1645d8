/*
 * Builds each row of a PowerMenu popup from a string item. It reuses a recycled row or inflates
 * item_title_menu, then sets the text and a fixed colour before passing the row to the base
 * adapter.
 */
package idev.lockscreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;
import com.skydoves.powermenu.MenuBaseAdapter;

public class TitleMenuAdapter extends MenuBaseAdapter<String> {
    @Override
    public View getView(int index, View view, ViewGroup parent) {
        Context context = parent.getContext();
        // A null view means there is no recycled row to reuse.
        if (view == null) {
            LayoutInflater inflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_title_menu, parent, false);
        }
        String item = getItem(index);
        TextView title = (TextView) view.findViewById(R.id.item_title);
        title.setText(item);
        title.setTextColor(context.getResources().getColor(R.color.background));
        // The filled row goes to the base implementation, and the view it returns is the one
        // shown.
        return super.getView(index, view, parent);
    }

    /**
     * The index is ignored, so nothing is stored here; the call only triggers a redraw.
     */
    @Override
    public void setSelectedPosition(int index) {
        notifyDataSetChanged();
    }
}
