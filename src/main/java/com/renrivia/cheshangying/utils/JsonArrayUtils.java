/*
 * Gathers unrelated helpers for list screens and forms: slicing a JSONArray, picking a pinyin
 * index letter, and checking mobile and ID numbers. checkIdCard runs its tests in a fixed order
 * and returns at the first failure, so its message names only the earliest problem.
 */
package com.renrivia.cheshangying.utils;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * JSON array slices, list index letters, and the phone and ID number checks.
 */
public class JsonArrayUtils {

    /** A mainland 11-digit mobile number. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** ID number check-digit weights (ISO 7064 MOD 11-2) and the check character for each remainder. */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CHARS = "10X98765432";

    /** The province codes an ID number can start with. */
    private static final String[] ID_PROVINCES = {
            "11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65",
            "71", "81", "82"};

    /**
     * The first n items, or all of them when there are fewer.
     */
    public static JSONArray limit(JSONArray array, int n) {
        JSONArray result = new JSONArray();
        // A zero or negative n makes count non-positive, so the result is an empty array rather
        // than an error.
        int count = Math.min(n, array.length());
        for (int i = 0; i < count; i++) {
            // opt reads the element without throwing; the elements are shared with the source
            // array, not copied.
            result.put(array.opt(i));
        }
        return result;
    }

    /**
     * The index letter for a pinyin text: its first letter in upper case, or "#" when it does not
     * start with a letter.
     */
    public static String getSectionLetter(String pinyin) {
        if (pinyin == null || pinyin.length() == 0) {
            return "#";
        }
        // Only the first character counts, so digits, spaces or untransliterated Chinese at the
        // start all fall into "#".
        char first = Character.toUpperCase(pinyin.charAt(0));
        if (first >= 'A' && first <= 'Z') {
            return String.valueOf(first);
        }
        return "#";
    }

    public static boolean isPhoneNumber(String phone) {
        // The pattern requires exactly 11 digits, a leading 1 and a second digit from 3 to 9, with
        // nothing before or after.
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /**
     * Checks an 18-digit resident ID number: its length, the digits, the province code, the birth
     * date and the check digit. Returns "" when it is valid, else the reason.
     */
    public static String checkIdCard(String idCard) {
        if (idCard == null || idCard.length() != 18) {
            return "身份证号码长度应该为18位";
        }
        String body = idCard.substring(0, 17);
        if (!body.matches("\\d{17}")) {
            return "身份证号码前17位应该都为数字";
        }
        // Upper-casing lets a lower-case "x" pass here and also match in the check-digit
        // comparison further down.
        char last = Character.toUpperCase(idCard.charAt(17));
        if (!(Character.isDigit(last) || last == 'X')) {
            return "身份证号码最后一位应为数字或X";
        }

        boolean provinceValid = false;
        for (String province : ID_PROVINCES) {
            if (province.equals(body.substring(0, 2))) {
                provinceValid = true;
                break;
            }
        }
        if (!provinceValid) {
            return "身份证地区编码错误";
        }

        // A new format is made on each call because SimpleDateFormat is not thread-safe.
        // Non-lenient parsing rejects a month 13 or a day 32 instead of rolling it into the next
        // month.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        Date birthday;
        try {
            birthday = format.parse(body.substring(6, 14));
        } catch (ParseException e) {
            return "身份证生日无效";
        }
        // The parse alone accepts any four-digit year, so years before 1900 and birthdays after
        // the current moment are refused here.
        if (Integer.parseInt(body.substring(6, 10)) < 1900 || birthday.after(new Date())) {
            return "身份证生日不在有效范围内";
        }

        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // The weighted sum of the first 17 digits modulo 11 indexes ID_CHECK_CHARS; a remainder of
        // 2, for example, requires a final "X".
        if (ID_CHECK_CHARS.charAt(sum % 11) != last) {
            return "身份证校验码错误，不是合法的身份证号码";
        }
        return "";
    }
}
