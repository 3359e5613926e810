package com.solratra.weichat.sortlist;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** Sorts items A to Z by their names spelt in Latin letters (Chinese names in pinyin); other names go under #. */
public class SortUtil {
    /**
     * Built on first use, because creating a transliterator is costly. It is guarded by spell()'s
     * lock.
     */
    private static Transliterator toLatin;

    /** The sorted rows; existMap gets, for each letter that has some, the items under it. */
    public static <T> List<SortModel<T>> sortList(List<T> items, Map<String, List<T>> existMap, Function<T, String> nameOf) {
        List<SortModel<T>> rows = new ArrayList<>();
        for (T item : items) {
            String name = nameOf.apply(item);
            // A null name is spelt as "" and so goes under "#".
            String spell = spell(name == null ? "" : name);
            // Only a spelling that starts with a to z gets a letter. Digits, symbols and empty
            // names go under "#".
            String letter = !spell.isEmpty() && spell.charAt(0) >= 'a' && spell.charAt(0) <= 'z'
                    ? String.valueOf(Character.toUpperCase(spell.charAt(0))) : "#";
            SortModel<T> row = new SortModel<>();
            row.setBean(item);
            row.setFirstLetter(letter);
            row.setWholeSpell(spell);
            rows.add(row);
            // The map is added to, not cleared, so a reused map collects the items again.
            List<T> under = existMap.get(letter);
            if (under == null) {
                existMap.put(letter, under = new ArrayList<>());
            }
            under.add(item);
        }
        // Rows with the same letter are ordered by their whole spelling. "#" always comes after
        // every letter.
        Collections.sort(rows, (a, b) -> a.getFirstLetter().equals(b.getFirstLetter())
                ? a.getWholeSpell().compareTo(b.getWholeSpell())
                : a.getFirstLetter().equals("#") ? 1 : b.getFirstLetter().equals("#") ? -1
                : a.getFirstLetter().compareTo(b.getFirstLetter()));
        return rows;
    }

    /** The name in lower-case Latin letters, without spaces. */
    static synchronized String spell(String name) {
        if (toLatin == null) {
            toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return toLatin.transliterate(name).replace(" ", "").toLowerCase(Locale.ROOT);
    }
}
