package fr.elnobex.naturapass.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class EmojiTextUtils {

    private static final String regexPattern = "";

    /**
     * Scans the String word by word and escapes every word detected as containing emoji characters.
     * @param text
     *            string that might contain emoji characters
     * @return String
     */
    public static String encodeEmoji(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder finalString = new StringBuilder();
        String delims = " ";
        String[] tokens = text.split(delims);

        if (tokens == null || tokens.length == 0) {
            return text;
        } else {
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i];

                if (isEmoji(token)) {
                    String utfString = StringEscapeUtils.escapeJava(token);
                    finalString.append(utfString);
                } else {
                    finalString.append(token);
                }
                finalString.append(" ");
            }

            return finalString.toString().trim();
        }
    }


    /**
     * This method test the text for emoji characters
     * If it detects any emoji then it returns true.
     * @param text
     *            string that might contain emoji characters
     * @return boolean
     */
    private static boolean isEmoji(String text) {
        try {
            byte[] utf8 = text.getBytes("UTF-8");
            String result = new String(utf8, "UTF-8");

            Pattern pattern = Pattern.compile(regexPattern);
            Matcher matcher = pattern.matcher(result);
            if (matcher.find()) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

}
