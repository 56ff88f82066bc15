package com.galsaza.view.pagesmsccontent.mymusic.sortcharacters;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Gives the spelling that a name is sorted by: Chinese characters are written in pinyin without tone
 * marks, other characters are kept, and the result is lower-cased. For example "周杰伦" gives "zhoujielun"
 * and "Rock" gives "rock".
 */
public class CharacterSorter {
    private static CharacterSorter instance;
    private final Transliterator hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static synchronized CharacterSorter getInstance() {
        if (instance == null) {
            instance = new CharacterSorter();
        }
        return instance;
    }

    /**
     * The sort spelling of text; null gives "".
     */
    public String toSortString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                sb.append(hanToLatin.transliterate(ch));
            } else {
                sb.append(ch);
            }
            i += Character.charCount(cp);
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
