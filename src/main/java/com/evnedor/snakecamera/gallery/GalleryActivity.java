/*
 * Runs the in-app gallery of captured photos and videos as static methods over shared view fields,
 * with the class used as an AsyncTask only to load both media sets once. init() looks up the
 * views, wires the image and video tabs and starts the load. When doInBackground finishes, it
 * marks the gallery ready and opens it if enter() was called too early. enter() shows either the
 * thumbnail grid (showGallery) or a pager on one item (showImage_slide), and each of these rebinds
 * the same upload, delete and cancel buttons to act on the grid selection or on the paged item.
 * updateGallery() pushes the current set's item list into its adapters after each change.
 */
package com.evnedor.snakecamera.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.ui.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds no instance state; the Void task exists so the media scan in doInBackground runs off the
 * UI thread.
 */
public class GalleryActivity extends AsyncTask<Void,Void,Void> {
    private final static String tag = "GalleryActivity";

    /**
     * Views looked up by init(); the other methods dereference them, so init() must run first.
     */
    static View layout_gallery;
    static ImageView btn_cancel, btn_upload, btn_delete;
    static TextView btn_selectAll, txt_title, txt_path, txt_img, txt_vid;

    /**
     * ready turns true once both sets are loaded, request records an enter() made before that, and
     * imgIsOpened makes exit() and selectModeOff() treat the single-item view as open.
     */
    static boolean ready = false, request = false, imgIsOpened = false;
    // blocks repeated share calls for a short while
    static boolean lock = false;


    /** Adds a file to the front of the image or video list and refreshes the gallery. */
    public static void addItem(File f){
        // Any name containing ".mp4" goes to the video set and everything else to images;
        // inserting at index 0 keeps the newest capture first, and the thumbnail comes from
        // LocalVariable.getIcon.
        if (!f.getName().contains(".mp4")) LocalVariable.GallerySet.IMAGE.itemList
                .add(0, new LocalVariable.GalleryItem(
                        f.getName(), f.getAbsolutePath(),
                        LocalVariable.getIcon(f.getAbsolutePath())));
        else LocalVariable.GallerySet.VIDEO.itemList
                .add(0, new LocalVariable.GalleryItem(
                        f.getName(), f.getAbsolutePath(),
                        LocalVariable.getIcon(f.getAbsolutePath())));

        // The refresh also empties the grid's selectedList, so adding an item drops any current
        // selection.
        updateGallery();
    }
    /**
     * Same as addItem(File), but uses the given bitmap as the thumbnail instead of building one
     * from the file.
     */
    public static void addItem(File f, Bitmap bmp){
        if (!f.getName().contains(".mp4")) LocalVariable.GallerySet.IMAGE.itemList
                .add(0, new LocalVariable.GalleryItem(
                        f.getName(), f.getAbsolutePath(), bmp));
        else LocalVariable.GallerySet.VIDEO.itemList
                .add(0, new LocalVariable.GalleryItem(
                        f.getName(), f.getAbsolutePath(), bmp));

        updateGallery();
    }

    /**
     * Synchronized on the class so the ready/request check pairs with the block at the end of
     * doInBackground. Before loading ends, it only shows a toast and records the request; after
     * that, a null item opens the grid and any other item opens the pager on it.
     */
    public static synchronized void enter(LocalVariable.GalleryItem item){
        if (!ready){
            GlobalVariable.showToast("Gallery loading");
            request = true;
            return;
        }

        updateGallery();
        GlobalVariable.activity.runOnUiThread(()-> layout_gallery.setVisibility(View.VISIBLE));
        if (item == null){
            imgIsOpened = false;
            selectModeOff();
            showGallery();
        }
        else showImage_slide(item);
    }
    /**
     * Backs out one level: from the single-item view to the grid, otherwise it hides the gallery
     * and sets the page state back to the main mode.
     */
    public static void exit(){
        if (imgIsOpened) {
            selectModeOff();
            enter(null);
        }
        else GlobalVariable.activity.runOnUiThread(()-> {
            layout_gallery.setVisibility(View.GONE);
            txt_title.setText(R.string.gallery_title);
            GlobalVariable.current_page = GlobalVariable.mode_main;
        });
    }

