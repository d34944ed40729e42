/*
 * Iterates over the lines of a string, splitting on \n, \r or \r\n and leaving the break
 * characters out of the returned lines.
 */
package unnamed;

import java.util.Iterator;

public final class LineIterator implements Iterator {
    public final String text;
    /**
     * 0 means the next line is not yet located, 1 means it is ready, and 2 means iteration has
     * ended.
     */
    public int state;
    public int position;
    public int lineEnd;
    public int lineBreakLength;

    public LineIterator(String text) {
        this.text = text;
    }

    @Override
    public final boolean hasNext() {
        int state = this.state;
        if (state != 0) {
            return state == 1;
        } else if (lineBreakLength < 0) {
            this.state = 2;
            return false;
        } else {
            int lineEnd = this.text.length();
            // -1 marks the last line, which has no line break after it
            int breakLength = -1;
            for (int i = this.position; i < this.text.length(); i++) {
                char ch = this.text.charAt(i);
                if (ch == '\n' || ch == '\r') {
                    breakLength = (ch == '\r' && i + 1 < this.text.length() && this.text.charAt(i + 1) == '\n') ? 2 : 1;
                    lineEnd = i;
                    break;
                }
            }
            this.state = 1;
            this.lineBreakLength = breakLength;
            this.lineEnd = lineEnd;
            return true;
        }
    }

    @Override
    public final Object next() {
        // hasNext locates the line first, and resetting state to 0 makes the following call search
        // again from the new position.
        if (hasNext()) {
            this.state = 0;
            String line = this.text.subSequence(this.position, this.lineEnd).toString();
            this.position = this.lineEnd + this.lineBreakLength;
            return line;
        } else {
            Preconditions.failNoNext();
            return null;
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
