package com.sollavo.v2.view;

/**
 * The actions a player offers on its show or song.
 */
public class KissActionBar {

    public enum ActionBarItemType { Share, GetInTouch, Download }
}