    public static void share(LocalVariable.GalleryItem item){
        // The lock is released by a Timer thread 300 ms later, so calls in that window return
        // without sharing. The timer ends its thread once it has done so.
        if (lock) return;
        else lock = true;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                lock = false;
                timer.cancel();
            }
        } ,300);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The file is exposed through the app's FileProvider authority (package name plus
        // ".fileprovider"), and the read grant on the next line lets the receiving app open it.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(GlobalVariable.context, GlobalVariable.context.getPackageName() + ".fileprovider", new File(item.path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (item.name.contains(".mp4")) intent.setType("video/mp4");
        else {
            // The MIME subtype is the text after the first dot, so "IMG_01.jpg" is shared as
            // "image/jpg".
            int dot = item.name.indexOf(".");
            intent.setType("image/"+item.name.substring(dot+1));
        }

        Log.e(tag, String.format("share: %s(%s)", item.name, intent.getType()));
        // Goes through a chooser with an empty title rather than straight to a default target.
        GlobalVariable.activity.startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Switches to the grid and rebinds the shared buttons to grid actions, replacing whatever
     * showImage_slide() set on them.
     */
    private static void showGallery(){
        Log.e(tag, "showGallery");
        GlobalVariable.activity.runOnUiThread(()-> {
            LocalVariable.curGallerySet.listView.setVisibility(View.VISIBLE);
            LocalVariable.curGallerySet.pager.setVisibility(View.GONE);
            btn_delete.setVisibility(View.GONE);
        });

        btn_selectAll.setOnClickListener(view-> LocalVariable.curGallerySet.galleryAdapter.selectAll());
        btn_upload.setOnClickListener(view->{
            // A tap inside the 300 ms window of an earlier share is ignored as a whole.
            if (lock) return;
            StringBuilder s = new StringBuilder().append("btn_save: [");
            List<String> list = new ArrayList<>();
            for (LocalVariable.GalleryItem item : LocalVariable.curGallerySet.galleryAdapter.selectedList) {
                list.add(item.path);
                s.append(item.path).append(", ");
                // One tap shares every selected item: the lock only stops a repeated tap.
                lock = false;
                share(item);
            }
            Log.e(tag, s+"]");
        });
        btn_delete.setOnClickListener((view) -> {
            Log.e(tag, "confirm delete");

            WeakReference<Context> context = new WeakReference<>(GlobalVariable.context);

            MainActivity.dialog = new Dialog(context.get(), R.style.Theme_Transparent);
            MainActivity.dialog.setCanceledOnTouchOutside(true);
            @SuppressLint("InflateParams")
            View dialog_view = MainActivity.dialog.getLayoutInflater().inflate(R.layout.dialog_confirm_delete, null);
            dialog_view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                // A missing file is only logged, and its entry is still removed from the list
                // below. A file the system refuses to delete keeps its entry.
                for (LocalVariable.GalleryItem item : new ArrayList<>(LocalVariable.curGallerySet.galleryAdapter.selectedList)) {
                    File f = new File(item.path);
                    if (f.exists()){
                        try {
                            if (!f.delete()) throw new SecurityException("refused");
                            Log.e(tag, "deleted: "+f.getName());
                        }catch (Exception e){
                            Log.e(tag, "delete file("+f.getName()+") fail: "+e.toString());
                            // Removing the item from selectedList, not from itemList, is how a
                            // failed delete keeps its entry; iterating over a copy lets this
                            // removal happen inside the loop.
                            LocalVariable.curGallerySet.galleryAdapter.selectedList.remove(item);
                        }
                    }
                    else Log.e(tag, "file does not exist: "+f.getName());
                }
                LocalVariable.curGallerySet.itemList.removeAll(LocalVariable.curGallerySet.galleryAdapter.selectedList);
                for (LocalVariable.GalleryItem item : LocalVariable.curGallerySet.galleryAdapter.selectedList)
                    LocalVariable.curGallerySet.itemList.remove(item);
                LocalVariable.curGallerySet.galleryAdapter.selectedList.clear();
                updateGallery();
                MainActivity.dialog.dismiss();
                MainActivity.dialog = null;
            });
            dialog_view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                MainActivity.dialog.dismiss();
                MainActivity.dialog = null;
            });

            // The dialog is shown only while the activity behind GlobalVariable.context is not
            // finishing; the cast requires that context to be an Activity.
            if (!((Activity) context.get()).isFinishing() && !MainActivity.dialog.isShowing()) MainActivity.dialog.show();

            Window window = MainActivity.dialog.getWindow();
            WindowManager.LayoutParams para = window.getAttributes();
            // The dialog is 60% of the screen wide, e.g. 648 px when ScreenW is 1080; the content
            // view is set after show().
            para.width = (int)(GlobalVariable.ScreenW * 0.6);
            window.setAttributes(para);
            MainActivity.dialog.setCanceledOnTouchOutside(true);
            MainActivity.dialog.setCancelable(true);
            MainActivity.dialog.setContentView(dialog_view);
        });
        btn_cancel.setOnClickListener(view->{
            Log.e(tag, "btn_cancel");
            // In checkbox mode the first cancel only leaves select mode, and a second one closes
            // the gallery.
            if (LocalVariable.curGallerySet.galleryAdapter.CheckBoxOn) selectModeOff();
            else exit();
        });
    }

    /**
     * Opens the pager on the given item. An item not in the current set's list returns before any
     * button or view is changed, leaving the gallery as enter() left it.
     */
    static void showImage_slide(LocalVariable.GalleryItem item){
        final int position = LocalVariable.curGallerySet.itemList.indexOf(item);
        Log.e(tag, "showImage_slide: "+position);
        if (position == -1) return;
        final ViewPagerAdapter pagerAdapter = LocalVariable.curGallerySet.pagerAdapter;
        pagerAdapter.setOnSelect(position);

        // Shares whatever page the adapter reports as current, so swiping changes the target
        // without rebinding.
        btn_upload.setOnClickListener(view->{
            Log.e(tag, "btn_save: ("+LocalVariable.curGallerySet.pager.getCurrentItem()+")"+pagerAdapter.cur_item);
            share(pagerAdapter.cur_item);
        });
        btn_delete.setOnClickListener((View view)->{
            Log.e(tag, "confirm delete");

            WeakReference<Context> context = new WeakReference<>(GlobalVariable.context);

            MainActivity.dialog = new Dialog(context.get(), R.style.Theme_Transparent);
            MainActivity.dialog.setCanceledOnTouchOutside(true);
            @SuppressLint("InflateParams")
            View dialog_view = MainActivity.dialog.getLayoutInflater().inflate(R.layout.dialog_confirm_delete, null);
            dialog_view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                // Returns to the grid only when the adapter reports the delete succeeded;
                // otherwise the pager stays open and only the dialog closes.
                if (pagerAdapter.delete()) enter(null);
                MainActivity.dialog.dismiss();
                MainActivity.dialog = null;
            });
            dialog_view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                MainActivity.dialog.dismiss();
                MainActivity.dialog = null;
            });

            if (!((Activity) context.get()).isFinishing() && !MainActivity.dialog.isShowing()) MainActivity.dialog.show();

            Window window = MainActivity.dialog.getWindow();
            WindowManager.LayoutParams para = window.getAttributes();
            para.width = (int)(GlobalVariable.ScreenW * 0.6);
            window.setAttributes(para);
            MainActivity.dialog.setCanceledOnTouchOutside(true);
            MainActivity.dialog.setCancelable(true);
            MainActivity.dialog.setContentView(dialog_view);
        });
        btn_cancel = GlobalVariable.activity.findViewById(R.id.btn_cancel);
        // In the pager, cancel returns to the grid instead of closing the gallery.
        btn_cancel.setOnClickListener(view-> enter(null));

        GlobalVariable.activity.runOnUiThread(()-> {
            btn_selectAll.setVisibility(View.GONE);
            LocalVariable.curGallerySet.listView.setVisibility(View.GONE);
            LocalVariable.curGallerySet.pager.setVisibility(View.VISIBLE);

            btn_upload.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.VISIBLE);
        });
    }
    /**
     * Leaves checkbox mode and hides the selection buttons; the grid adapter is touched only when
     * imgIsOpened is false and an adapter exists. The inner runOnUiThread is already on the UI
     * thread, so it runs at once.
     */
    private static void selectModeOff(){
        GlobalVariable.activity.runOnUiThread(()->{
            if (!imgIsOpened && LocalVariable.curGallerySet.galleryAdapter != null){
                LocalVariable.curGallerySet.galleryAdapter.CheckBoxOn = false;
                LocalVariable.curGallerySet.galleryAdapter.notifyDataSetChanged();
            }
            GlobalVariable.activity.runOnUiThread(()->{
                btn_delete.setVisibility(View.GONE);
                btn_upload.setVisibility(View.GONE);
                btn_selectAll.setVisibility(View.GONE);
                txt_title.setText(R.string.gallery_title);
            });
        });
    }

    /**
     * Rebinds each existing adapter of the current set to its view and reloads it from itemList.
     * The grid's selection is emptied on each call, so any add or delete clears it. The work is
     * posted to the UI thread, so this can be called from the background load.
     */
    private static void updateGallery(){
        GlobalVariable.activity.runOnUiThread(()-> {
            if (LocalVariable.curGallerySet.galleryAdapter != null){
                LocalVariable.curGallerySet.listView.setAdapter(LocalVariable.curGallerySet.galleryAdapter);
                LocalVariable.curGallerySet.galleryAdapter.selectedList.clear();
                LocalVariable.curGallerySet.galleryAdapter.refresh(LocalVariable.curGallerySet.itemList);
            }
            if (LocalVariable.curGallerySet.pagerAdapter != null){
                LocalVariable.curGallerySet.pager.setAdapter(LocalVariable.curGallerySet.pagerAdapter);
                LocalVariable.curGallerySet.pagerAdapter.update(LocalVariable.curGallerySet.itemList);
            }
        });
    }

    /**
     * Needs GlobalVariable.activity to have its content view, since each view is looked up from
     * it; the last line starts one background load per call.
     */
    public static void init(){
        layout_gallery = GlobalVariable.activity.findViewById(R.id.layout_gallery);

        btn_cancel = GlobalVariable.activity.findViewById(R.id.btn_cancel);
        btn_upload = GlobalVariable.activity.findViewById(R.id.btn_upload);
        btn_delete = GlobalVariable.activity.findViewById(R.id.btn_delete);
        btn_selectAll = GlobalVariable.activity.findViewById(R.id.btn_selectAll);

        txt_title = GlobalVariable.activity.findViewById(R.id.txt_setting_item);
        txt_path = GlobalVariable.activity.findViewById(R.id.txt_gallery_path);
        txt_img = GlobalVariable.activity.findViewById(R.id.txt_selectImg);
        txt_vid = GlobalVariable.activity.findViewById(R.id.txt_selectVideo);
        // Tapping a tab makes that set current before restyling, so toggleViewType reads the new
        // choice.
        txt_img.setOnClickListener(view ->{
            LocalVariable.curGallerySet = LocalVariable.GallerySet.IMAGE;
            toggleViewType();
        });
        txt_vid.setOnClickListener(view ->{
            LocalVariable.curGallerySet = LocalVariable.GallerySet.VIDEO;
            toggleViewType();
        });

        new GalleryActivity().execute();
    }
    /**
     * The chosen tab gets a white background with dark-gray text and the other tab the reverse.
     * Only the chosen set's grid is shown and both pagers are hidden, so switching tabs lands on
     * the grid.
     */
    static void toggleViewType(){
        GlobalVariable.activity.runOnUiThread(()-> {
            if (LocalVariable.curGallerySet == LocalVariable.GallerySet.IMAGE){
                txt_img.setTextColor(GlobalVariable.activity.getResources().getColor(R.color.darkgray));
                txt_img.setBackgroundColor(GlobalVariable.activity.getResources().getColor(R.color.white));
                txt_vid.setTextColor(GlobalVariable.activity.getResources().getColor(R.color.white));
                txt_vid.setBackgroundColor(GlobalVariable.activity.getResources().getColor(R.color.darkgray));
                txt_path.setText("path = "+ GlobalVariable.gallery_img_path);
                LocalVariable.GallerySet.VIDEO.listView.setVisibility(View.GONE);
                LocalVariable.GallerySet.VIDEO.pager.setVisibility(View.GONE);
                LocalVariable.GallerySet.IMAGE.listView.setVisibility(View.VISIBLE);
                LocalVariable.GallerySet.IMAGE.pager.setVisibility(View.GONE);
            } else {
                txt_img.setTextColor(GlobalVariable.activity.getResources().getColor(R.color.white));
                txt_img.setBackgroundColor(GlobalVariable.activity.getResources().getColor(R.color.darkgray));
                txt_vid.setTextColor(GlobalVariable.activity.getResources().getColor(R.color.darkgray));
                txt_vid.setBackgroundColor(GlobalVariable.activity.getResources().getColor(R.color.white));
                txt_path.setText("path = "+ GlobalVariable.gallery_vid_path);
                LocalVariable.GallerySet.IMAGE.listView.setVisibility(View.GONE);
                LocalVariable.GallerySet.IMAGE.pager.setVisibility(View.GONE);
                LocalVariable.GallerySet.VIDEO.listView.setVisibility(View.VISIBLE);
                LocalVariable.GallerySet.VIDEO.pager.setVisibility(View.GONE);
            }
        });
        // Both post their own UI work, which runs after the restyle above whether called from the
        // UI thread or the loader, leaving select mode off and the adapters refreshed for the new
        // set.
        selectModeOff();
        updateGallery();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.e(tag, "icon size: "+ GlobalVariable.thumbnail_w+"x"+GlobalVariable.thumbnail_h);
        LocalVariable.loadImage(GlobalVariable.gallery_img_path, LocalVariable.GallerySet.IMAGE,
                layout_gallery.findViewById(R.id.list_image),
                layout_gallery.findViewById(R.id.pager_image));
        LocalVariable.loadImage(GlobalVariable.gallery_vid_path, LocalVariable.GallerySet.VIDEO,
                layout_gallery.findViewById(R.id.list_video),
                layout_gallery.findViewById(R.id.pager_video));
        // Shows the grid of whichever set is current, once both sets are filled.
        toggleViewType();
        // ready is set only after loading and the first refresh, so an early enter() never sees
        // half-loaded sets. Under enter()'s lock, a request is either seen here or not made.
        synchronized (GalleryActivity.class) {
            ready = true;
            if (request) enter(null);
        }
        return null;
    }
}
