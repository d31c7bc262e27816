/*
 * Builds a pinyin string one char at a time with pinyin4j, using a format fixed for the call. Any
 * char without a reading is copied through unchanged, so digits, Latin letters and punctuation
 * stay in place. hanzi must not be null.
 */
package com.renrivia.cheshangying.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

    /**
     * The full pinyin of a text, lower case, without tones or separators ("重庆市" gives
     * "chongqingshi"). A character with several readings takes the first; other characters are
     * kept as they are.
     */
    public static String toPinyin(String hanzi) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as the letter v, so these readings use only the letters a to z.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        StringBuilder pinyin = new StringBuilder();
        for (char c : hanzi.toCharArray()) {
            String[] readings = null;
            try {
                // pinyin4j returns null for chars with no Chinese reading. A format error also
                // leaves readings null, so the char is appended as is and the rest of the text is
                // still converted.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (readings != null && readings.length > 0) {
                pinyin.append(readings[0]);
            } else {
                pinyin.append(c);
            }
        }
        return pinyin.toString();
    }
}
