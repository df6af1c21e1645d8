// Stand-in for the drop-down menu library: a list adapter of the menu's items; subclasses fill the
// row views.
package com.skydoves.powermenu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MenuBaseAdapter<T> extends BaseAdapter {
    private final List<T> items = new ArrayList<>();

    void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return view;
    }

    /** Marks the chosen position; subclasses show the mark, as nothing here reads it. */
    public void setSelectedPosition(int position) {
    }
}
