package com.baoyz.swipemenulistview;

/**
 * Stand-in for SwipeMenuListView's menu factory: a list widget no registry here serves. Called
 * each time a row's menu is about to be shown, to fill that row's menu.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
