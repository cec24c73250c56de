/*
 * Browses captured files in two tabs, swapping an image-list fragment and a video-list fragment
 * into the filelistfrage container. The field type records which tab is showing (1 image, 2 video)
 * so menu and back actions reach the visible fragment. Each fragment reports through a DeleteInter
 * callback whether its selection is active, and the activity shows or hides every item of the
 * delete menu to match. Leaving by the home button, or by back with no selection, opens
 * LiveViewActivity and finishes this one, and destruction clears the shared
 * MyApplication.listBean.
 */
package com.evnedor.snakecamera;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evnedor.snakecamera.Utils.MyApplication;
import com.evnedor.snakecamera.fragement.ImageListFragement;
import com.evnedor.snakecamera.fragement.VideoListFragement;

public class FileListActivity extends FragmentActivity implements View.OnClickListener
{
    private FragmentManager fragmentManager;
    /**
     * Replaced with a new transaction before each swap, because a committed transaction cannot be
     * committed again.
     */
    private FragmentTransaction fragmentTransaction;
    private ImageListFragement imageFragement;
    private VideoListFragement videoFragement;
    private TextView tab_image;
    private TextView tab_video;
    /**
     * Stays -1 until onCreate shows the image tab; the menu and back handlers compare it against 1
     * and 2.
     */
    private int type = -1;
    /**
     * Kept from onCreateOptionsMenu so the callbacks can toggle its items; null until the menu is
     * first created.
     */
    private Menu deleteMenu = null;
    private TextView tv_path;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filelist);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.title_back));
        fragmentManager = getSupportFragmentManager();
        tab_image = findViewById(R.id.tab_image);
        tab_video = findViewById(R.id.tab_video);
        tab_image.setOnClickListener(this);
        tab_video.setOnClickListener(this);
        fragmentTransaction = fragmentManager.beginTransaction();
        // The image tab is the starting view: its fragment is created, wired to the menu toggles
        // and committed, and its tab button is disabled so it cannot be picked again.
        if (imageFragement == null)
        {
            imageFragement = new ImageListFragement();
            imageFragement.setDeleteInter(new ImageListFragement.DeleteInter()
            {
                @Override
                public void isShowMenu(boolean flage)
                {
                    if (flage){ showEditMenu();}else{ hiddenEditMenu(); } } });
        }
        fragmentTransaction.replace(R.id.filelistfrage, imageFragement);
        fragmentTransaction.commit();
        tab_image.setEnabled(false);
        type = 1;
        tv_path= findViewById(R.id.tv_path);

    }
    @Override
    public void onClick(View view)
    {
        // Each click gets a fresh transaction; an unknown id still commits it with no change.
        fragmentTransaction = fragmentManager.beginTransaction();
        switch (view.getId())
        {
            case R.id.tab_image:
                // Fragments are created once and reused on later switches, while the callback is
                // set again each time the tab is chosen.
                if (imageFragement == null){ imageFragement = new ImageListFragement(); }
                fragmentTransaction.replace(R.id.filelistfrage, imageFragement);
                tab_image.setTextColor(Color.GRAY);
                tab_image.setBackgroundColor(Color.WHITE);
                tab_video.setTextColor(Color.WHITE);
                tab_video.setBackgroundColor(Color.GRAY);
                // Disabling the tab being shown keeps a second click from replacing the fragment
                // with itself; the other tab is enabled again.
                tab_image.setEnabled(false);
                tab_video.setEnabled(true);
                type = 1;
                imageFragement.setDeleteInter(new ImageListFragement.DeleteInter()
                {
                    @Override
                    public void isShowMenu(boolean flage) { if (flage){ showEditMenu(); }else{ hiddenEditMenu(); } }});
                tv_path.setText("path = ~/DCIM/SnakeCamera/photo");
                break;
            case R.id.tab_video:
                if (videoFragement == null){ videoFragement = new VideoListFragement();  }
                fragmentTransaction.replace(R.id.filelistfrage, videoFragement);
                tab_image.setTextColor(Color.WHITE);
                tab_image.setBackgroundColor(Color.GRAY);
                tab_video.setTextColor(Color.GRAY);
                tab_video.setBackgroundColor(Color.WHITE);
                tab_image.setEnabled(true);
                tab_video.setEnabled(false);
                type = 2;
                // The video fragment takes the same ImageListFragement.DeleteInter type, so one
                // callback shape serves both tabs.
                videoFragement.setDeleteInter(new ImageListFragement.DeleteInter()
                {
                    @Override
                    public void isShowMenu(boolean flage){ if (flage){ showEditMenu(); }else{ hiddenEditMenu(); } }});
                tv_path.setText("path = ~/DCIM/SnakeCamera/video");

                break;
            default:
                break;
        }
        fragmentTransaction.commit();
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                Intent intent = new Intent();
                intent.setClass(this, LiveViewActivity.class);
                startActivity(intent);
                finish();
                return true;
            case R.id.action_deleteall:
                // Only the fragment matching type is called, so a fragment kept from the other tab
                // is left alone.
                if (type==1&&imageFragement!=null){ imageFragement.deleteAll(); }
                if (type==2&&videoFragement!=null){ videoFragement.deleteAll(); }
                return true;
            case R.id.action_cancle:
                if (type==1&&imageFragement!=null){imageFragement.cancleSelect();}
                if (type==2&&videoFragement!=null){videoFragement.cancleSelect();}
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy ()
    {
        // MyApplication.listBean is app-wide shared state; it is emptied here whenever it exists.
        if (MyApplication.listBean!=null){
            MyApplication.listBean.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        deleteMenu = menu;
        getMenuInflater().inflate(R.menu.deleteall, menu);
        // Items start hidden and disabled and appear only once a fragment reports an active
        // selection.
        hiddenEditMenu();
        return super.onCreateOptionsMenu(menu);
    }
    private void hiddenEditMenu(){
        // The callbacks can run before the menu exists, so nothing is toggled until deleteMenu is
        // set.
        if (deleteMenu != null) {
            for (int i = 0; i < deleteMenu.size(); i++) {
                deleteMenu.getItem(i).setVisible(false);
                deleteMenu.getItem(i).setEnabled(false);
            }
        }
    }
    private void showEditMenu(){
        if (deleteMenu != null) {
            for (int i = 0; i < deleteMenu.size(); i++) {
                deleteMenu.getItem(i).setVisible(true);
                deleteMenu.getItem(i).setEnabled(true);
            }
        }
    }
    @Override
    public void onBackPressed() {
        if (deleteMenu.getItem(0) != null) {
            // Visibility of the first menu item stands in for selection mode: with items showing,
            // back cancels the current fragment's selection and hides the menu; otherwise it
            // leaves the same way the home button does.
            if(deleteMenu.getItem(0).isVisible()){
                if (imageFragement != null&&type==1) { imageFragement.cancleSelect();}
                if (videoFragement != null&&type==2) {videoFragement.cancleSelect(); }
                hiddenEditMenu();
            }else{
                Intent intent = new Intent();
                intent.setClass(this, LiveViewActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
