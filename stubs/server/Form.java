// Stand-in of the app's web server, for runs and tests: reads the form bodies and query strings
// the app sends (multipart/form-data with file parts, url-encoded fields) and turns field names
// such as user[photo][file] into nested maps.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Form {

    /** One part of a multipart body; fileName is null for a plain field. */
    static final class Part {
        final String name;
        final String fileName;
        final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Form() {
    }

    static List<Part> multipart(String contentType, byte[] body) {
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) {
                boundary = unquote(param.substring("boundary=".length()));
            }
        }
        List<Part> parts = new ArrayList<Part>();
        if (boundary == null) {
            return parts;
        }
        // ISO-8859-1 maps every byte to one char, so the parts can be cut as text and turned
        // back into the same bytes.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = all.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = all.substring(start, next);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0) {
                String name = null;
                String fileName = null;
                for (String header : part.substring(0, headersEnd).split("\r\n")) {
                    if (header.toLowerCase().startsWith("content-disposition:")) {
                        for (String param : header.split(";")) {
                            param = param.trim();
                            if (param.startsWith("name=")) {
                                name = unquote(param.substring("name=".length()));
                            } else if (param.startsWith("filename=")) {
                                fileName = unquote(param.substring("filename=".length()));
                            }
                        }
                    }
                }
                byte[] data = part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                if (name != null) {
                    parts.add(new Part(new String(name.getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8), fileName, data));
                }
            }
            at = next + 2;
        }
        return parts;
    }

    /**
     * Splits name=value pairs joined by '&'. In a url-encoded body '+' is a space; in the query
     * strings the app writes itself (e-mails, SHA-1 passwords, device names, unescaped) it is kept.
     */
    static Map<String, String> pairs(String text, boolean plusIsSpace) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(name, plusIsSpace), decode(value, plusIsSpace));
        }
        return fields;
    }

    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Puts value into map under a field name such as user[photo][file]: user -> photo -> file. */
    @SuppressWarnings("unchecked")
    static void putNested(Map<String, Object> map, String fieldName, Object value) {
        List<String> keys = new ArrayList<String>();
        int open = fieldName.indexOf('[');
        keys.add(open < 0 ? fieldName : fieldName.substring(0, open));
        while (open >= 0) {
            int close = fieldName.indexOf(']', open);
            if (close < 0) {
                break;
            }
            keys.add(fieldName.substring(open + 1, close));
            open = fieldName.indexOf('[', close);
        }
        Map<String, Object> target = map;
        for (int i = 0; i < keys.size() - 1; i++) {
            Object inner = target.get(keys.get(i));
            if (!(inner instanceof Map)) {
                inner = new LinkedHashMap<String, Object>();
                target.put(keys.get(i), inner);
            }
            target = (Map<String, Object>) inner;
        }
        target.put(keys.get(keys.size() - 1), value);
    }

    private static boolean isHex(String s, int i) {
        return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
