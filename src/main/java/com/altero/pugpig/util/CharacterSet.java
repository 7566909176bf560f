/*
 * Tests membership in, and splits text on, a fixed set of characters; two shared sets cover line
 * breaks and spaces with tabs.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Arrays;

class CharacterSet {

    private CharacterSet(String characters, String regEx) {
        this.characters = characters;
        this.regEx = regEx;
    }
    public boolean characterIsMember(char c) {
        return characters.contains(String.valueOf(c));
    }
    /**
     * Each break character splits on its own, so "a\r\nb" gives "a", "", "b"; trailing empty
     * strings are dropped.
     */
    public ArrayList splitStringWithSet(String s) {
        return new ArrayList<>(Arrays.asList(s.split(regEx)));
    }

    public static CharacterSet newlineCharacterSet = new CharacterSet("\r\n", "[\\r\\n]");
    public static CharacterSet whitespaceCharacterSet = new CharacterSet(" \t", "[ \\t]");

    private String characters;
    private String regEx;
}
