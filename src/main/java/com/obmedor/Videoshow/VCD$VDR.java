package com.obmedor.Videoshow;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

// Video renderer that decodes with a MediaCodec decoder into a SurfaceTexture.
public class VCD$VDR implements SurfaceTexture.OnFrameAvailableListener, VCD$IVideoRenderer {
    public VCD$VDR(MediaExtractor oVideoMediaExtractor, int iPlaybackSpeedMultiplier, int iTrimStartTimeMS, int iTrimEndTimeMS, int iFrameWait) {
        m_oVideoMediaExtractor = oVideoMediaExtractor;
        m_lTrimStartTimeUs = (long) iTrimStartTimeMS * 1000L;
        m_lTrimEndTimeUs = (long) iTrimEndTimeMS * 1000L;
        m_fLoop = (2 != iPlaybackSpeedMultiplier);
        m_fAwaitFrame = (iFrameWait != 0);
        // Selects the first track whose MIME type starts with video/. Later lines read its format,
        // so one must exist.
        for (int iTrack = 0; iTrack < m_oVideoMediaExtractor.getTrackCount(); ++iTrack) {
            MediaFormat oFormat = m_oVideoMediaExtractor.getTrackFormat(iTrack);
            String strMimeType = oFormat.getString(MediaFormat.KEY_MIME);
            if (strMimeType.startsWith("video/")) {
                m_oVideoMediaExtractor.selectTrack(iTrack);
                m_oVideoInputFormat = oFormat;
                break;
            }
        }
        updateSizeFromFormat(m_oVideoInputFormat);
        m_lVideoDurationUs = m_oVideoInputFormat.getLong(MediaFormat.KEY_DURATION);
        // A start past the duration falls back to the media start. An end at or before the start,
        // or at or past the duration, becomes -1, meaning no end trim.
        if (m_lTrimStartTimeUs >= m_lVideoDurationUs) {
            m_lTrimStartTimeUs = 0L;
        }
        if (m_lTrimStartTimeUs >= m_lTrimEndTimeUs || m_lTrimEndTimeUs >= m_lVideoDurationUs) {
            m_lTrimEndTimeUs = -1L;
        }
        m_lRangeDurationUs = (((m_lTrimEndTimeUs <= 0L) ? m_lVideoDurationUs : m_lTrimEndTimeUs) - m_lTrimStartTimeUs);
        Matrix.setIdentityM(m_rTransformMatrix, 0);
        initializeGL(); // creates m_oSurfaceTexture and m_iTextureID
        m_oSurface = new Surface(m_oSurfaceTexture);
        try {
            // Set before the decoder calls so that cleanupDecoder on failure clears it, and
            // drawFrame then never decodes.
            m_fDecoding = true;
            mediaExtractorSeekTo(m_lTrimStartTimeUs, "init");
            m_oVideoDecoder = MediaCodec.createDecoderByType(m_oVideoInputFormat.getString(MediaFormat.KEY_MIME));
            m_oVideoDecoder.configure(m_oVideoInputFormat, m_oSurface, null, 0);
            m_oVideoDecoder.start();
        } catch (Exception oException) {
            VCD.reportException(oException);
            cleanupDecoder();
        }
    }

    protected void mediaExtractorSeekTo(long lSyncSeekTimeUN, String strCallingFunction) {
        timerStart();
        m_oVideoMediaExtractor.seekTo(lSyncSeekTimeUN, getMediaExtractorSeekMode());
        timerEnd("mediaExtractorSeekTo (" + strCallingFunction + ")");
        m_oVideoMediaExtractor.getSampleTime();
    }

    /**
     * Seeks land on a sync frame at or before the time. Frames between it and the target are
     * decoded and dropped in advanceVideoSource.
     */
    protected int getMediaExtractorSeekMode() {
        return MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
    }

    protected void timerStart() {
        m_lTimerStartTime = System.nanoTime();
    }

    protected void timerEnd(String strName) {
        m_lTimerEndTime = System.nanoTime();
    }

