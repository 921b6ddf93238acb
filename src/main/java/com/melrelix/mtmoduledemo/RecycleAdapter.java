/*
 * Backs the scan list's RecyclerView with MTModule rows built from the item_device layout. setData
 * swaps in a whole new list and redraws every row. Each bind sets the row's three texts and
 * attaches click and long-click handlers that pass the row's position to the one shared
 * OnItemClickListener, which the activity then resolves with getData.
 */
package com.melrelix.mtmoduledemo;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrelix.modulekit.MTModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the scan list: each module's name, MAC address and RSSI; taps go to the listener.
 */
public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.ViewHolder> {
    /**
     * Starts empty so that getItemCount returns 0 before any setData call.
     */
    private List<MTModule> mData = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Replaces the rows with the given modules.
     */
    public void setData(List<MTModule> data) {
        // Keeps the caller's list itself, so it must not be null or getItemCount throws; later
        // changes the caller makes show only after another setData or notify.
        this.mData = data;
        notifyDataSetChanged();
    }

    public MTModule getData(int position) {
        return mData.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView add the row itself while the parent's
        // layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        MTModule module = mData.get(position);
        holder.mName.setText(module.getName());
        holder.mMac.setText(module.getMacAddress());
        // The RSSI is shown with its unit; for example, -60 gives "-60 dBm".
        holder.mRssi.setText(module.getRssi() + " dBm");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(v, position);
                }
                // Returning true consumes the long press, so a plain click does not also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Looks up the three text views once per holder, so each rebind only sets their text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mName;
        TextView mMac;
        TextView mRssi;

        ViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
            mMac = (TextView) itemView.findViewById(R.id.tv_mac);
            mRssi = (TextView) itemView.findViewById(R.id.tv_rssi);
        }
    }
}
