package idev.lockscreen.control;

public class SequenceMatcher {

    /**
     * position is the index of the last matched character. -1 means nothing has matched yet.
     */
    private static final String SEQUENCE = "0109020803070405";

    private int position = -1;

    public boolean isComplete() {
        return position == SEQUENCE.length()-1;
    }

    public void accept(char c) {
        // On a mismatch the character is not retried as a new first match.
        // After a complete match any further character is a mismatch.
        if (position+1 < SEQUENCE.length() && c == SEQUENCE.charAt(position+1)) {
            position++;
        } else {
            position = -1;
        }
    }
}
