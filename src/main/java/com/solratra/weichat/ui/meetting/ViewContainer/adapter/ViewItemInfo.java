package com.solratra.weichat.ui.meetting.ViewContainer.adapter;

/**
 * Describes one item: its position type (first, last or normal), size, selection and label.
 */
public class ViewItemInfo {
    /*
       * 三种类型
       */
    public final static int TYPE_NORMAL = 0;

    public final static int TYPE_FIRST = 1;

    public final static int TYPE_LAST = 2;

    /**
     * Items without a special position use TYPE_NORMAL.
     */
    public final static int TYPE_DEFAULT = TYPE_NORMAL;

    // item的三个属性，位置类型，宽度和高度
    public int viewType;
    public int width;
    public int height;

    public boolean selected;
    public String label;

    public ViewItemInfo(int viewType, int itemWidth, int itemHeight,
                        boolean selected, String label) {
        this.viewType = viewType;
        this.width = itemWidth;
        this.height = itemHeight;
        this.selected = selected;
        this.label = label;
    }
}
