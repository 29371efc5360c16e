/*
 * Reads a text left to right through the shared cursor pos, while line keeps a 1-based line number
 * for log messages. Low-level readers such as next, readInt, readWord and readQuoted combine with
 * expect methods that parse one line of the form key=value: the key, one '=', the value, then the
 * line break. Readers that cross a \r, \n, \r\n or \n\r break add one to line per break.
 */
package app.ui;

import android.util.Log;

public class Tokenizer {
    private String text;
    /**
     * Number of characters in text, or 0 for a null text, so every reader sees the end at once.
     */
    int length;
    int pos;
    int line;
    
    public Tokenizer(String text) {
        this.text = text;
        this.length = text == null ? 0 : text.length();
        pos = 0;
        line = 1;
    }
    
    /**
     * Consumes one of the specified tokens, leaving pos at the next
     * character.  Returns the index of the token consumed, or -1 if
     * none matched.
     */
    public int consumeAny(String[] tokens) {
        // Tokens are tried in array order and the first match wins, so {"a", "ab"} on "abc"
        // returns 0 and consumes only "a".
        for (int i = 0; i < tokens.length; i++) {
            if (pos + tokens[i].length() <= length) {
                if (text.substring(pos, (pos + tokens[i].length())).equals(tokens[i])) {
                    pos += tokens[i].length();
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Consumes one of the specified tokens, leaving pos at the next
     * character.  Returns the index of the token consumed, or -1 if
     * none matched.
     */
    public int consumeAnyOf(String... tokens) {
        // The expect methods pass a single key, so a result of 0 means the key was found.
        for (int i = 0; i < tokens.length; i++) {
            if (pos + tokens[i].length() <= length) {
                if (text.substring(pos, (pos + tokens[i].length())).equals(tokens[i])) {
                    pos += tokens[i].length();
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns true if the current position is past the end of
     * the text.
     * @return True if {@link #pos} >= {@link #length}, false otherwise.
     */
    public boolean atEnd() {
    	return pos >= length;
    }
    
    public boolean atLineEnd() {
        return pos >= length || text.charAt(pos) == '\n' || text.charAt(pos) == '\r';
    }
    
    /**
     * Gets the current line number.
     */
    public int getLine() {
        return line;
    }
    
    /**
     * Skips the rest of the line, consumes its line break (either \r, \n,
     * \r\n, or \n\r) and any spaces or tabs at the start of the next line.
     */
    public void skipLineBreak() {
        // On a last line with no break, pos stops at length and line is not incremented.
        while (pos < length && text.charAt(pos) != '\r' && text.charAt(pos) != '\n')
            pos++;
        if (pos < length) {
            if (text.charAt(pos) == '\r') {
                pos++;
                if (pos < length && text.charAt(pos) == '\n')
                    pos++;
            } else if (text.charAt(pos) == '\n') {
                pos++;
                if (pos < length && text.charAt(pos) == '\r')
                    pos++;
            }
            line++;
            while (pos < length && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t'))
                pos++;
        }
    }
    
    public float expectFloat(String key) {
    	// The key and '=' must be adjacent, because next consumes exactly one character: "size =
    	// 2" fails at the space. On failure 0 is returned and pos stays where parsing stopped.
    	if (consumeAnyOf(key) != 0) {
    		Log.e("Tarot.Tokenize", "Expected '" + key + "' on line " + line + "!");
    		return 0.0f;
    	}
    	if (next() != '=') {
    		Log.e("Tarot.Tokenize", "Expected '=' after '" + key + "' on line " + line + "!");
    		return 0.0f;
    	}
    	float f = readFloat();
    	skipLineBreak();
    	return f;
    }
    
    public int expectInt(String key) {
        if (consumeAnyOf(key) != 0) {
            Log.e("Tarot.Tokenize", "Expected '" + key + "' on line " + line + "!");
            return 0;
        }
        if (next() != '=') {
            Log.e("Tarot.Tokenize", "Expected '=' after '" + key + "' on line " + line + "!");
            return 0;
        }
        int i = readInt();
        skipLineBreak();
        return i;
    }
    
    public String expectString(String key) {
    	if (consumeAnyOf(key) != 0) {
    		Log.e("Tarot.Tokenize", "Expected '" + key + "' on line " + line + "!");
    		return null;
    	}
    	if (next() != '=') {
    		Log.e("Tarot.Tokenize", "Expected '=' after '" + key + "' on line " + line + "!");
    		return null;
    	}
    	String s = readQuoted();
    	// When the quote is missing or unterminated, no line break is skipped, which leaves pos on
    	// the bad value or at the end of the text.
    	if (s == null) {
    		Log.e("Tarot.Tokenize", "Failed to get quoted string for '" + key + "' on line " + line + "!");
    	} else {
    		skipLineBreak();
    	}
    	return s;
    }
    
    public String expectWord(String key) {
    	if (consumeAnyOf(key) != 0) {
    		Log.e("Tarot.Tokenize", "Expected '" + key + "' on line " + line + "!");
    		return null;
    	}
    	if (next() != '=') {
    		Log.e("Tarot.Tokenize", "Expected '=' after '" + key + "' on line " + line + "!");
    		return null;
    	}
    	String s = readWord();
    	// readWord returns null when no non-blank character directly follows the '=', as in "k="
    	// or "k= v".
    	if (s == null) {
    		Log.e("Tarot.Tokenize", "Failed to get selfen for '" + key + "' on line " + line + "!");
    	} else {
    		skipLineBreak();
    	}
    	return s;
    }
    
    public char peek() {
        return pos < length ? text.charAt(pos) : 0;
    }
    
    public char next() {
        // A \r\n or \n\r pair is consumed as one break and counted once, but only its first
        // character is returned.
        char c = pos < length ? text.charAt(pos) : 0;
        if (pos < length) {
            if (text.charAt(pos) == '\r') {
                if (pos + 1 < length && text.charAt(pos + 1) == '\n') pos++;
                line++;
            } else if (text.charAt(pos) == '\n') {
                if (pos + 1 < length && text.charAt(pos + 1) == '\r') pos++;
                line++;
            }
            pos++;
        }
        return c;
    }
    
    public float readFloat() {
        int start = pos;
        // The characters 0-9, '-', '+', '.' and 'e' are taken in any order, so "1.5e3" gives 1500,
        // and a run such as "1-2" reaches Float.parseFloat, which throws NumberFormatException.
        while (pos < length && (Character.isDigit(text.charAt(pos))
                || text.charAt(pos) == '-'
                || text.charAt(pos) == '+'
                || text.charAt(pos) == '.'
                || text.charAt(pos) == 'e'))
            pos++;
        // A run with no matching characters yields 0, and spaces and tabs after the number are
        // skipped either way.
        String fs = start < pos ? text.substring(start, pos) : null;
        while (pos < length && (text.charAt(pos) == ' ' ||
                text.charAt(pos) == '\t')) pos++;
        return fs == null ? 0.0f : Float.parseFloat(fs);
    }
    
    public String readLine() {
        int start = pos;
        loop:
        while (pos < length) {
            // Collects text across lines until a run of ten dashes anywhere in the text, or until
            // the end of the text. skipLineBreak then skips the dash run and its line break.
            if (pos < length && pos <= length - 10 && text.charAt(pos) == '-'
                    && text.substring(pos, (pos + 10)).equals("----------")) {
                break loop;
            } else if (text.charAt(pos) == '\r') {
                if (pos + 1 < length && text.charAt(pos + 1) == '\n')
                    pos++;
                line++;
            } else if (text.charAt(pos) == '\n') {
                if (pos + 1 < length && text.charAt(pos + 1) == '\r')
                    pos++;
                line++;
            }
            pos++;
        }
        // The line break before the dash line is dropped; a text that ends without one keeps its last character.
        String line = pos <= start ? null : text.substring(start, "\r\n".indexOf(text.charAt(pos - 1)) >= 0 ? pos - 1 : pos);
        skipLineBreak();
        return line;
    }
    
    public String readRestOfLine() {
        int start = pos;
        while (pos < length && text.charAt(pos) != '\r' && text.charAt(pos) != '\n')
            pos++;
        String line = start < pos ? text.substring(start, pos) : "";
        skipLineBreak();
        return line;
    }
    
    public int readInt() {
        // Digits are summed as a negative number, so "-2147483648" fits and is returned as it is,
        // while "42" builds -42 and is negated to 42. A leading '+' yields 0 and leaves pos
        // unchanged.
        int n = 0;
        boolean neg = false;
        if (pos < length && text.charAt(pos) == '-') {
            neg = true;
            pos++;
        }
        while (pos < length && Character.isDigit(text.charAt(pos))) {
            n *= 10;
            n -= text.charAt(pos++) - '0';
        }
        return neg ? n : -n;
    }
    
    public String readQuoted() {
        char quote = 0;
        int start = pos;
        if (pos < length && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            quote = text.charAt(pos);
            // Either quote kind opens a string, and only the same kind ends it, so 'it"s' gives
            // it"s. There are no escapes.
            start = ++pos;
        } else {
            return null;
        }
        while (pos < length && text.charAt(pos) != quote) {
            if (text.charAt(pos) == '\r') {
                if (pos + 1 < length && text.charAt(pos + 1) == '\n')
                    pos++;
                line++;
            } else if (text.charAt(pos) == '\n') {
                if (pos + 1 < length && text.charAt(pos + 1) == '\r')
                    pos++;
                line++;
            }
            pos++;
        }
        // An unterminated string returns null and leaves pos at the end of the text.
        if (pos < length && text.charAt(pos) == quote)
            pos++;
        else
            return null;
        return text.substring(start, pos - 1);
    }
    
    public String readIdentifier() {
        int start = pos;
        // Digits are not part of an identifier, so "card.name2" yields "card.name" and leaves pos
        // on the "2".
        while (pos < length && (Character.isLetter(text.charAt(pos)) ||
                text.charAt(pos) == '-' || text.charAt(pos) == '_' || text.charAt(pos) == '.'))
            pos++;
        String name = start < pos ? text.substring(start, pos) : null;
        while (pos < length && (text.charAt(pos) == ' ' ||
                text.charAt(pos) == '\t')) pos++;
        return name;
    }
    
    public String readWord() {
        int start = pos;
        while (pos < length && text.charAt(pos) != '\r' &&
                text.charAt(pos) != '\n' &&
                text.charAt(pos) != ' ' &&
                text.charAt(pos) != '\t')
            pos++;
        // Null when pos starts on whitespace or at the end; trailing spaces and tabs are skipped
        // either way.
        String word = start < pos ? text.substring(start, pos) : null;
        while (pos < length && (text.charAt(pos) == ' ' ||
                text.charAt(pos) == '\t')) pos++;
        return word;
    }
    
    public void skipTo(String to) {
        // to must be non-empty, since charAt(0) throws on an empty string. The scan stops at each
        // occurrence of the first character and checks the whole string there; on a mismatch pos
        // steps past it and the scan goes on. If to never occurs, pos ends at length.
        char c = to.charAt(0);
        while (pos < length) {
            while (pos < length && text.charAt(pos) != c) {
                if (text.charAt(pos) == '\r') {
                    if (pos + 1 < length && text.charAt(pos + 1) == '\n')
                        pos++;
                    line++;
                } else if (text.charAt(pos) == '\n') {
                    if (pos + 1 < length && text.charAt(pos + 1) == '\r')
                        pos++;
                    line++;
                }
                pos++;
            }
            if (pos < length && text.charAt(pos) == c && pos + to.length() <= length &&
                    text.substring(pos, (pos + to.length())).equals(to)) {
                pos += to.length();
                return;
            }
            if (pos < length) pos++;
        }
    }
}
