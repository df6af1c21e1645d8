// Stand-in for the drop-down menu library: the listener for a tapped menu item.
package com.skydoves.powermenu;

public interface i<T> {
    void a(int position, T item);
}