    /**
     * Feeds at most one input sample, then takes at most one output buffer and returns; it also
     * returns at decoder end of stream. Any exception tears down the decoder and extractor.
     */
    protected void advanceVideoSource(long lTargetTimeUN) {
        if (m_oVideoDecoder == null) {
            return;
        }
        try {
            ByteBuffer[] rDecoderInputBuffers = m_oVideoDecoder.getInputBuffers();
            outputBuffersLoop:
            while (true) {
                m_oVideoDecoder.getOutputBuffers();
                while (!m_fVideoDecoderEOS) {
                    while (true) {
                        if (m_fVideoMediaExtractorEOS) {
                            break;
                        }
                        int iDecoderInputBufferIndex = m_oVideoDecoder.dequeueInputBuffer(DEFAULT_DECODER_TIMEOUT_USEC);
                        if (iDecoderInputBufferIndex >= 0) {
                            ByteBuffer oDecoderInputBuffer = rDecoderInputBuffers[iDecoderInputBufferIndex];
                            int iChunkSize = m_oVideoMediaExtractor.readSampleData(oDecoderInputBuffer, 0);
                            long lSampleTimeUN = 0L;
                            if (iChunkSize < 0) {
                                Log.i(TAG, "Video Media Extractor EOS.");
                            } else {
                                lSampleTimeUN = m_oVideoMediaExtractor.getSampleTime();
                            }
                            // Wraps on extractor end or on a sample past the trim end. Once an
                            // offset is pending in this drawFrame call, the trim-end test is off
                            // until drawFrame clears it.
                            if (iChunkSize < 0 || (m_lTrimEndTimeUs > 0L && m_lTrimEndTimeUs < lSampleTimeUN && m_lOffsetTimeUs <= 0)) {
                                if (m_fLoop) {
                                    // loop
                                    timerStart();
                                    // Flush returns every dequeued buffer to the codec, so the
                                    // index held here is dropped and a fresh input buffer is
                                    // dequeued after the seek.
                                    m_oVideoDecoder.flush();
                                    timerEnd("VideoDecoder.flush()");
                                    mediaExtractorSeekTo(m_lTrimStartTimeUs, "advanceVideoSource");
                                    // Current time restarts while the offset grows by one range,
                                    // so current plus offset still passes the target and the
                                    // catch-up in drawFrame ends. Example: trim start 2,000,000,
                                    // range 8,000,000, target 9,500,000; after the wrap the next
                                    // sample at 2,000,000 plus offset 8,000,000 gives 10,000,000,
                                    // which stops decoding.
                                    m_lCurrentTimeUs = 0L;
                                    m_lOffsetTimeUs += m_lRangeDurationUs;
                                    m_fLastDrawFrameLooped = true;
                                    continue; // input restarts at the trim start; this buffer is not queued
                                }
                                m_fVideoMediaExtractorEOS = true;
                                iChunkSize = 0;
                            } else {
                                m_lCurrentTimeUs = lSampleTimeUN;
                            }
                            m_oVideoDecoder.queueInputBuffer(iDecoderInputBufferIndex, 0, iChunkSize, lSampleTimeUN, m_fVideoMediaExtractorEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!m_fVideoMediaExtractorEOS) {
                                m_oVideoMediaExtractor.advance();
                            }
                            break;
                        } else {
                            // No input buffer was free within 10 ms; the output side is still
                            // drained.
                            Log.d(TAG, "dequeueInputBuffer returned: " + iDecoderInputBufferIndex);
                            break;
                        }

                    }
                    int iDecoderOutputBufferIndex = m_oVideoDecoder.dequeueOutputBuffer(m_oVideoDecoderBufferInfo, DEFAULT_DECODER_TIMEOUT_USEC);
                    if (iDecoderOutputBufferIndex >= 0) {
                        boolean fMadeVideoFrameForOutput = (m_oVideoDecoderBufferInfo.size > 0);
                        // Once something has been shown, frames behind the target are decoded but
                        // not rendered, unless frame waiting is on. The very first frame is always
                        // rendered.
                        if (fMadeVideoFrameForOutput && !m_fAwaitFrame && m_fHasRendered && (m_lCurrentTimeUs + m_lOffsetTimeUs) < lTargetTimeUN) {
                            fMadeVideoFrameForOutput = false;
                        } // frames still behind the target time are released without rendering
                        m_oVideoDecoder.releaseOutputBuffer(iDecoderOutputBufferIndex, fMadeVideoFrameForOutput);
                        if (fMadeVideoFrameForOutput) {
                            m_fHasRendered = true;
                            if (m_fAwaitFrame) {
                                synchronized (m_oFrameSyncObject) {
                                    int iFrameWaitCount = 0;
                                    // The wait also ends when onFrameAvailable sets the flag or
                                    // dispose clears m_fDecoding.
                                    while ((iFrameWaitCount < ((m_fFirstFrame) ? 20 : 2)) && !m_fFrameAvailable && m_fDecoding) { // first frame up to 2s, later ones up to 200ms
                                        try {
                                            m_oFrameSyncObject.wait(FRAME_WAIT_TIMEOUT_MS);
                                        } catch (Exception oException) {
                                            VCD.reportException(oException);
                                        }
                                        ++iFrameWaitCount;
                                    }
                                    // A count above 1 means the first wait timed out without a
                                    // frame.
                                    if (iFrameWaitCount > 1) {
                                        Log.i(TAG, "decoder frame dropped");
                                    }
                                    // Cleared under the lock so that the next wait needs a new
                                    // callback.
                                    m_fFrameAvailable = false;
                                }
                            }
                            if (m_oSurfaceTexture != null) {
                                // Latches the newest decoded image into the texture. This runs
                                // from drawFrame, on the thread holding the GL context.
                                m_oSurfaceTexture.updateTexImage();
                                m_oSurfaceTexture.getTransformMatrix(m_rTransformMatrix);
                            }
                        }
                        if ((m_oVideoDecoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i(TAG, "Video Decoder EOS.");
                            m_fVideoDecoderEOS = true;
                        }
                        break;
                    }
                    if (iDecoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        continue outputBuffersLoop;
                    }
                    if (iDecoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = m_oVideoDecoder.getOutputFormat();
                        Log.i(TAG, "Video Decoder output format has changed to: " + newFormat);
                        // The decoder's output format can change the cropped size reported by the
                        // getters.
                        updateSizeFromFormat(newFormat);
                        continue;
                    }
                    // Nothing was ready within the timeout; goes back to feeding input until
                    // decoder end of stream.
                    Log.d(TAG, "dequeueOutputBuffer returned: " + iDecoderOutputBufferIndex);
                }
                break;
            }
        } catch (Exception oException) {
            VCD.reportException(oException);
            cleanupDecoder();
        }
    }

    protected void cleanupDecoder() {
        if (m_oVideoDecoder != null) {
            try {
                m_oVideoDecoder.stop();
                m_oVideoDecoder.release();
            } catch (Exception oException) {
                VCD.reportException(oException);
            }
            m_oVideoDecoder = null;
        }
        m_fVideoDecoderEOS = false;
        if (m_oVideoMediaExtractor != null) {
            try {
                m_oVideoMediaExtractor.release();
            } catch (Exception oException) {
                VCD.reportException(oException);
            }
            m_oVideoMediaExtractor = null;
        }
        m_fVideoMediaExtractorEOS = false;
        m_fDecoding = false;
    }

    protected void updateSizeFromFormat(MediaFormat oVideoFormat) {
        m_iVideoWidth = oVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
        if (oVideoFormat.containsKey("crop-left") && oVideoFormat.containsKey("crop-right")) {
            // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give a width of 1920.
            m_iVideoWidth = oVideoFormat.getInteger("crop-right") + 1 - oVideoFormat.getInteger("crop-left");
        }
        m_iVideoHeight = oVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        if (oVideoFormat.containsKey("crop-top") && oVideoFormat.containsKey("crop-bottom")) {
            m_iVideoHeight = oVideoFormat.getInteger("crop-bottom") + 1 - oVideoFormat.getInteger("crop-top");
        }
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (oVideoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                    oVideoFormat.getInteger(MediaFormat.KEY_ROTATION);
                }
            } catch (Exception oException) {
                VCD.reportException(oException);
            }
        }
    }

    /**
     * Must run on a thread with a current GL context. It creates the external texture that the
     * decoder's surface writes into.
     */
    protected void initializeGL() {
        // Create a texture object and bind it.
        VCD.purgeGlErrors();
        int[] rTextureIDs = new int[1];
        GLES20.glGenTextures(1, rTextureIDs, 0);
        VCD.checkGlError("glGenTextures");
        m_iTextureID = rTextureIDs[0];
        GLES20.glBindTexture(VCD.GL_TEXTURE_EXTERNAL_OES, m_iTextureID);
        VCD.checkGlError("glBindTexture m_iTextureID");
        GLES20.glTexParameterf(VCD.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(VCD.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Create a SurfaceTexture, with an external texture, in this EGL context.
        m_oSurfaceTexture = new SurfaceTexture(m_iTextureID);
        m_oSurfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture oSurfaceTexture) {
        // May run on another thread. It sets the flags under the lock and wakes the waiter in
        // advanceVideoSource.
        synchronized (m_oFrameSyncObject) {
            try {
                m_fFirstFrame = false;
                m_fFrameAvailable = true;
                m_oFrameSyncObject.notifyAll();
            } catch (Exception oException) {
                VCD.reportException(oException);
            }
        }
    }

    /**
     * Acts until it has released the surface texture, also after a decoder failure has stopped
     * decoding; a second call returns early. Deleting the texture needs the GL context.
     */
    public void dispose() {
        if (m_oSurfaceTexture == null) {
            return;
        }
        m_fDecoding = false;
        cleanupDecoder();
        if (m_oSurface != null) {
            m_oSurface.release();
            m_oSurface = null;
        }
        if (m_oSurfaceTexture != null) {
            m_oSurfaceTexture.setOnFrameAvailableListener(null);
            m_oSurfaceTexture.release();
            m_oSurfaceTexture = null;
        }
        if (m_iTextureID != 0) {
            GLES20.glDeleteTextures(1, new int[]{m_iTextureID}, 0);
            m_iTextureID = 0;
        }
    }

    public int getVideoWidth() {
        return m_iVideoWidth;
    }

    public int getVideoHeight() {
        return m_iVideoHeight;
    }

    public int getTextureId() {
        return m_iTextureID;
    }

    public boolean getLastDrawFrameLooped() {
        return m_fLastDrawFrameLooped;
    }

    public float[] drawFrame(long lDrawFrameTimeMS) {
        try {
            if (m_oSurfaceTexture != null && m_fAwaitFrame && m_fFrameAvailable) {
                synchronized (m_oFrameSyncObject) {
                    m_oSurfaceTexture.updateTexImage();
                    m_oSurfaceTexture.getTransformMatrix(m_rTransformMatrix);
                    m_fFrameAvailable = false;
                }
            }
        } catch (Exception oException) {
            VCD.reportException(oException);
        }
        m_fLastDrawFrameLooped = false;
        if (m_lRangeDurationUs <= 0) {
            return m_rTransformMatrix;
        }
        long lDrawFrameTimeUN = (lDrawFrameTimeMS * 1000L);
        // Maps the draw time into the trim range. Example: trim start 2,000,000 us, range
        // 8,000,000 us, draw time 19,000 ms gives 19,000,000 us; that holds 2 whole ranges, so
        // target = 2,000,000 + 19,000,000 - 16,000,000 = 5,000,000 us.
        long lTargetTimeUN = (m_lTrimStartTimeUs + lDrawFrameTimeUN) - ((lDrawFrameTimeUN / m_lRangeDurationUs) * m_lRangeDurationUs);
        m_lOffsetTimeUs = 0L;
        // A forward-moving target clears the current time so that at least one more step is
        // decoded. An equal or earlier target keeps it, so decoding runs only while behind.
        if (m_lPreviousTargetTimeUs < lTargetTimeUN) {
            m_lCurrentTimeUs = 0L;
        }
        // Also keeps decoding until at least one frame has been rendered.
        while (m_fDecoding && !m_fVideoDecoderEOS && ((m_lCurrentTimeUs + m_lOffsetTimeUs < lTargetTimeUN) || !m_fHasRendered)) {
            advanceVideoSource(lTargetTimeUN);
        }
        m_lOffsetTimeUs = 0L;
        m_lPreviousTargetTimeUs = lTargetTimeUN;
        return m_rTransformMatrix;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void reset() {
        m_lCurrentTimeUs = 0L;
        if (m_oVideoMediaExtractor != null) {
            mediaExtractorSeekTo(m_lTrimStartTimeUs, "reset");
            // Drops samples queued before the seek and ends a finished play-through.
            m_oVideoDecoder.flush();
            m_fVideoMediaExtractorEOS = false;
            m_fVideoDecoderEOS = false;
        }
    }

    protected SurfaceTexture m_oSurfaceTexture;
    protected MediaExtractor m_oVideoMediaExtractor;
    protected MediaFormat m_oVideoInputFormat;
    protected MediaCodec m_oVideoDecoder;
    protected Surface m_oSurface;
    protected float[] m_rTransformMatrix = new float[16];
    protected int m_iTextureID = 0;
    protected volatile boolean m_fVideoMediaExtractorEOS = false;
    protected long m_lVideoDurationUs = 0;
    protected volatile int m_iVideoWidth = 0;
    protected volatile int m_iVideoHeight = 0;
    protected boolean m_fLastDrawFrameLooped = false;
    protected volatile boolean m_fVideoDecoderEOS = false;
    protected MediaCodec.BufferInfo m_oVideoDecoderBufferInfo = new MediaCodec.BufferInfo();
    protected Object m_oFrameSyncObject = new Object();     // guards member m_fFrameAvailable
    protected boolean m_fAwaitFrame = false;                // wait for surface texture updates after rendering
    protected volatile boolean m_fFrameAvailable = false;
    protected volatile boolean m_fHasRendered = false;
    protected volatile boolean m_fFirstFrame = true;
    protected volatile boolean m_fDecoding = false;
    protected volatile long m_lCurrentTimeUs = 0L;
    protected volatile long m_lOffsetTimeUs = 0L;
    protected volatile long m_lPreviousTargetTimeUs = 0L;
    protected volatile long m_lLastVideoPresentationTimeNs;
    protected long m_lTrimStartTimeUs = 0L;
    protected long m_lTrimEndTimeUs = 0L;
    protected long m_lRangeDurationUs = 0L;
    protected boolean m_fLoop = true;
    protected long m_lTimerStartTime = 0;
    protected long m_lTimerEndTime = 0;
    protected static final String TAG = "PicaVDR_56";
    protected static final int FRAME_WAIT_TIMEOUT_MS = 100;
    protected static final int DEFAULT_DECODER_TIMEOUT_USEC = 10000;
}
