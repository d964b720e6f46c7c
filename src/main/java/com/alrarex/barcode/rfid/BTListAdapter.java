/*
 * Feeds a list view with name and address rows for discovered tags. addItem can merge a repeated
 * tag into its existing row and raise the row's count instead of adding a new one. mTagList holds
 * the tags of rows added with duplicate removal, and indexOf on it is used as a row index. Those
 * indexes therefore match mItemList only while every add uses isRemoveDup true. When 50000 rows
 * are reached, both lists are cleared and a cycle counter goes up, so getTotalCount still counts
 * every row added.
 */
package com.alrarex.barcode.rfid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrarex.barcode.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class BTListAdapter extends BaseAdapter	{

    /**
     * Row limit per cycle; the add that finds the list at this size clears it first and then adds
     * its own row.
     */
    private static final int MAX_LIST_COUNT = 50000;
    private CopyOnWriteArrayList<BTListItem> mItemList;
    private CopyOnWriteArrayList<String> mTagList;
    private Context mContext;
    /**
     * Number of times the list was cleared at the limit; reset only by removeAllItem.
     */
    private int mListCycleCount = 0;

    public BTListAdapter(Context context) {
        super();
        mContext = context;
        mItemList = new CopyOnWriteArrayList<BTListItem>();
        mTagList = new CopyOnWriteArrayList<String>();
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);

    }

    /**
     * The count starts at 1 and rises with each repeat merged by addItem; getView does not display
     * it.
     */
    public int getItemDupCount(int position) {
        return mItemList.get(position).mDupCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.bt_list_item, null);

            holder = new ItemHolder();
            holder.mName = (TextView) convertView.findViewById(R.id.txt_name);
            // The address text is shown in the view with id txt_rssi.
            holder.mAddress = (TextView) convertView.findViewById(R.id.txt_rssi);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        BTListItem item = mItemList.get(position);
        holder.mName.setText(item.mName);
        holder.mAddress.setText(item.mAddress);

        return convertView;

    }

    /**
     * Example with isRemoveDup true: adding tag "A" twice leaves one row with a count of 2. The
     * repeat only calls notifyDataSetInvalidated, because no row was added.
     */
    public void addItem(int iv, String tag, String address, boolean rfid, boolean isRemoveDup) {
        BTListItem item;

        if (isRemoveDup) {
            if (mTagList.contains(tag)) {
                int pos = mTagList.indexOf(tag);
                item = mItemList.get(pos);
                item.mDupCount++;
                notifyDataSetInvalidated();
            } else {
                if (mItemList.size() == MAX_LIST_COUNT){
                    mTagList.clear();
                    mItemList.clear();
                    notifyDataSetChanged();
                    mListCycleCount++;
                }
                item = new BTListItem();
                item.mIv = iv;
                item.mName = tag;
                item.mAddress = address;
                item.mHasPc = rfid;
                item.mDupCount = 1;
                mTagList.add(tag);
                mItemList.add(item);
                notifyDataSetChanged();
            }

        } else {
            if (mItemList.size() == MAX_LIST_COUNT){
                mTagList.clear();
                mItemList.clear();
                notifyDataSetChanged();
                mListCycleCount++;
            }
            item = new BTListItem();
            item.mIv = iv;
            item.mName = tag;
            item.mAddress = address;
            item.mHasPc = rfid;
            item.mDupCount = 1;
            mItemList.add(item);
            notifyDataSetChanged();
        }

    }

    public void removeAllItem() {
        mItemList.clear();
        mTagList.clear();
        mListCycleCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Example: after 120000 adds that all create rows, two clears have happened and 20000 rows
     * remain, so the total is 50000 * 2 + 20000 = 120000.
     */
    public int getTotalCount(){
        return MAX_LIST_COUNT * mListCycleCount + mItemList.size();
    }

    private class ItemHolder {
        public TextView mName;
        public TextView mAddress;
    }
}
