/*
 * Shows a single picture in a zoomable PhotoView: the "imindex" extra, default 0, indexes the
 * shared MyApplication.listImage path list, and that file is decoded to a bitmap.
 */
package com.evnedor.snakecamera;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;

import com.evnedor.snakecamera.Utils.MyApplication;
import com.github.chrisbanes.photoview.PhotoView;

public class ShowPhotoActivity extends BaseActivity
{
   private GestureDetector gestureDetector;
   private PhotoView img;
    private int imageIndex;
    private String[] filepath;
    @Override
       protected void onCreate (Bundle savedInstanceState)
       {
           gestureDetector = null;
           imageIndex = 0;
           super.onCreate(savedInstanceState);
           setContentView(R.layout.activity_showphoto);
           imageIndex = getIntent().getIntExtra("imindex", 0);
           img = findViewById(R.id.imageview);
           System.out.println("<<<<<<<<<<<<<<<<<<<Not Find picture[" + imageIndex + "]");
           // The index must lie within listImage; BitmapFactory.decodeFile returns null for a file
           // it cannot decode.
           img.setImageBitmap(BitmapFactory.decodeFile(MyApplication.listImage.get(imageIndex)));
       }
}
