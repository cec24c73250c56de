/*
 * Shows one row per camera parameter, each with a title and a seek bar whose moves are sent
 * straight to the USB camera. When a slider is grabbed, its row position is kept in ontouch and
 * every other row gets a partial rebind that hides its background. On release, the value is stored
 * and the backgrounds come back. The owner learns of both edges through callback.
 */
package com.evnedor.snakecamera.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.setting.CamParameter;
import com.evnedor.snakecamera.usb.USBCam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {

    List<CamParameter> itemList = new ArrayList<>();

    public SettingAdapter(){
        // On API 24 and later, the list takes every constant in declaration order. Below that,
        // only constants whose title is non-zero are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemList = Arrays.stream(CamParameter.values()).collect(Collectors.toList());
        } else {
            for (CamParameter parameter : CamParameter.values()) {
                if (parameter.title != 0) itemList.add(parameter);
            }
        }
    }
    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Bundle key for the partial-bind payloads: true hides the backgrounds of rows that are not
     * being dragged, false shows them again.
     */
    final String key = "hide_unSelected";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_set_display, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        for (Object b:payloads){
            try{
                Bundle bundle = (Bundle) b;
                boolean hide = bundle.getBoolean(key);
                holder.background.setVisibility(ontouch == position || !hide ? View.VISIBLE:  View.GONE);
            }catch (Exception ignored){
            }
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Adapter position of the slider being dragged, or -1 when none is. The payload bind reads it
     * so the dragged row keeps its background.
     */
    int ontouch = -1;
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Fixed at bind time, so the listener always reports the position this row had when it was
        // bound.
        final int pos =position;
        final CamParameter item = itemList.get(pos);
        holder.title.setText(item.title);
        // A recycled holder still has its previous row's listener, which must not get this row's
        // value.
        holder.seekBar.setOnSeekBarChangeListener(null);
        holder.seekBar.setProgress(item.getValue());
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change after binding, programmatic ones included, goes to the camera at once.
                // The stored value is written only on release.
                USBCam.setPara(item, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ontouch = pos;
                Bundle bundle = new Bundle();
                bundle.putBoolean(key,true);
                // Example: with 5 rows and row 2 dragged, rows 0, 1, 3 and 4 get the payload. Row
                // 2 is left alone, which avoids rebinding the slider under the finger.
                for (int i =0;i<getItemCount();i++){
                    if (i!=pos)notifyItemChanged(i, bundle);
                }
                if (callback!=null) callback.onItemClick(pos, true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("SettingAdapter", "update (" + item.key + "): " + seekBar.getProgress());
                item.update(seekBar.getProgress());
                // Cleared before the rows are notified, so no row is still treated as dragged.
                ontouch = -1;
                Bundle bundle = new Bundle();
                bundle.putBoolean(key,false);
                for (int i =0;i<getItemCount();i++){
                    if (i!=pos)notifyItemChanged(i, bundle);
                }
                if (callback!=null) callback.onItemClick(pos, false);
            }
        });
    }

    /**
     * Optional and set by the owner. It gets the row position, with true on touch start and false
     * on release.
     */
    public SettingAdapter.Callback callback;
    public interface Callback{
        void onItemClick(int pos, boolean downtouch);
    }

    /**
     * Caches the title, slider and background views of one inflated item_set_display row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        SeekBar seekBar;
        View background;
        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_view_item_name);
            seekBar = itemView.findViewById(R.id.image_view_item_seekBar);
            background = itemView.findViewById(R.id.item_background);
        }
    }

}
