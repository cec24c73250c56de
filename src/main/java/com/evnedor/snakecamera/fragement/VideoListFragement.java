package com.evnedor.snakecamera.fragement;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evnedor.snakecamera.R;

import java.io.File;
import java.util.List;

/**
 * The same list as ImageListFragement (selection, deleteAll, cancleSelect, DeleteInter) over
 * DCIM/SnakeCamera/video. A tap hands the video to a player app.
 */
public class VideoListFragement extends ImageListFragement
{
    @Override
    protected String folderName()
    {
        return "video";
    }

    @Override
    protected void onFilesListed(List<File> list)
    {
        // Videos are not part of listImage.
    }

    @Override
    protected void openFile(int position, File file)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // a file:// uri may not leave the app (FileUriExposedException from API 24): hand over a content:// one
        intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file), "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(getActivity(), R.string.filelist_no_player, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void showIcon(ImageView imageView, File file)
    {
        imageView.setImageResource(android.R.drawable.ic_media_play);
    }
}
