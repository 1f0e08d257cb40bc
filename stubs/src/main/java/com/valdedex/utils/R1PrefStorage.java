package com.valdedex.utils;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Stand-in for the maker's sibling storage SDK: the segmentation tags, as a live map of tag to
 * value.
 */
public class R1PrefStorage {

    private static R1PrefStorage instance;

    private final HashMap<String, String> tagKeyMap = new HashMap<>();

    public static synchronized R1PrefStorage getInstance() {
        if (instance == null) {
            instance = new R1PrefStorage();
        }
        return instance;
    }

    /** The live map: changes made to it are what the next caller reads. */
    public HashMap<String, String> getTagKeyMap() {
        return tagKeyMap;
    }

    public JSONArray getTagKeys() {
        return new JSONArray(tagKeyMap.keySet());
    }
}
