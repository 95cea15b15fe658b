/*
 * parse walks the text once by recursive descent: parseValue dispatches on the first character to
 * parseObject, parseArray, parseString or a bare literal, and hands each leaf to the handler as
 * soon as it is read. The only shared state is the cursor pos, which every helper advances; peek
 * and expect throw at the end of text or on a wrong character. The key and the enclosing array's
 * name and index are passed down the calls, which is how each event knows its context.
 */
package com.ralvirex.premium.taxipro.model.entities;

import com.ralvirex.premium.taxipro.model.Extensions;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Event reader for JSON text. parse fires one event per leaf value (string, number, true, false,
 * null) in document order; objects and arrays themselves give no event. Malformed text throws
 * IllegalArgumentException.
 */
public class JSON {

    /**
     * No leading plus and no leading zeros: "-0.5e3" and "12" match, while "012", "+1" and ".5" do
     * not.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    /**
     * Group 1 is the signed millisecond count; the optional sign-and-four-digit suffix is matched
     * but never read.
     */
    private static final Pattern DATE = Pattern.compile("/Date\\((-?[0-9]+)([+-][0-9]{4})?\\)/");

    public static class JSONParseEvent {
        private final String name;
        private final String value;
        private final String arrayName;
        private final int arrayIndex;

        public JSONParseEvent(String name, String value, String arrayName, int arrayIndex) {
            this.name = name;
            this.value = value;
            this.arrayName = arrayName;
            this.arrayIndex = arrayIndex;
        }

        /**
         * The key of the value; a plain value in an array has the array's name.
         */
        public String getName() {
            return name;
        }

        /**
         * The text of the value, numbers as written and booleans as "true" or "false"; null for
         * JSON null.
         */
        public String getValue() {
            return value;
        }

        /**
         * The name of the nearest enclosing array, or null outside any array.
         */
        public String getArrayName() {
            return arrayName;
        }

        /**
         * The index of the element of the nearest enclosing array that holds the value, or -1
         * outside any array.
         */
        public int getArrayIndex() {
            return arrayIndex;
        }

        /**
         * Reads a "/Date(millis)/" value, with an optional zone suffix that is ignored since the
         * milliseconds are UTC. Null gives null; any other text throws.
         */
        public Calendar getDateValue() {
            if (value == null)
                return null;
            Matcher m = DATE.matcher(value);
            if (!m.matches())
                throw new IllegalArgumentException("Not a date: " + value);
            Calendar res = Calendar.getInstance();
            res.setTimeInMillis(Long.parseLong(m.group(1)));
            return res;
        }
    }

    private final String text;
    private final Action<JSONParseEvent> handler;
    /**
     * Index of the next unread character, shared by every helper; error messages report it.
     */
    private int pos;

    private JSON(String text, Action<JSONParseEvent> handler) {
        this.text = text;
        this.handler = handler;
    }

    public static void parse(String json, Action<JSONParseEvent> handler) {
        JSON parser = new JSON(json, handler);
        parser.skipWhiteSpace();
        // The top level has no name and no array, so its leaf events carry a null name, a null
        // arrayName and index -1.
        parser.parseValue(null, null, -1);
        parser.skipWhiteSpace();
        // Only whitespace may follow the value: for "1 2" the first value ends at 1, pos stops at
        // 2 and this throws.
        if (parser.pos != json.length())
            throw parser.error("end of text");
    }

    private void parseValue(String name, String arrayName, int arrayIndex) {
        char c = peek();
        if (c == '{') {
            parseObject(arrayName, arrayIndex);
        } else if (c == '[') {
            parseArray(name);
        } else if (c == '"') {
            handler.run(new JSONParseEvent(name, parseString(), arrayName, arrayIndex));
        } else {
            // A bare literal runs up to a delimiter, quote or whitespace, so "nullx" is read as
            // one token and rejected rather than taken as null.
            int start = pos;
            while (pos < text.length() && ",:]}\"".indexOf(text.charAt(pos)) < 0
                    && !Extensions.isWhiteSpace(text.charAt(pos)))
                pos++;
            String literal = text.substring(start, pos);
            if (literal.equals("null"))
                literal = null;
            else if (!literal.equals("true") && !literal.equals("false") && !NUMBER.matcher(literal).matches()) {
                // Rewinds so that the message points at the start of the bad token; events for
                // earlier values have already been sent by then.
                pos = start;
                throw error("value");
            }
            handler.run(new JSONParseEvent(name, literal, arrayName, arrayIndex));
        }
    }

    private void parseObject(String arrayName, int arrayIndex) {
        expect('{');
        skipWhiteSpace();
        if (peek() == '}') {
            pos++;
            return;
        }
        while (true) {
            skipWhiteSpace();
            // After a comma a key must follow, so a trailing comma as in {"a":1,} fails here.
            if (peek() != '"')
                throw error("key");
            String key = parseString();
            skipWhiteSpace();
            expect(':');
            skipWhiteSpace();
            // The enclosing array's name and index pass through unchanged: in
            // {"a":[{"x":1},{"x":2}]} the two x events carry arrayName a with indexes 0 and 1.
            parseValue(key, arrayName, arrayIndex);
            skipWhiteSpace();
            if (peek() == ',') {
                pos++;
            } else {
                expect('}');
                return;
            }
        }
    }

    private void parseArray(String name) {
        expect('[');
        skipWhiteSpace();
        if (peek() == ']') {
            pos++;
            return;
        }
        int index = 0;
        while (true) {
            skipWhiteSpace();
            // Each element gets the array's own name as both name and arrayName, and a nested
            // array restarts its index at 0. A trailing comma as in [1,] reaches parseValue at ']'
            // with an empty literal and throws.
            parseValue(name, name, index++);
            skipWhiteSpace();
            if (peek() == ',') {
                pos++;
            } else {
                expect(']');
                return;
            }
        }
    }

    private String parseString() {
        expect('"');
        StringBuilder res = new StringBuilder();
        while (true) {
            // next throws at the end of text, so an unterminated string fails with "more text".
            char c = next();
            if (c == '"')
                return res.toString();
            if (c != '\\') {
                res.append(c);
                continue;
            }
            c = next();
            switch (c) {
            case '"':
            case '\\':
            case '/':
                res.append(c);
                break;
            case 'b':
                res.append('\b');
                break;
            case 'f':
                res.append('\f');
                break;
            case 'n':
                res.append('\n');
                break;
            case 'r':
                res.append('\r');
                break;
            case 't':
                res.append('\t');
                break;
            case 'u':
                if (pos + 4 > text.length() || !text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}"))
                    throw error("\\u escape");
                res.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                pos += 4;
                break;
            default:
                // Steps back so that the reported position is the unknown escape letter.
                pos--;
                throw error("escape");
            }
        }
    }

    private void skipWhiteSpace() {
        while (pos < text.length() && Extensions.isWhiteSpace(text.charAt(pos)))
            pos++;
    }

    private char peek() {
        if (pos >= text.length())
            throw error("more text");
        return text.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }

    private void expect(char c) {
        if (peek() != c)
            throw error("'" + c + "'");
        pos++;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw error(...) and the
     * compiler sees that path end.
     */
    private IllegalArgumentException error(String expected) {
        return new IllegalArgumentException("Malformed JSON: expected " + expected + " at " + pos);
    }
}
