// Stand-in for the drop-down menu library: the menu's animation. DROP_DOWN is the popup window's
// own drop-down animation.
package com.skydoves.powermenu;

public enum MenuAnimation {
    DROP_DOWN
}
