/*
 * Keeps one set of gallery state per media kind (IMAGE, VIDEO) and builds a set from a folder.
 * loadImage lists the folder, keeps non-empty .png, .jpg and .mp4 files newest first with a
 * thumbnail each, and then attaches a new GalleryAdapter and ViewPagerAdapter to the given views.
 * getIcon and calculateInSampleSize decode an image at reduced size into a thumbnail_w by
 * thumbnail_h bitmap.
 */
package com.evnedor.snakecamera.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evnedor.snakecamera.common.Function;
import com.evnedor.snakecamera.common.GlobalVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalVariable {

    public static GallerySet curGallerySet = GallerySet.IMAGE;

    LocalVariable() {
    }

    /**
     * As enum constants, IMAGE and VIDEO are single static instances. Their item list, adapters
     * and views are shared process-wide state that loadImage overwrites.
     */
    public enum GallerySet {
        IMAGE, VIDEO;

        List<GalleryItem> itemList = new ArrayList<>();
        GalleryAdapter galleryAdapter;
        ViewPagerAdapter pagerAdapter;
        RecyclerView listView;
        ViewPager pager;
    }


    public static class GalleryItem {

        public String name, path;
        /**
         * Null when no thumbnail could be made; the adapter then shows a placeholder.
         */
        public Bitmap bmp;

        GalleryItem(String name, String path, Bitmap bmp) {
            this.name = name;
            this.path = path;
            this.bmp = bmp;
        }
    }

    private static final String tag = "Gallery var";

    /**
     * File listing and decoding run on the calling thread, while view changes are posted to the UI
     * thread, so this can be called off the UI thread.
     */
    public static void loadImage(String path, GallerySet set, RecyclerView listView, ViewPager pager) {
        File[] fileList = new File(path).listFiles();
        List<File> files = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory, which here yields an
        // empty set.
        if (fileList != null && fileList.length != 0) {
            files = Arrays.asList(fileList);
        }
        if (files.size()!=0){
            // Newest files first
            Collections.sort(files, (t1, t2) -> Long.compare(t2.lastModified(), t1.lastModified()));
        }

        // The sets outlive the screen: a new start of it reloads them from the folders.
        set.itemList.clear();
        for (File file : files) {
            // Suffix matching is case-sensitive, so "a.JPG" is skipped.
            if (!file.getName().endsWith(".png") && !file.getName().endsWith(".jpg") && !file.getName().endsWith(".mp4"))
                continue;
            if (!file.exists() || file.length() == 0)
                continue;
            Bitmap bm = null;
            if (file.getName().endsWith(".png") || file.getName().endsWith(".jpg")) {
                bm = getIcon(file.getAbsolutePath());
            } else if (file.getName().endsWith(".mp4"))
                bm = Function.getMP4Thumbnail(file);

            set.itemList.add(new GalleryItem(file.getName(), file.getAbsolutePath(), bm));
        }
        // Logs kept items against all files in the folder.
        Log.e(tag, "loaded: " + path + ", size: " + set.itemList.size() + "/" + files.size());
        GlobalVariable.activity.runOnUiThread(() -> {
            listView.setHasFixedSize(true);
            listView.addItemDecoration(new DividerItemDecoration(GlobalVariable.activity, DividerItemDecoration.VERTICAL));
        });
        set.listView = listView;
        set.pager = pager;
        // A fresh adapter on each load, which also installs its touch listener on listView.
        set.galleryAdapter = new GalleryAdapter(set.listView);
        // Names containing ".xls" open in an outside app with the Excel MIME type. Other items
        // open in GalleryActivity unless an image is already open there.
        set.galleryAdapter.callback = item -> {
            if (!item.name.contains(".xls")) {
                if (!GalleryActivity.imgIsOpened)
                    GalleryActivity.enter(item);
            } else {
                File file = new File(item.path);
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");

                GlobalVariable.context.startActivity(intent);
                Log.e(tag, "open: "+item.name);
            }
        };
        set.galleryAdapter.useCheckBox = true;
        set.galleryAdapter.minLine = 1;
        set.galleryAdapter.maxLine = 2;
        GlobalVariable.activity.runOnUiThread(() -> {
            set.listView.setAdapter(set.galleryAdapter);
            set.listView.setLayoutManager(new LinearLayoutManager(GlobalVariable.context));
            set.pagerAdapter = new ViewPagerAdapter(set.pager);
            set.pager.setAdapter(set.pagerAdapter);
        });
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes downsampled
     * by a power of two.
     */
    public static Bitmap getIcon(String dir) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;//注意设置为true来获取图片的原比例大小的长和宽而不是bitmap的长和宽
        BitmapFactory.decodeFile(dir, opts);

        int ori_w = opts.outWidth;
        int ori_h = opts.outHeight;
        // Keeps the source aspect at thumbnail width. For example, a 4000x3000 image with a width
        // of 160 gives 160*3000/4000 = 120.
        int destbmpHeight = (int) (GlobalVariable.thumbnail_w * (float) opts.outHeight / opts.outWidth);
        int sampleSize = calculateInSampleSize(opts, GlobalVariable.thumbnail_w, destbmpHeight);
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;

        opts.inTargetDensity = 30;
        opts.outWidth = GlobalVariable.thumbnail_w;
        opts.outHeight = destbmpHeight;
        Bitmap bitmap = BitmapFactory.decodeFile(dir, opts);
        if (bitmap == null)
            return null;

        // Non-square images are stretched straight to thumbnail size. Square ones are scaled to
        // thumbnail width and centred vertically on black. For example, on a 160x120 thumbnail the
        // offset is (120-160)>>1 = -20, so 20 rows are cut from the top and bottom.
        if (ori_w != ori_h) {
            return Bitmap.createScaledBitmap(bitmap, GlobalVariable.thumbnail_w, GlobalVariable.thumbnail_h, true);
        }
        Bitmap outbmp = Bitmap.createBitmap(GlobalVariable.thumbnail_w, GlobalVariable.thumbnail_h, Bitmap.Config.ARGB_8888);
        Bitmap scaledbmp = Bitmap.createScaledBitmap(bitmap, GlobalVariable.thumbnail_w, destbmpHeight, true);
        Canvas canvas = new Canvas(outbmp);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(scaledbmp, 0, (GlobalVariable.thumbnail_h - destbmpHeight) >> 1, null);
        return outbmp;
    }

    /**
     * Doubles the factor while the half-size image divided by it still meets both requested sizes.
     * For example, 4000x3000 with 160x120 requested: halves 2000x1500 pass at 1, 2, 4 and 8, then
     * 125 < 160 at 16, so the result is 16, decoding to about 250x187.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原图片的高度
        final int height = options.outHeight;
        // 原图片的宽度
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算原图宽度和高度的一半
            final int halfH = height / 2;
            final int halfW = width / 2;
            while ((halfH / inSampleSize) >= reqHeight && (halfW / inSampleSize) >= reqWidth) {
                inSampleSize = inSampleSize << 1;
            }

        }
        return inSampleSize;
    }


}
