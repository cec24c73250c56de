/*
 * Encodes raw frames to H.264 on its own thread and writes them into an MP4 file. The constructor
 * sets up the encoder and muxer and starts the thread. Frames arrive through feedMediaCodecData,
 * while run drains the encoder output, starts the muxer on the first format change, and passes
 * each chunk to the listener and the muxer. After pause(), run releases the muxer and codec and
 * calls onFinish, so an instance records one file only.
 */
package com.evnedor.snakecamera.usb;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evnedor.snakecamera.common.GlobalVariable;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoRecorder extends Thread {
    private static final String tag = "VideoRecorder";

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 25;
    private static final float BPP = 0.25f;
    private final int mWidth, mHeight;
    final GlobalVariable.FileInfo fileInfo;
    int trackIndex;
    private final MediaCodec mMediaCodec;
    private final MediaMuxer mMuxer;
    private volatile boolean running, started=false;
    long lastPush = 0;
    private final ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    OnEncodeListener listener = null;

    public interface OnEncodeListener {
        void onEncodeResult(byte[] data, int offset, int length, long timestamp);
        void onFinish(GlobalVariable.FileInfo fileInfo);
    }

    public VideoRecorder(int width, int height, int rotate) throws IOException{
        super();
        mWidth = width;
        mHeight = height;
        fileInfo = GlobalVariable.getFilePath(".mp4");

        // Asks the media scanner to index the new path as video/mp4, with no completion callback.
        MediaScannerConnection.scanFile(GlobalVariable.context,
                new String[] { fileInfo.path }, new String[]{"video/mp4"},null);
        Log.e(tag, "create encoder");
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // The interval is in seconds, so a key frame comes at least every 10 seconds; the bit rate
        // is fixed at 1 Mbps.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(
                format,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        // From API 22 on, buffers are fetched by index, so these arrays stay null. Below that they
        // are taken once here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            outputBuffers = null;
            inputBuffers = null;
        }else{
            inputBuffers = mMediaCodec.getInputBuffers();
            outputBuffers = mMediaCodec.getOutputBuffers();
        }
        Bundle params = new Bundle();
        // Asks the encoder to make a sync frame as soon as possible.
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mMediaCodec.setParameters(params);

        Log.e(tag, "create MediaMuxer");
        try {
            mMuxer = new MediaMuxer(fileInfo.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // The started codec is released before the error is rethrown, so a failed constructor
            // leaves no running encoder.
            mMediaCodec.release();
            throw e;
        }
        // Must be set before the muxer starts, which happens later in run.
        mMuxer.setOrientationHint(rotate);
        // Set before start() so the loop does not exit on its first check.
        running = true;
        start();
    }

    public void setOnEncodeListener(OnEncodeListener listener) {
        this.listener = listener;
    }

    /**
     * Example: 640x480 gives 0.25*25*307200 = 1,920,000.
     */
    private int calcBitRate() {
        return (int) (BPP * FRAME_RATE * mWidth * mHeight);
    }

    /**
     * Only stops the loop. Teardown happens on the recorder thread once the current dequeue
     * returns.
     */
    public void pause() { running = false; }

    public void feedMediaCodecData(byte[] bytes){

        // Accepts a frame only if it is the first one or at least 50 ms after the last accepted
        // one; other frames are dropped. Example: last 1000, now 1049 is dropped, now 1050 is
        // accepted. This caps input at about 20 fps.
        if ((lastPush == 0 || System.currentTimeMillis() - (lastPush + 50)  >= 0)){
            lastPush = System.currentTimeMillis();
        }else{
            return;
        }

        int inputBufferIndex;
        try {
            // A timeout of 0 means the call does not wait, so a frame is dropped when no input
            // buffer is free. An IllegalStateException, for example after teardown, is handled the
            // same way.
            inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            inputBufferIndex = -1;
        }
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);

                inputBuffer.clear();
                // The frame must fit in the buffer's capacity, or put throws.
                inputBuffer.put(bytes);
                inputBuffer.clear();
            }else{
                inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(bytes);
                inputBuffer.clear();

            }
            // The presentation time is the queue time in microseconds, so spacing in the file
            // follows the actual feed times.
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, bytes.length, System.nanoTime() / 1000, 1);
        }
    }

    @Override
    public void run() {
        Log.e(tag, "start thread");
        super.run();
        int outputBufferIndex;
        while (running) {
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            byte[] outData = new byte[0];
            // Starts at width*height bytes and is swapped for a larger array when a chunk does not
            // fit. Example: 640x480 gives 307200.
            byte[] data = new byte[mWidth * mHeight];
            ByteBuffer outputBuffer;
            // Waits up to 10000 us (10 ms). Other negative results, such as try-again-later, match
            // no branch, so the loop simply polls again.
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
            Log.i(tag, "outputBufferIndex:" + outputBufferIndex);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mMediaCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (this) {
                    // The track is added only once the encoder reports its real output format. The
                    // started flag then gates writeSampleData and stop.
                    trackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
                    started = true;
                    mMuxer.start();
                }
            } else if (outputBufferIndex >= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // API >= 21
                    outputBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
                }else{
                    outputBuffer = outputBuffers[outputBufferIndex];
                }

                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset+bufferInfo.size);

                boolean sync = false;
                // A codec-config buffer without the sync flag is drained and released, never given
                // to the listener or the muxer. The muxer gets that data through the format passed
                // to addTrack.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    sync = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;

                    if (!sync) {
                        byte[] temp = new byte[bufferInfo.size];
                        outputBuffer.get(temp);
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex,false);
                        continue;
                    } else {
                        // outData is empty on every path, so the sync branch copies no prefix and
                        // reads the chunk at offset 0.
                        outData = new byte[0];
                    }
                }
                sync |= (bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME)!= 0;
                byte[] byteBufffer = new byte[bufferInfo.size+ outData.length ];
                if (byteBufffer.length > data.length ) data = byteBufffer;

                if ( sync ) {
                    System.arraycopy(outData, 0, data, 0, outData.length);
                    outputBuffer.get(data, outData.length, bufferInfo.size);
                }else{
                    outputBuffer.get(data, 0, bufferInfo.size);
                }

                // data may be longer than the reported length, and the timestamp is converted to
                // milliseconds.
                if (listener != null){
                    listener.onEncodeResult(data, 0,
                            sync ? (outData.length + bufferInfo.size): bufferInfo.size,
                            bufferInfo.presentationTimeUs/1000);
                }

                // The get calls above moved the position, so it is reset for the muxer to read the
                // chunk from its start.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset+bufferInfo.size);
                // Chunks that come before the format change reach the listener but are not written
                // to the file.
                if (started) mMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                mMediaCodec.releaseOutputBuffer(outputBufferIndex,false);

            }
        }

        // release MediaMuxer
        if (started) mMuxer.stop();
        mMuxer.release();
        Log.e(tag, "close muxer");
        // release MediaCodec
        mMediaCodec.stop();
        mMediaCodec.release();
        Log.e(tag, "close encoder");
        // Called on the recorder thread after the codec and muxer are released.
        if (listener != null) listener.onFinish(fileInfo);
    }

}
