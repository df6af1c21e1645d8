/*
 * Pairs a name with a count as a mutable bean; a new instance has a null name and a count of zero.
 */
package idev.lockscreen.model;

public class NamedCount {
    private String name;
    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
