/*
 * Drives a ViewPager of gallery pages. The constructor attaches the adapter and a page listener,
 * update swaps in a new item list on the UI thread, and instantiateItem builds either an image
 * page or a video page with its own seek bar, play icon and tap toggle. cur_item tracks the page
 * the user is on and is moved by page selection, setOnSelect and delete; delete also removes the
 * entry from curGallerySet. Because getItemPosition answers POSITION_NONE, each
 * notifyDataSetChanged discards and rebuilds every page. playState and the touch debounce flag are
 * shared by all video pages rather than kept per page.
 */
package com.evnedor.snakecamera.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.gallery.LocalVariable.GalleryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.evnedor.snakecamera.common.Function.milliSecondsToTimer;
import static com.evnedor.snakecamera.common.GlobalVariable.activity;
import static com.evnedor.snakecamera.common.GlobalVariable.context;
import static com.evnedor.snakecamera.gallery.LocalVariable.curGallerySet;

/**
 * Shows each GalleryItem as one page. Names ending in .png or .jpg (the gallery's image files) get
 * an image page and names ending in .mp4 get a video page with a seek bar. Only the name suffix decides this, and the check is
 * case-sensitive.
 */
class ViewPagerAdapter extends PagerAdapter {
    String tag = "ViewPagerAdapter";
    /**
     * The page the user is on. onPageSelected, setOnSelect and delete set it, and getSelectedItem
     * and delete read it.
     */
    GalleryItem cur_item;
    /**
     * update stores the caller's list by reference without copying. When that list is
     * curGallerySet.itemList, both removals in delete act on one list, and the second finds
     * nothing to remove.
     */
    List<GalleryItem> itemList = new ArrayList<>();
    ViewPager mViewPager;
    LayoutInflater mLayoutInflater;
    static final int PAUSE = 0;
    static final int PLAY = 1;
    static final int IDLE = -1;
    /**
     * Static, so it is one value for every video page. Building a page or preparing a video sets
     * IDLE, a tap that starts playback sets PLAY, and a pausing tap or completion sets PAUSE.
     * onStopTrackingTouch reads it to decide whether the bar fades.
     */
    static int playState = IDLE;
    ViewPager.OnPageChangeListener  pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            cur_item = itemList.get(position);
            Toast.makeText(context, cur_item.name, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if(state == ViewPager.SCROLL_STATE_DRAGGING) { //pause the current video once the user starts dragging
                try {
                    // If no child has focus, or the focused page is an image page with no
                    // VideoView, the lookup or pause throws and the catch swallows it.
                    View view = mViewPager.getFocusedChild();
                    VideoView video = view.findViewById(R.id.VideoView);
                    video.pause();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private VelocityTracker mVelocityTracker = null;
    /**
     * Set by a down that toggles playback. It is cleared 100 ms later by mHandler, or at once when
     * a video completes.
     */
    private boolean bVideoIsBeingTouched = false;
    /**
     * Handler() binds to the looper of the thread that builds the adapter; it runs the 100 ms flag
     * reset.
     */
    private final Handler mHandler = new Handler();

    public ViewPagerAdapter(final ViewPager viewPager) {
        mViewPager = viewPager;
        // The adapter is attached while itemList is still empty, so the pager shows no pages until
        // update supplies items.
        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(pageChangeListener);
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public GalleryItem getSelectedItem() {return cur_item;}

    public GalleryItem getItem(int pos) {return itemList.get(pos);}

    /**
     * The swap and notifyDataSetChanged are posted to the UI thread because the pager reads
     * itemList and rebuilds its pages there.
     */
    public void update(final List<GalleryItem> itemListS){
        activity.runOnUiThread(() ->{
            itemList = itemListS;
            notifyDataSetChanged();
        });
    }
    /* returns true when no items are left; a file the system refuses to delete keeps its page */
    public boolean delete() {
        // The index is taken before removal so that a neighbour can become the selection
        // afterwards.
        int index = itemList.indexOf(cur_item);
        File file = new File(cur_item.path);
        // A file that is already gone is not an error: its entry is still dropped from both lists.
        if(file.exists()){
            try {
                // A false result is turned into an exception so one catch handles both failure
                // kinds and returns before any list is changed.
                if (!file.delete()) throw new SecurityException("refused");
                Log.e(tag, "deleted: " + file.getName());
            } catch(Exception e){
                Log.e(tag,"delete file("+file.getName()+") fail: "+e.toString());
                return false;
            }
        }

        curGallerySet.itemList.remove(cur_item);
        itemList.remove(cur_item);
        notifyDataSetChanged();
        if(itemList.size() != 0) {
            // With 3 items, deleting index 2 leaves size 2, and 2 >= 2 clamps to 1. Deleting index
            // 0 keeps 0, which is now the former second item.
            index = index >= itemList.size() ? itemList.size()-1:index;
            cur_item = itemList.get(index);
            return false;
        } else
            return true;
    }

    public void setOnSelect(int index){
        cur_item = itemList.get(index);
        // indexOf returns the first equal item, which is index itself unless an equal item sits
        // earlier in the list.
        mViewPager.setCurrentItem(itemList.indexOf(cur_item));
        Log.e(tag,String.format("viewpage onselect: %s(%d)",cur_item.name, itemList.indexOf(cur_item)));
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int loc) {
        final GalleryItem item = getItem(loc);
        View itemView = null;
        try {
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
                mVelocityTracker = null;
            }
        } catch (Exception e){}
        // The suffix test is case-sensitive, as described above the class.
        if(item.name.endsWith(".png") || item.name.endsWith(".jpg")) {
            itemView = mLayoutInflater.inflate(R.layout.item_gallery_slide, container, false);
            ImageView imageView = itemView.findViewById(R.id.imageViewMain);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Glide loads the file asynchronously, so the page is added before the bitmap arrives.
            Glide.with(context).load(item.path).into(imageView);
            container.addView(itemView);
        }else if(item.name.endsWith(".mp4")) {
            itemView = mLayoutInflater.inflate(R.layout.popup_video_player, container, false);
            final SeekBar seekBar = itemView.findViewById(R.id.video_seekBar);
            final TextView tv_video_time = itemView.findViewById(R.id.tv_video_time);
            final VideoView videoView = itemView.findViewById(R.id.VideoView);

            // The retriever only probes the file. If opening it or reading its duration throws,
            // the video counts as broken. The extracted duration is discarded; the seek bar takes
            // its length from the VideoView once it is prepared.
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            //Get Video length.
            File videoComplete = new File(item.path);
            try {
                retriever.setDataSource(context, Uri.fromFile(videoComplete));
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                retriever.release();
            } catch (Exception e){
                e.printStackTrace();
                try { retriever.release(); } catch (Exception ignored) {}
                Log.e(tag,"broken video: "+e.toString());
                // The broken file is removed from disk right away, and the log records whether it
                // is really gone.
                videoComplete.delete();
                Log.e(tag,"delete broken video: "+ ( !videoComplete.exists()?"success":"fail"));
                // Dropped after the pager has built its pages: removing it now shrinks the list under populate.
                mViewPager.post(() -> {
                curGallerySet.itemList.remove(item);
                // This rebuilds every page from curGallerySet.itemList, which no longer holds the
                // broken item.
                update(curGallerySet.itemList);
                });
            }
            Log.i("Test", "video path:" + item.path );
            videoView.setVideoPath(item.path);
            // Each video page starts stopped; playback begins only on a tap.
            videoView.pause();

            // Because playState is static, building any page, including a neighbour the pager
            // builds ahead of time, resets it for all pages.
            playState = IDLE;
            //Configure stopVideo seekbar
            final Runnable run = new Runnable() {
                public void run() {
                    if(seekBar != null)
                        if(videoView.getDuration() !=videoView.getCurrentPosition())
                            seekBar.setProgress(videoView.getCurrentPosition());
                    if(seekBar != null && videoView.isPlaying())
                        seekBar.postDelayed(this, 10);
                }
            };
            videoView.setOnPreparedListener(mp -> {
                Log.e(tag, "video seekbar onPrepared");
                playState = IDLE;
                // The bar's max is the duration in milliseconds, so progress, seekTo and the time
                // label all use milliseconds.
                seekBar.setMax(videoView.getDuration());
                seekBar.setProgress(0);
                tv_video_time.setText(milliSecondsToTimer(videoView.getDuration()));
                Log.e(tag,"show length: "+milliSecondsToTimer(videoView.getDuration()));
            });

            SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set by run also lands here but with fromUser false, so during
                    // playback only the time label follows the position.
                    if (fromUser) {
                        videoView.seekTo(progress);
                        seekBar.setAlpha(1);
                    }
                    tv_video_time.setText(milliSecondsToTimer(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The bar fades only while playing; a paused video keeps it shown.
                    if (playState == PLAY) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && seekBar.isAnimating()) {
                            seekBar.clearAnimation();
                        }
                        seekBar.setAlpha(1);
                        // Alpha goes from 1 to 0 after a 500 ms delay, over 1000 ms. Visibility
                        // stays VISIBLE, so the faded bar still takes touches.
                        seekBar.animate().alpha(0).setStartDelay(500).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                seekBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            };
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            //click -> pause/resume
            itemView.findViewById(R.id.play_icon_inside).setVisibility(View.VISIBLE);
            // The alias lets the listeners below reach this page's play icon.
            View videoLayout = itemView;
            View.OnTouchListener touchListener = (v, event) -> {
                Log.e(tag,"video onTouch");
                // Every touch event (down, move, up) lands here, and only a down toggles play, so
                // one tap toggles once however long the finger stays. The flag also ignores a
                // further down for 100 ms. The flag is shared by all pages.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !bVideoIsBeingTouched) {
                    bVideoIsBeingTouched = true;
                    Log.e(tag,"if video onTouch");
                    if(videoView.isPlaying()){
                        Log.e(tag,"video pause");
                        videoView.pause();
                        playState = PAUSE;
                        videoLayout.findViewById(R.id.play_icon_inside).setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && seekBar.isAnimating()) {
                            seekBar.clearAnimation();
                        }
                        seekBar.setVisibility(View.VISIBLE);
                        seekBar.setAlpha(1);
                    } else {
                        Log.e(tag,"video resumePreview");
                        videoView.start();
                        playState = PLAY;
                        videoLayout.findViewById(R.id.play_icon_inside).setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && seekBar.isAnimating()) {
                            seekBar.clearAnimation();
                        }
                        seekBar.setAlpha(1);
                        seekBar.animate().alpha(0).setStartDelay(500).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                Log.e(tag, "animation end");
                                seekBar.setVisibility(View.VISIBLE);
                            }
                        });
                        // Polling starts 50 ms after start(); from then on run keeps itself going
                        // while isPlaying is true.
                        seekBar.postDelayed(run, 50);
                    }
                    mHandler.postDelayed(() -> {
                        bVideoIsBeingTouched = false;
                        Log.e(tag,"video playing " + videoView.isPlaying());
                    }, 100);
                }
                // Returning true consumes every event, so the VideoView's own touch handling never
                // runs.
                return true;
            };
            videoView.setOnTouchListener(touchListener);
            videoView.setOnCompletionListener(mp -> {
                Log.e(tag,"video playing end");
                playState = PAUSE;
                // Clearing the flag lets the next tap restart playback without waiting out the 100
                // ms delay.
                bVideoIsBeingTouched = false;
                seekBar.setProgress(0);
                seekBar.setAlpha(1);
                videoLayout.findViewById(R.id.play_icon_inside).setVisibility(View.VISIBLE);
                // After completion the label shows the full length again, matching a freshly
                // prepared page.
                tv_video_time.setText(milliSecondsToTimer(videoView.getDuration()));
                Log.e(tag,"show length: "+milliSecondsToTimer(videoView.getDuration()));
            });
            container.addView(itemView);
        }
        return itemView;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page counts as stale, so update, delete and the broken-video removal rebuild all
        // visible pages, and each rebuilt video page starts stopped.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key object is the page view that instantiateItem returned.
        return view == object;
    }
}
