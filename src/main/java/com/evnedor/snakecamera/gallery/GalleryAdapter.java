/*
 * Shows the current gallery items in a RecyclerView, each row with a thumbnail, a name, an
 * optional checkbox and a share button, and turns touches into either an item callback or a
 * selection change. With useCheckBox set, pressing a row starts a one-second Timer; if it fires
 * first, it flips CheckBoxOn, clears selectedList and rebinds every row with a "checked" payload.
 * Releasing a row instead posts a TapHandler message, which after a short wait either calls
 * callback or toggles the item in selectedList. The move flag and holdKeyTimer are shared by the
 * list's own touch listener, the row listeners, startTimer and TapHandler. refresh replaces
 * curList through a DiffUtil pass on the UI thread.
 */
package com.evnedor.snakecamera.gallery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.GlobalVariable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private static final String tag = "GalleryAdapter";
    /**
     * A value of -1 leaves the title TextView's own line limits in place; any other value is
     * applied on every full bind.
     */
    public int minLine=-1 , maxLine = -1;
    /**
     * Items picked in selection mode. selectAll compares it with curList by List.equals, so order
     * matters as well as content.
     */
    List<LocalVariable.GalleryItem> selectedList = new ArrayList<>();
    public Callback callback = null;

    public interface Callback{
        void onItemClick(LocalVariable.GalleryItem item);
    }
    boolean onpress = false;
    /**
     * Set by the list's listener on down or move, and cleared by a row's ACTION_DOWN. While set,
     * the pending hold timer and TapHandler both do nothing, so a press that became a scroll is
     * neither a hold nor a tap.
     */
    boolean move = false;
    /**
     * When non-null, each bound icon is given this width (x) and height (y).
     */
    public Point size = null;

    public GalleryAdapter(RecyclerView recyclerView) {
        // Any touch on the list itself cancels a pending long-press
        recyclerView.setOnTouchListener((v, e) -> {
            int action = e.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    onpress = false;
                    // Only the first event after a row press cancels the timer; later move events
                    // skip this, because move is already true.
                    if (!move) {
                        try {
                            if (holdKeyTimer != null) {
                                holdKeyTimer.cancel();
                            }
                            holdKeyTimer = null;
                        } catch (Exception ignored) {
                        }
                    }

                    move = true;
                    break;
            }
            // Returning false leaves every event to the RecyclerView's own scrolling.
            return false;
        });
    }

    /**
     * useCheckBox picks the hold-and-tap touch handling over a plain click listener, and
     * CheckBoxOn is selection mode. isOnHold becomes true once a hold has fired, so the release
     * that ends that hold is not also treated as a tap.
     */
    public boolean useCheckBox, CheckBoxOn, isOnHold;
    public int txtColor=Color.BLACK, bkgroundColor=Color.TRANSPARENT;
    /**
     * Blank thumbnail-sized placeholders, loaded into rows whose item has no bitmap.
     */
    Bitmap all_default = Bitmap.createBitmap(GlobalVariable.thumbnail_w, GlobalVariable.thumbnail_h, Bitmap.Config.ARGB_8888);
    Bitmap xls_default = Bitmap.createBitmap(GlobalVariable.thumbnail_w, GlobalVariable.thumbnail_h, Bitmap.Config.ARGB_8888);

    static class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView icon, upload;
        TextView title;
        CheckBox chkbox;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.image_name);
            chkbox = itemView.findViewById(R.id.checkbox);
            upload = itemView.findViewById(R.id.upload);
            container = itemView.findViewById(R.id.background);
        }

    }

    /**
     * Works as a toggle. For example, with curList [a,b], a selectedList of [a,b] is cleared,
     * while [b,a] or [a] is replaced by [a,b]. Every row then gets a payload rebind carrying the
     * current mode.
     */
    public void selectAll() {
        boolean select = true;
        if (selectedList.equals(curList))
            select = false;
        selectedList.clear();
        if (select)
            selectedList.addAll(curList);

        Bundle b = new Bundle();
        b.putBoolean("checked", CheckBoxOn);
        try {
            for (int i = 0; i<getItemCount(); i++) {
                notifyItemChanged(i, b);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * A pending tap message is dropped first, so a tap from before the new list cannot act on it.
     * curList is swapped only after the updates are dispatched, and it is set to a copy, so later
     * edits to the caller's list do not reach the adapter without a diff.
     */
    public void refresh(List<LocalVariable.GalleryItem> item_new) {
        if (tapHandler != null)
            tapHandler.removeMessages(111);
        GlobalVariable.activity.runOnUiThread(()-> {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(curList, item_new));
            result.dispatchUpdatesTo(this);
            curList = new ArrayList<>(item_new);
        });
    }

    static class DiffCallback extends DiffUtil.Callback {// 此回调比较旧列表和新列表，以决定如何在 RecyclerView 中动画更新项目
        List<LocalVariable.GalleryItem> oldList;
        List<LocalVariable.GalleryItem> newList;

        public DiffCallback(List<LocalVariable.GalleryItem> oldList, List<LocalVariable.GalleryItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        // Returns the size of the old list.
        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        // 返回旧列表中位置项和新列表中位置项是否相同
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Rows are matched by file name. GalleryItem defines no equals, so areContentsTheSame
            // holds only for the same object, and a reloaded item with the same name is rebound as
            // changed.
            return oldList.get(oldItemPosition).name.equals(newList.get(newItemPosition).name);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }
    }

    private List<LocalVariable.GalleryItem> curList = new ArrayList<>();

    /**
     * Rebinds every row on the UI thread, for example after mode or style fields change.
     */
    public void update() {
        GlobalVariable.activity.runOnUiThread(()->notifyDataSetChanged());
    }




    @NonNull
    @Override
    public GalleryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, null);

        return new GalleryAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return curList.size();
    }


    @Override
    public void onBindViewHolder(@NonNull GalleryAdapter.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Each Bundle payload sets checkbox visibility from its "checked" mode, and checked state
        // from selectedList. The base method then calls the two-argument onBindViewHolder, so a
        // full bind follows anyway.
        for (Object p : payloads) {
            try {
                Bundle b = (Bundle) p;
                Log.e(tag, "update");
                boolean checked = b.getBoolean("checked");
                holder.chkbox.setVisibility(checked ? View.VISIBLE : View.GONE);
                if (checked)
                    holder.chkbox.setChecked(selectedList.contains(curList.get(position)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    private TapHandler tapHandler;
    /**
     * Delivers one tap for one holder and item. Only the newest instance is kept in
     * tapHandler, so refresh can cancel it.
     */
    private class TapHandler extends Handler {
        private final WeakReference<GalleryAdapter> mAdapter;
        private final GalleryAdapter.ViewHolder holder;

        private final LocalVariable.GalleryItem item;
        /**
         * Set at the time of the release that created this handler, and used for the minimum wait
         * before the tap acts.
         */
        private final long startTime;

        TapHandler(GalleryAdapter.ViewHolder holder, LocalVariable.GalleryItem item, GalleryAdapter adapter) {
            this.holder = holder;
            this.item = item;
            startTime=System.currentTimeMillis();
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 111:
                    // Drops any duplicate message before deciding whether to post a new one.
                    removeMessages(111);
                    if (move)
                        return;
                    // Wait at least 200 ms after the touch before handling the tap
                    if (System.currentTimeMillis()-startTime<200) {
                        // Polls every 20 ms. A release at time t is therefore handled at the first
                        // poll at or after t+200, unless move becomes true in the meantime.
                        sendEmptyMessageDelayed(111, 20);
                        return;
                    }
                    GlobalVariable.activity.runOnUiThread(()->{
                        // Ignores the tap if a refresh has removed the item meanwhile.
                        if (!curList.contains(item))
                            return;
                        if (!isOnHold) {
                            if (!CheckBoxOn) {
                                if (callback!=null)
                                    callback.onItemClick(item);
                            }else {
                                // The checkbox follows the state before the toggle: an index of -1
                                // means the item was just added, so the box is checked.
                                int indexOf = selectedList.indexOf(item);
                                if (indexOf == -1) {
                                    selectedList.add(item);
                                } else {
                                    selectedList.remove(item);
                                }

                                holder.chkbox.setChecked(indexOf == -1);

                                holder.chkbox.setVisibility(CheckBoxOn ? View.VISIBLE : View.GONE);
                            }
                        }
                    });

                    break;
            }
        }
    }

    /**
     * Called on each row ACTION_DOWN. It clears isOnHold, so the coming release counts as a tap
     * unless the hold fires first.
     */
    void startTimer() {
        Log.e(tag, "start timer");
        holdKeyTimer = new Timer();
        isOnHold = false;
        // A hold of one second toggles the selection mode
        holdKeyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked when the timer fires, so a scroll that started during the hold cancels
                // the mode switch even if the timer itself was not cancelled.
                if (move) {
                    return;
                }
                Log.e(tag, "onhold");
                // The mode, the selection and the list change on the UI thread, like every other
                // list change.
                GlobalVariable.activity.runOnUiThread(()->{
                    isOnHold = true;
                    // Entering or leaving selection mode always starts with an empty selection.
                    // The activity's delete and select-all buttons and its title follow the new
                    // mode.
                    CheckBoxOn = !CheckBoxOn;
                    selectedList.clear();
                    GlobalVariable.activity.findViewById(R.id.btn_delete).setVisibility(CheckBoxOn ? View.VISIBLE : View.GONE);
                    GlobalVariable.activity.findViewById(R.id.btn_selectAll).setVisibility(CheckBoxOn ? View.VISIBLE : View.GONE);
                    ((TextView)GlobalVariable.activity.findViewById(R.id.txt_setting_item)).setText(CheckBoxOn ?
                            R.string.gallery_selectmode_title : R.string.gallery_title);
                    Bundle b = new Bundle();
                    b.putBoolean("checked", CheckBoxOn);
                    try {
                        for (int i = 0; i<getItemCount(); i++) {
                            notifyItemChanged(i, b);
                        }
                    } catch (Exception ignored) {
                    }
                });
            }
        }, 1000);
    }

    /**
     * Null when no hold is pending. The row listener, the list's listener and startTimer all
     * replace or cancel it.
     */
    Timer holdKeyTimer;

    @Override
    public void onBindViewHolder(@NonNull GalleryAdapter.ViewHolder holder, int position) {
        LocalVariable.GalleryItem item = curList.get(position);

        // Thumbnail priority: the item's own bitmap, then the spreadsheet placeholder for names
        // containing ".xls", then the generic placeholder.
        if (item.bmp!=null)
            Glide.with(GlobalVariable.context).load(item.bmp).into(holder.icon);
        else if (item.name.contains(".xls"))
            Glide.with(GlobalVariable.context).load(xls_default).into(holder.icon);
        else
            Glide.with(GlobalVariable.context).load(all_default).into(holder.icon);


        if (!CheckBoxOn) {
            holder.chkbox.setVisibility(View.GONE);
        }else {
            holder.chkbox.setVisibility(View.VISIBLE);
            holder.chkbox.setChecked(selectedList.contains(item));
        }



        holder.title.setText(item.name);
        holder.title.setTextColor(txtColor);
        if (minLine!=-1)
            holder.title.setMinLines(minLine);
        if (maxLine!=-1)
            holder.title.setMaxLines(maxLine);
        if (size != null) {
            ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
            layoutParams.width = size.x;
            layoutParams.height = size.y;
            holder.icon.setLayoutParams(layoutParams);
        }


        if (!useCheckBox) {
            // The click listener is attached only if callback is already set at bind time; a
            // callback assigned later takes effect only after a rebind.
            if (callback!=null)
            holder.container.setOnClickListener(v -> callback.onItemClick(item));
        } else {
            // Returning true consumes every event, so taps reach the item only through
            // TapHandler.
            holder.container.setOnTouchListener((v, e) -> {
                int action = e.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        startTimer();
                        move = false;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    // Release and cancel are handled alike: the hold timer stops and a tap is
                    // posted. A cancel caused by a scroll is then dropped by TapHandler once move
                    // is set.
                    case MotionEvent.ACTION_CANCEL: {
                        try {
                            if (holdKeyTimer != null)
                            holdKeyTimer.cancel();
                            holdKeyTimer = null;
                        } catch (Exception ignored) {
                        }
                        // Created on the thread that runs this listener, so the tap is handled on
                        // that thread's looper.
                        tapHandler = new TapHandler(holder, item, this);
                        tapHandler.sendEmptyMessage(111);
                        break;
                    }
                }
                return true;
            });
        }
        // The share button works in both touch modes.
        holder.upload.setOnClickListener(v -> {
            GalleryActivity.share(item);
        });
    }
    


}
