package com.evnedor.snakecamera.fragement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.ShowPhotoActivity;
import com.evnedor.snakecamera.Utils.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files of DCIM/SnakeCamera/photo, newest first, each row with a small thumbnail and
 * the file name. A tap opens the photo in ShowPhotoActivity ("imindex" is its index in
 * MyApplication.listImage, which holds the listed paths in list order). A long press toggles the
 * row's selection, kept in MyApplication.listBean; DeleteInter is told whether anything is
 * selected so the delete/cancel menu follows. VideoListFragement reuses this list for the video
 * folder through the protected methods.
 */
public class ImageListFragement extends Fragment
{
    /** Told true when an item is selected and false when the selection becomes empty. */
    public interface DeleteInter
    {
        void isShowMenu(boolean flage);
    }

    private static final int THUMB_SIZE = 96;
    private static final int SELECTED_COLOR = 0xFF9E9E9E;
    private final List<File> files = new ArrayList<>();
    private FileAdapter adapter;
    private DeleteInter deleteInter;

    public void setDeleteInter(DeleteInter deleteInter)
    {
        this.deleteInter = deleteInter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_filelist, container, false);
        ListView listView = view.findViewById(R.id.lv_files);
        listView.setEmptyView(view.findViewById(R.id.tv_files_empty));
        loadFiles();
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> openFile(position, files.get(position)));
        listView.setOnItemLongClickListener((parent, v, position, id) -> {
            File file = files.get(position);
            if (!MyApplication.listBean.remove(file)) { MyApplication.listBean.add(file); }
            adapter.notifyDataSetChanged();
            showMenu(!MyApplication.listBean.isEmpty());
            return true;
        });
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // listBean is shared by both tabs: a selection does not outlive its list.
        cancleSelect();
        super.onDestroyView();
    }

    /** Deletes the selected files from disk and their rows, then clears the selection. */
    public void deleteAll()
    {
        for (File file : MyApplication.listBean)
        {
            if (files.contains(file) && (file.delete() || !file.exists())) { files.remove(file); }
        }
        MyApplication.listBean.clear();
        onFilesListed(files);
        if (adapter != null) { adapter.notifyDataSetChanged(); }
        showMenu(false);
    }

    /** Clears the selection. */
    public void cancleSelect()
    {
        MyApplication.listBean.clear();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
        showMenu(false);
    }

    /** The folder under DCIM/SnakeCamera that this list shows. */
    protected String folderName()
    {
        return "photo";
    }

    /** Called with the rows whenever they change: the photo list mirrors them into listImage. */
    protected void onFilesListed(List<File> list)
    {
        MyApplication.listImage.clear();
        for (File file : list) { MyApplication.listImage.add(file.getAbsolutePath()); }
    }

    protected void openFile(int position, File file)
    {
        Intent intent = new Intent(getActivity(), ShowPhotoActivity.class);
        intent.putExtra("imindex", position);
        startActivity(intent);
    }

    /** Shows a thumbnail decoded at a reduced size (inSampleSize). */
    protected void showIcon(ImageView imageView, File file)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) { sample *= 2; }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap != null) { imageView.setImageBitmap(bitmap); }
        else { imageView.setImageResource(android.R.drawable.ic_menu_gallery); }
    }

    private void loadFiles()
    {
        files.clear();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/SnakeCamera/" + folderName());
        File[] found = dir.listFiles();
        if (found != null)
        {
            for (File file : found) { if (file.isFile()) { files.add(file); } }
        }
        // Newest first; files of the same time by name, later names first.
        Collections.sort(files, (a, b) -> {
            int byTime = Long.compare(b.lastModified(), a.lastModified());
            return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
        });
        onFilesListed(files);
    }

    private void showMenu(boolean show)
    {
        if (deleteInter != null) { deleteInter.isShowMenu(show); }
    }

    private class FileAdapter extends BaseAdapter
    {
        @Override
        public int getCount() { return files.size(); }

        @Override
        public Object getItem(int position) { return files.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
            }
            File file = files.get(position);
            ((TextView) convertView.findViewById(R.id.tv_file_name)).setText(file.getName());
            showIcon(convertView.findViewById(R.id.img_file_thumb), file);
            convertView.setBackgroundColor(MyApplication.listBean.contains(file) ? SELECTED_COLOR : Color.TRANSPARENT);
            return convertView;
        }
    }
}
