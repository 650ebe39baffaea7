/*
 * Parse walks the text once with the recursive-descent Reader, which advances one shared position,
 * and then rejects anything left after the value; write recurses over maps and collections into
 * one builder, so parse(write(v)) gives back maps, lists and scalars in the forms the reader
 * produces.
 */
package com.lorbelio.fcemulator.stubs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer for the test stand-in servers (not part of the app). The servers
 * run outside the Android sandbox too (a person can start them with main), so they carry their
 * own JSON instead of org.json. Objects read as LinkedHashMap, arrays as ArrayList, integral
 * numbers as Long, other numbers as Double, JSON null as Java null.
 */
public final class StubJson {
    private StubJson() {
    }

    /** Thrown for text that is not one complete JSON value. */
    public static final class SyntaxException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        SyntaxException(String message) {
            super(message);
        }
    }

    public static Object parse(String text) {
        Reader reader = new Reader(text);
        reader.skipSpace();
        Object value = reader.value(0);
        reader.skipSpace();
        if (reader.position != text.length()) {
            throw new SyntaxException("trailing text at " + reader.position);
        }
        return value;
    }

    /** Parses text that must hold a JSON object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object value = parse(text);
        if (!(value instanceof Map)) {
            throw new SyntaxException("not a JSON object");
        }
        return (Map<String, Object>) value;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote((String) value, out);
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                throw new IllegalArgumentException("JSON has no NaN or infinity");
            }
            // A whole double below 1e15 is written with no fraction, so 2.0 comes out as 2 and
            // reads back as the Long 2, not a Double.
            if (number == Math.rint(number) && Math.abs(number) < 1e15) {
                out.append((long) number);
            } else {
                out.append(BigDecimal.valueOf(number).toString());
            }
        } else if (value instanceof Number) {
            out.append(value.toString());
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(item, out);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("cannot write " + value.getClass());
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /** Builds an ordered object from alternating keys and values. */
    public static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // A key without a following value is dropped: object("a", 1, "b") holds only "a".
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static final class Reader {
        // Nesting is bounded so a hostile body cannot exhaust the stack.
        private static final int MAX_DEPTH = 64;
        private final String text;
        private int position;

        Reader(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (position < text.length()) {
                char c = text.charAt(position);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    position++;
                } else {
                    break;
                }
            }
        }

        private char peek() {
            if (position >= text.length()) {
                throw new SyntaxException("unexpected end");
            }
            return text.charAt(position);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new SyntaxException("expected '" + c + "' at " + position);
            }
            position++;
        }

        Object value(int depth) {
            if (depth > MAX_DEPTH) {
                throw new SyntaxException("nesting too deep");
            }
            char c = peek();
            switch (c) {
                case '{': return object(depth);
                case '[': return array(depth);
                case '"': return string();
                case 't': literal("true"); return Boolean.TRUE;
                case 'f': literal("false"); return Boolean.FALSE;
                case 'n': literal("null"); return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return number();
                    }
                    throw new SyntaxException("unexpected '" + c + "' at " + position);
            }
        }

        private void literal(String word) {
            if (!text.startsWith(word, position)) {
                throw new SyntaxException("bad literal at " + position);
            }
            position += word.length();
        }

        private Map<String, Object> object(int depth) {
            expect('{');
            Map<String, Object> map = new LinkedHashMap<>();
            skipSpace();
            if (peek() == '}') {
                position++;
                return map;
            }
            while (true) {
                skipSpace();
                String key = string();
                // JSON itself allows a name to repeat within an object; this reader throws on the
                // second occurrence instead of keeping one of the values.
                if (map.containsKey(key)) {
                    throw new SyntaxException("duplicate key " + key);
                }
                skipSpace();
                expect(':');
                skipSpace();
                map.put(key, value(depth + 1));
                skipSpace();
                char c = peek();
                position++;
                if (c == '}') {
                    return map;
                }
                if (c != ',') {
                    throw new SyntaxException("expected ',' or '}' at " + (position - 1));
                }
            }
        }

        private List<Object> array(int depth) {
            expect('[');
            List<Object> list = new ArrayList<>();
            skipSpace();
            if (peek() == ']') {
                position++;
                return list;
            }
            while (true) {
                skipSpace();
                list.add(value(depth + 1));
                skipSpace();
                char c = peek();
                position++;
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw new SyntaxException("expected ',' or ']' at " + (position - 1));
                }
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = peek();
                position++;
                if (c == '"') {
                    return out.toString();
                }
                if (c < 0x20) {
                    throw new SyntaxException("control character in string");
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escape = peek();
                position++;
                switch (escape) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (position + 4 > text.length()) {
                            throw new SyntaxException("short unicode escape");
                        }
                        try {
                            out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        } catch (NumberFormatException error) {
                            throw new SyntaxException("bad unicode escape");
                        }
                        position += 4;
                        break;
                    default:
                        throw new SyntaxException("bad escape at " + position);
                }
            }
        }

        private Object number() {
            int start = position;
            if (peek() == '-') {
                position++;
            }
            boolean integral = true;
            digits();
            if (position < text.length() && text.charAt(position) == '.') {
                integral = false;
                position++;
                digits();
            }
            if (position < text.length() && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
                integral = false;
                position++;
                if (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-')) {
                    position++;
                }
                digits();
            }
            String literal = text.substring(start, position);
            if (integral) {
                try {
                    // An integral literal outside the long range reads as a Double:
                    // 9223372036854775808 becomes 9.223372036854776E18, losing digits.
                    return Long.parseLong(literal);
                } catch (NumberFormatException tooLarge) {
                    return Double.parseDouble(literal);
                }
            }
            return Double.parseDouble(literal);
        }

        private void digits() {
            int start = position;
            while (position < text.length() && Character.isDigit(text.charAt(position))
                    && text.charAt(position) < 128) {
                position++;
            }
            if (position == start) {
                throw new SyntaxException("expected digits at " + position);
            }
        }
    }
}
