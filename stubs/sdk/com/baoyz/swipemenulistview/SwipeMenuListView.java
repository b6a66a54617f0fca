package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SwipeMenuListView: a list widget no registry here serves, so this is a small working
 * replacement written for this app. Each row the adapter gives is wrapped in a row that also holds
 * a menu strip beside it, off the row's right edge. Dragging a row to the left past the touch
 * slop builds that row's menu with the SwipeMenuCreator and slides the row aside to
 * reveal it; released past half the menu's width the menu stays open, otherwise it closes. Tapping
 * a menu button calls the OnMenuItemClickListener with the row's adapter position, the menu and
 * the button's index; a false answer closes the menu. A touch anywhere else closes an open menu.
 *
 * Test hooks: showMenu(position) opens a row's menu as a full swipe would; clickMenuItem(index)
 * performs a click on a button of the open menu (the same path as a tap).
 */
public class SwipeMenuListView extends ListView {

    /** Swipe the row to the left; the menu comes in from the right edge. */
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {

        /**
         * Returns true to keep the menu open, false to close it.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int openPosition = INVALID_POSITION;

    // State of the touch gesture in progress.
    private float downX;
    private float downY;
    private boolean downSeen;
    private boolean swiping;
    private boolean locked;
    private boolean swallowing;
    private SwipeRow touchRow;

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    /** DIRECTION_LEFT, the only direction the app asks for, is the only one made. */
    public void setSwipeDirection(int direction) {
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /**
     * Test hook: opens the menu of the row at this adapter position, as a full swipe would.
     * Returns false when that row is not on screen or its menu has no items.
     */
    public boolean showMenu(int position) {
        SwipeRow row = rowForPosition(position);
        if (row == null || !row.prepareMenu()) {
            return false;
        }
        open(row);
        return true;
    }

    /**
     * Test hook: clicks button index of the open menu (View.performClick on that button, the path
     * a tap takes). Returns false when no menu is open or there is no such button.
     */
    public boolean clickMenuItem(int index) {
        SwipeRow row = openRow();
        if (row == null || index < 0 || index >= row.itemViews.size()) {
            return false;
        }
        return row.itemViews.get(index).performClick();
    }

    /** Closes any open menu. */
    public void closeMenu() {
        openPosition = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeRow) {
                ((SwipeRow) child).close();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                downSeen = true;
                if (swallowing) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (trackMove(ev)) {
                    // Take the rest of the gesture from the row's children.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downSeen = false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!downSeen) {
                startGesture(ev);
            }
            downSeen = false;
        }
        if (swallowing) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swallowing = false;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                boolean wasSwiping = swiping;
                if (trackMove(ev)) {
                    if (!wasSwiping) {
                        // The list must not scroll or click for this gesture any more.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    touchRow.setOffset(ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downSeen = false;
                if (swiping) {
                    swiping = false;
                    finishSwipe(action == MotionEvent.ACTION_UP);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        locked = false;
        swallowing = false;
        touchRow = rowAt(downX, downY);
        if (openPosition != INVALID_POSITION) {
            SwipeRow open = openRow();
            if (open != null && open == touchRow && open.isOnMenu(downX - open.getLeft())) {
                // A tap on the open menu: its button handles it.
                locked = true;
            } else {
                // Any other touch closes the menu; a visible menu uses the touch up.
                swallowing = open != null;
                closeMenu();
            }
        }
    }

    /**
     * Returns true while this gesture is (or has just become) a swipe.
     */
    private boolean trackMove(MotionEvent ev) {
        if (swiping) {
            return true;
        }
        if (locked || swallowing || touchRow == null) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
            // A vertical scroll.
            locked = true;
            return false;
        }
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0 || !touchRow.prepareMenu()) {
                locked = true;
                return false;
            }
            swiping = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    private void finishSwipe(boolean released) {
        SwipeRow row = touchRow;
        if (row == null) {
            return;
        }
        if (released && Math.abs(row.offset) > row.menuWidth / 2f) {
            open(row);
        } else {
            row.close();
            if (row.position == openPosition) {
                openPosition = INVALID_POSITION;
            }
        }
    }

    private void open(SwipeRow row) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeRow && child != row) {
                ((SwipeRow) child).close();
            }
        }
        row.setOffset(-row.menuWidth);
        openPosition = row.position;
    }

