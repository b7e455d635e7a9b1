package com.sollavo.core.models;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a station, in server order: tab pages and side (drawer) pages.
 */
public class PagesModel {

    private final List<PageModel> pages = new ArrayList<>();

    public PagesModel(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            PageModel page = new PageModel(json.getJSONObject(i));
            // pages of a type this version does not know are left out
            if (page.getType() != null) {
                pages.add(page);
            }
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }

    public List<PageModel> getTabPages() {
        List<PageModel> tabs = new ArrayList<>();
        for (PageModel page : pages) {
            if (!page.isItSidePage() && page.getType() != PageModel.Type.FULLPLAYERHOME) {
                tabs.add(page);
            }
        }
        return tabs;
    }

    /** The first page of the type, or null. */
    public PageModel getPage(PageModel.Type type) {
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    /** The page of the type whose source is the given name, or null. */
    public PageModel getPage(PageModel.Type type, String stationName) {
        for (PageModel page : pages) {
            if (page.getType() == type && TextUtils.equals(page.getSource(), stationName)) {
                return page;
            }
        }
        return null;
    }

    public Object getParam(PageModel.Type type, String key) {
        PageModel page = getPage(type);
        return page != null ? page.getParam(key) : null;
    }
}
