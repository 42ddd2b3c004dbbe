/*
 * A contract for a page indicator that listens to ViewPager page changes. It binds to a pager,
 * optionally at a start position, sets the current page, passes page-change events on to another
 * listener, and refreshes when the data changes.
 */
package net.taltania.imifi.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * 绑定到 viewpager
     */
    void setViewPager(ViewPager view);

    /**
     * 绑定到 viewpager, 同时设置初始位置
     * @param initialPosition 初始位置
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * 设置当前页面
     */
    void setCurrentItem(int item);

    /**
     * 设置当前页面状态改变监听器
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * 通知视图改变
     */
    void notifyDataSetChanged();
}
