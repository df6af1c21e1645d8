// Stand-in for the drop-down menu library: the listener for a tapped menu item.
package com.skydoves.powermenu;

public interface OnMenuItemClickListener<T> {
    void onItemClick(int position, T item);
}
