/*
 * Splits SVG path data into numbers with a cursor, position. skipSeparators moves the cursor past
 * whitespace and commas, and nextFloat moves it past one number and the separators after it.
 * Because position is public and advance steps it by one character, code between numbers can read
 * and consume the character at the cursor.
 */
package com.syvilor;

/**
 * Reads SVG path data: separators are whitespace and commas; numbers may carry a sign, a
 * fraction and an exponent.
 */
class PathTokenizer {
    private final String s;
    private final int n;
    public int position;

    PathTokenizer(String s, int pos) {
        this.s = s;
        this.n = s.length();
        this.position = pos;
    }

    void skipSeparators() {
        while (position < n && (Character.isWhitespace(s.charAt(position)) || s.charAt(position) == ',')) {
            position++;
        }
    }

    void advance() {
        position++;
    }

    /**
     * Reads an optional sign, then digits with at most one dot, then an exponent only when a
     * character follows the e, and parses that span. A second dot ends the number, so "1.5.5"
     * reads as 1.5 and then .5. An empty or sign-only span makes Float.parseFloat throw
     * NumberFormatException.
     */
    float nextFloat() {
        skipSeparators();
        int begin = position;
        if (position < n && (s.charAt(position) == '-' || s.charAt(position) == '+')) {
            position++;
        }
        boolean dot = false;
        while (position < n) {
            char c = s.charAt(position);
            if (Character.isDigit(c)) {
                position++;
            } else if (c == '.' && !dot) {
                dot = true;
                position++;
            } else if ((c == 'e' || c == 'E') && position + 1 < n) {
                position++;
                if (s.charAt(position) == '-' || s.charAt(position) == '+') {
                    position++;
                }
                while (position < n && Character.isDigit(s.charAt(position))) {
                    position++;
                }
                break;
            } else {
                break;
            }
        }
        float value = Float.parseFloat(s.substring(begin, position));
        skipSeparators();
        return value;
    }
}
