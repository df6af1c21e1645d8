/*
 * Holds a label, a count and a locked flag as a mutable bean; a new instance has a null label, a
 * count of zero and false.
 */
package idev.lockscreen.model;

public class LockInfo {
    private String label;
    private int count;
    private boolean locked;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }
}
