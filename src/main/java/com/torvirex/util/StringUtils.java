package com.torvirex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /** A digit run of at least 6 digits, optionally with a leading "+" and spaces, "-" or "/" between. */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d(?:[ \\-/]?\\d){5,}");

    /**
     * Wraps the phone numbers in the text in tel: links, for Html.fromHtml.
     */
    public static String transformPhoneNumbersForHtml(String text) {
        Matcher m = PHONE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String number = m.group();
            String tel = number.replaceAll("[^+\\d]", "");
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"tel:" + tel + "\">" + number + "</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