    private void onItemTapped(SwipeRow row, int index) {
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            closeMenu();
        }
    }

    private SwipeRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeRow ? (SwipeRow) child : null;
    }

    private SwipeRow rowForPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeRow && ((SwipeRow) child).position == position) {
                return (SwipeRow) child;
            }
        }
        return null;
    }

    private SwipeRow openRow() {
        if (openPosition == INVALID_POSITION) {
            return null;
        }
        SwipeRow row = rowForPosition(openPosition);
        return row != null && row.isOpen() ? row : null;
    }

    /**
     * One list row: the adapter's view on top of a menu strip that sits just past the row's edge
     * until the row slides aside.
     */
    private final class SwipeRow extends FrameLayout {

        final LinearLayout menuView;
        final List<View> itemViews = new ArrayList<View>();
        int position = INVALID_POSITION;
        View content;
        SwipeMenu menu;
        int menuWidth;
        float offset;

        SwipeRow(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void bind(int position, View newContent) {
            this.position = position;
            if (newContent != content) {
                if (content != null) {
                    removeView(content);
                }
                content = newContent;
                if (newContent != null) {
                    // Added after the menu strip, so it is drawn over it.
                    addView(newContent);
                }
            }
            clearMenu();
            if (position == openPosition) {
                if (prepareMenu()) {
                    setOffset(-menuWidth);
                } else {
                    openPosition = INVALID_POSITION;
                }
            }
        }

        /**
         * Builds this row's menu with the creator if not built yet; false when it has no width.
         */
        boolean prepareMenu() {
            if (menu == null) {
                if (menuCreator == null) {
                    return false;
                }
                SwipeMenu newMenu = new SwipeMenu();
                menuCreator.create(newMenu);
                buildMenuViews(newMenu);
                menu = newMenu;
            }
            return menuWidth > 0;
        }

        private void buildMenuViews(SwipeMenu newMenu) {
            menuView.removeAllViews();
            itemViews.clear();
            menuWidth = 0;
            List<SwipeMenuItem> items = newMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                ImageView button = new ImageView(getContext());
                button.setScaleType(ImageView.ScaleType.CENTER);
                if (item.getBackground() != null) {
                    button.setBackground(item.getBackground());
                }
                if (item.getIcon() != 0) {
                    button.setImageResource(item.getIcon());
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemTapped(SwipeRow.this, index);
                    }
                });
                int width = Math.max(0, item.getWidth());
                menuView.addView(button, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
                itemViews.add(button);
                menuWidth += width;
            }
            setOffset(0);
        }

        private void clearMenu() {
            menuView.removeAllViews();
            itemViews.clear();
            menu = null;
            menuWidth = 0;
            setOffset(0);
        }

        /**
         * Slides the row content by dx pixels (kept between closed and fully open) and the menu
         * strip with it.
         */
        void setOffset(float dx) {
            offset = Math.max(-menuWidth, Math.min(0, dx));
            menuView.setTranslationX(menuWidth + offset);
            if (content != null) {
                content.setTranslationX(offset);
            }
        }

        void close() {
            setOffset(0);
        }

        boolean isOpen() {
            return menu != null && offset != 0;
        }

        /**
         * Whether x (in this row's coordinates) falls on the visible part of the menu strip.
         */
        boolean isOnMenu(float x) {
            return x >= getWidth() + offset;
        }
    }

    /**
     * Hands each row of the app's adapter back inside a SwipeRow; everything else is the app's
     * adapter's own answer.
     */
    private final class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(getContext());
            View content = adapter.getView(position, row.content, parent);
            row.bind(position, content);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
