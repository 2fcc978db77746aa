/*
 * Tells DiffUtil how to compare two lists of sections. Sections count as the same item when their
 * names are equal, and as unchanged when their item lists are equal.
 */
package com.app.cmcross.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.app.cmcross.entity.AdapterListItem;

import java.util.List;
import java.util.Objects;

/**
 * 功能：为 RecyclerView 计算新旧数据队列之间的差异
 * <p>
 * 实现思路：
 * 　计算出 2 个队列改变的「最小差量」，然后有选择性地刷新。比起 Adapter 全局刷新队列，只刷新需要改变的
 */
public class RecyclerListCallback extends DiffUtil.Callback {

    // 旧数据队列
    private List<AdapterListItem> mOldDataList;
    // 新数据队列
    private List<AdapterListItem> mNewDataList;

    // 构造函数
    public RecyclerListCallback(List<AdapterListItem> oldDataList, List<AdapterListItem> newDataList) {
        mOldDataList = oldDataList;
        mNewDataList = newDataList;
    }

    @Override
    public int getOldListSize() {
        return mOldDataList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewDataList.size();
    }

    /**
     * 用于判断是否为同一个item项
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Objects.equals accepts nulls, so two sections that both have null names count as the
        // same item.
        return Objects.equals(mNewDataList.get(newItemPosition).getName(), mOldDataList.get(oldItemPosition).getName());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // List equality compares elements pairwise in order using each element's equals, so the
        // same items in a different order count as changed content.
        return Objects.equals(mOldDataList.get(oldItemPosition).getAdapterItems(), mNewDataList.get(newItemPosition).getAdapterItems());

    }

}
