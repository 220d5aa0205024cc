/*
 * Process-wide singleton holding one mutable list of NewsIteam objects, which callers read and
 * change directly through getData.
 */
package com.elroren.vo;

import com.elroren.xmlpullparser.NewsIteam;

import java.util.ArrayList;

public class DataHolder {
    private static final DataHolder INSTANCE = new DataHolder();
    private final ArrayList<NewsIteam> data = new ArrayList<>();

    public static DataHolder getInstance() {
        return INSTANCE;
    }

    public ArrayList<NewsIteam> getData() {
        return data;
    }
}
