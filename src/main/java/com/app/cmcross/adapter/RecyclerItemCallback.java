package com.app.cmcross.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.app.cmcross.entity.AdapterItem;

import java.util.List;
import java.util.Objects;

/**
 * 功能：为 RecyclerView 计算新旧数据队列之间的差异
 * <p>
 * 实现思路：
 * 　计算出 2 个队列改变的「最小差量」，然后有选择性地刷新。比起 Adapter 全局刷新队列，只刷新需要改变的
 */
public class RecyclerItemCallback extends DiffUtil.Callback {

    // 旧数据队列
    private List<AdapterItem> mOldDataList;
    // 新数据队列
    private List<AdapterItem> mNewDataList;

    // 构造函数
    public RecyclerItemCallback(List<AdapterItem> oldDataList, List<AdapterItem> newDataList) {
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
        // Items are matched by title. Objects.equals treats two null titles as the same item.
        return Objects.equals(mNewDataList.get(newItemPosition).getTitle(), mOldDataList.get(oldItemPosition).getTitle());
    }

    /**
     * 判断 2 个item的内容是否相同（按标题和值比较）
     *
     * @param oldItemPosition 旧数据的数据位置
     * @param newItemPosition 新数据的位置
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Contents compare the title and the value, so a changed value under an unchanged title
        // rebinds that row.
        return (Objects.equals(mOldDataList.get(oldItemPosition).getTitle(), mNewDataList.get(newItemPosition).getTitle()))
                && Objects.equals(mOldDataList.get(oldItemPosition).getValue(), mNewDataList.get(newItemPosition).getValue());
    }

}
