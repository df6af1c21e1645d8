// Stand-in for the maker's ad library: the callback for an ad that was closed.
package com.bsoft.core;

public interface AdClosedListener {
    void onAdClosed();
}
