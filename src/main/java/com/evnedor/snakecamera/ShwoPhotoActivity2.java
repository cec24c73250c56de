/*
 * Pages through every image path in MyApplication.listImage with a ViewPager; MyAdapter builds one
 * ImageView per page from the path at that position and removes it when the pager drops the page.
 */
package com.evnedor.snakecamera;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnedor.snakecamera.Utils.MyApplication;

public class ShwoPhotoActivity2 extends BaseActivity {
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showphoto2);
        viewPager = findViewById(R.id.viewPager);
        // 给ViewPager设置适配器
        viewPager.setAdapter(new MyAdapter());
        // The offscreen limit set next keeps two pages on each side of the current one, so up to
        // five decoded images are held at once; the later setCurrentItem(0) runs after this and is
        // the call that sets the opening page.
        viewPager.setCurrentItem(2);//设置首页面为第三页
        // 设置ViewPage缓存界面数（左右各缓存多少页面）
        viewPager.setOffscreenPageLimit(2);
        // 当View Pager切换页面时的回调
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 当页面处于滚动状态的时候
            }

            @Override
            public void onPageSelected(int position)
            {
                // 当页面选中时
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // 当页面滑动状态改变的时候
                // 0 -空闲 1- 被拖动 2- 滚动释放
            }
        });
        viewPager.setCurrentItem(0);
    }

    // 给ViewPager设置适配器
    private class MyAdapter extends PagerAdapter {
        @Override
        // 返回图片的数量
        public int getCount() {
            // The count is read from the shared list each time the pager asks.
            return MyApplication.listImage.size();
        }

        /**
         * Each call decodes the file at full size into a new ImageView and adds it to the
         * container; the view itself is returned as the page key.
         */
        @Override
        // instantiateItem：每当需要显示的界面不在缓存中时，动态创建一个
        public Object instantiateItem(ViewGroup container, int position)
        {
            // 创建图片缓存界面
            ImageView imageView = new ImageView(ShwoPhotoActivity2.this);
            // 给图片缓存界面设图片
            imageView.setImageBitmap(BitmapFactory.decodeFile(MyApplication.listImage.get(position)));

            // 给ViewPager添加图片缓存界面
            container.addView(imageView);

            return imageView;
        }

        @Override
        // 判断object和view(就是instantiateItem初始化的界面)是不是对应的
        public boolean isViewFromObject(View v, Object obj) {
            // Identity is enough because instantiateItem returns the view itself as the key.
            return (v == obj);
        }
        @Override
        // 当界面不需要显示的时候，会把界面对象移除ViewPager
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView from instantiateItem once a page falls outside the offscreen
            // limit.
            container.removeView((View) object);
        }

    }
}
