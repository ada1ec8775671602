/*
 * Turns text into an uppercase, toneless pinyin string plus a sort key that also keeps each
 * Chinese character right after its syllable. Input is split on runs of spaces. Within each part,
 * characters with no pinyin gather into a word, which is flushed before each converted character
 * and at the part's end. Tokens from all parts are joined with single spaces.
 */
package com.dorvonor.mmeeting.util;

import java.util.ArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinyinConverter {
    /**
     * Both fields are "" for null or empty input.
     */
    public final static class ConvertResult {
        public String pinyin;
        public String sortkey;
    }

    private static HanyuPinyinOutputFormat outputFormat;

    /**
     * Builds the shared format on first use: uppercase, no tone marks, ü written as v.
     */
    private static final HanyuPinyinOutputFormat getFormatter() {
        if (outputFormat == null) {
            outputFormat = new HanyuPinyinOutputFormat();
            outputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
            outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        }

        return outputFormat;
    }

    public static ConvertResult convert(String input) {
        ConvertResult r = new ConvertResult();

        if (input == null || input.equals("")) {
            r.sortkey = "";
            r.pinyin = "";

            return r;
        }

        ArrayList<String> pinyin = new ArrayList<String>(4);
        ArrayList<String> sortkey = new ArrayList<String>(8);

        // Split the input string with space.
        String[] parts = input.split(" +");
        for (int l = 0; l < parts.length; ++l) {
            String p = parts[l];

            // Convert into pinyin if posible,
            // and put all english letters into a word.
            StringBuilder toneBuilder = new StringBuilder("");
            String[] tones = null;
            int max = p.length();
            for (int i = 0; i < max; ++i) {
                char ch = p.charAt(i);
                // Characters passing Utils.isAlphaNum join the current word without a pinyin
                // lookup.
                if (Utils.isAlphaNum(ch)) {
                    toneBuilder.append(ch);
                } else {
                    try {
                        // For a character with several readings, only the first one, tones[0], is
                        // used.
                        tones = PinyinHelper.toHanyuPinyinStringArray(ch, getFormatter());
                        if (tones != null && tones.length > 0) {
                            if (toneBuilder.length() > 0) {
                                pinyin.add(toneBuilder.toString());
                                sortkey.add(toneBuilder.toString());
                                toneBuilder.delete(0, toneBuilder.length());
                            }

                            pinyin.add(tones[0]);
                            sortkey.add(tones[0]);
                            // Example: "张三" gives pinyin "ZHANG SAN" and sort key "ZHANG 张 SAN 三".
                            sortkey.add(Character.toString(ch));
                        } else {
                            // Characters without a reading, such as punctuation, stay inside the
                            // current word.
                            toneBuilder.append(ch);
                        }
                    } catch (BadHanyuPinyinOutputFormatCombination e) {
                        toneBuilder.append(ch);
                    }
                }
            }
            // Flushes the trailing word so text after the last Chinese character is not lost.
            if (toneBuilder.length() > 0) {
                pinyin.add(toneBuilder.toString());
                sortkey.add(toneBuilder.toString());
            }
        }

        r.pinyin = Utils.joinStrings(pinyin, " ");
        r.sortkey = Utils.joinStrings(sortkey, " ");

        return r;
    }
}
