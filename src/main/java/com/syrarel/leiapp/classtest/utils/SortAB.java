package com.syrarel.leiapp.classtest.utils;

import java.util.Collections;
import java.util.List;

/**
 * Puts chosen option letters in order, so "C", "A" becomes "A", "C".
 */
public class SortAB {

    public static List<String> SortAb(List<String> letters) {
        Collections.sort(letters);
        return letters;
    }
}
