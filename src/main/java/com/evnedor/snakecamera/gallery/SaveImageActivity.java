/*
 * Saves the camera frame CamControl.frame to a new file as PNG or JPEG, and can first stamp the
 * current date and time into its bottom-right corner. Afterwards it either hands the file to the
 * media scanner and GalleryActivity, or deletes it if it is missing or empty. getSuitableTextSize
 * sets the size of the shared text paint, so it has to run before the stamp is measured and drawn.
 */
package com.evnedor.snakecamera.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.evnedor.snakecamera.common.CamControl;
import com.evnedor.snakecamera.common.CanvasPaint;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveImageActivity {
	private static final int quality = 100;
	private static final String tag = "SaveImageActivity";
	/**
	 * Set to true after each good save; nothing here sets it back to false.
	 */
	public static boolean photoSaved = false;
	/**
	 * Distance in pixels of the stamp from the right and bottom edges.
	 */
	static final float margin = 10;
	static boolean saveAsPNG = true;

	// Scales the watermark text so its width is a fixed share of the bitmap size
	static void getSuitableTextSize(int bmp_width) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(GlobalVariable.wmFormat, Locale.getDefault());
		String text = simpleDateFormat.format(new Date());
		CanvasPaint.txtPaint.setTextSize(CanvasPaint.smalltxtPx);
		Rect rect = new Rect();
		CanvasPaint.txtPaint.getTextBounds(text, 0, text.length(), rect);
		float textInPhoto = 0.45F, textInCanvas = CanvasPaint.smalltxtPx;
		// Scales linearly from a measurement at smalltxtPx. For example, a 4000 px wide bitmap and
		// a text measured 200 px wide at size 40 give 4000*40*0.45/200 = 360, making the text
		// about 1800 px wide.
		float targetTextSize = bmp_width * textInCanvas * textInPhoto / rect.width();
		CanvasPaint.txtPaint.setTextSize(targetTextSize);

	}


	public static void saveImage() {
		Log.e(tag, "writeImageToPNG()");

        GlobalVariable.FileInfo fileInfo = GlobalVariable.getFilePath(saveAsPNG ? ".png" : ".jpg");
		File file = new File(fileInfo.path);
		FileOutputStream fileOutput = null;
		try {
			if (GlobalVariable.addWatermark) {
				// Draws on the frame itself, so the stamp stays in CamControl.frame after the
				// save.
				Canvas canvas_mirror = new Canvas(CamControl.frame);
				getSuitableTextSize(CamControl.frame.getWidth());
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(GlobalVariable.wmFormat, Locale.getDefault());
				String text = simpleDateFormat.format(new Date());
				Rect rect = new Rect();
				CanvasPaint.txtPaint.getTextBounds(text, 0, text.length(), rect);
				// The baseline sits margin plus one text height above the bottom edge. x is taken
				// from the right edge, so where the text ends up depends on txtPaint's alignment.
				canvas_mirror.drawText(text, canvas_mirror.getWidth() - margin, canvas_mirror.getHeight() - margin - rect.height(), CanvasPaint.txtPaint);
			}
			fileOutput = new FileOutputStream(file);
			Log.i(tag, "frame: "+ CamControl.frame.getWidth()+"x"+CamControl.frame.getHeight() );
			// PNG is lossless, so quality only matters for JPEG.
			CamControl.frame.compress(saveAsPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, fileOutput);

			Log.e(tag, "photo saved: " + fileInfo.path);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "save photo error: " + e.toString());
		} finally {
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(tag, "close stream error: " + e.toString());
				}
			}
			// Checked after the stream is closed. Any failure that left no file or an empty one is
			// reported and the file is deleted; a file that is non-empty counts as saved.
			if (!file.exists() || file.length() == 0) {

				try {
					MainActivity.showToast("new photo " + fileInfo.path + " is broken");
					file.delete();
					Log.e(tag, "delete broken photo: " + (!file.exists() ? "success" : "fail"));
					MainActivity.showToast("delete broken photo: " + (file.exists() ? "fail" : "success"));
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(tag, "clear broken image failed: " + e.toString());
				}
			} else {
				SaveImageActivity.photoSaved = true;
				// The scan follows the written file, under the type it was written as.
				MediaScannerConnection.scanFile(
						GlobalVariable.context, new String[]{fileInfo.path},
						new String[]{saveAsPNG ? "image/png" : "image/jpeg"}, null);
				GalleryActivity.addItem(file);
				MainActivity.showToast("photo saved: " + fileInfo.path);
			}
		}
	}
}
