/*
 * Records an MP4 file by encoding video frames that the caller renders into an encoder input
 * surface as H.264 and, when a soundtrack is given, decoding that soundtrack to PCM and
 * re-encoding it as AAC, then muxing both tracks into one file. startRecorder builds the codecs,
 * the extractor and the muxer, then starts a background thread that repeatedly calls processFrame
 * under m_oFrameSyncObject to drain encoded video and feed audio. stopRecorder clears
 * m_fRecording, ends both encoders, finishes the muxer and calls cleanupRecorder. Audio is paced
 * against the video clock that callers set per frame through setPresentationTimeMs: PCM is pushed
 * only until its sample-count time catches up with that clock. The muxer starts only once every
 * running encoder has reported its output format, and encoded audio timestamps are rewritten from
 * a running counter. When the soundtrack ends it is read again from its start, and
 * fadeOutSoundtrack scales later PCM down along a decibel ramp.
 */
package com.obmedor.Videoshow;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NOVR {

    private static final boolean VERBOSE = false;

    private static final String TAG = "PicaNOVR";
    protected static final String ASSET_CLASS_NAME_RAW = "raw";
    protected static final String DEFAULT_VIDEO_MIME_TYPE = "video/avc";
    protected static final String DEFAULT_VIDEO_FILE_EXTENSION = "mp4";
    protected static final String DEFAULT_AUDIO_MIME_TYPE = "audio/mp4a-latm";
    /**
     * Floor for the audio bitrate on SDK 28 and later; startRecorder raises any lower request to
     * this value, so a request of 131072 becomes 196608.
     */
    protected static final int MIN_AUDIO_BITRATE_ANDROID_PIE = 196608;
    protected static final int DEFAULT_AUDIO_BITRATE = 131072;
    protected static final int DEFAULT_AUDIO_SAMPLE_RATE = 44100;
    protected static final int DEFAULT_AUDIO_NUM_CHANNELS = 1;
    protected static final int DEFAULT_MUXER_OUTPUT_FORMAT = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
    /**
     * Timeout in microseconds for every dequeue call on the codecs, i.e. 10 ms per attempt; the
     * drain loops treat a timeout as nothing ready yet.
     */
    protected static final int DEFAULT_TIMEOUT_USEC = 10000;
    protected static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Passed to the AAC encoder as its maximum input buffer size in bytes.
     */
    protected static final int AUDIO_MAX_INPUT_SIZE = 16384;
    /**
     * AAC frame length in PCM samples; drainEncoder advances the audio timestamp by this many
     * samples' duration for each encoded buffer.
     */
    protected static final int AUDIO_SAMPLES_PER_FRAME = 1024;

    protected Context m_oContext = null;
    protected File m_oOutputFile = null;
    protected Thread m_oProcessingThread = null;
    /**
     * Monitor shared by the processing thread, startRecorder and stopRecorder; every codec and
     * muxer call made on those paths runs while holding it, so a processFrame pass never overlaps
     * setup or the final flush.
     */
    protected Object m_oFrameSyncObject = new Object();

    /**
     * Volatile because the processing thread polls it without taking the lock; clearing it ends
     * the thread's loop after its current pass.
     */
    protected volatile boolean m_fRecording = false;

    protected MediaMuxer m_oMuxer = null;
    protected boolean m_fMuxerStarted = false;

    protected MediaCodec m_oVideoEncoder = null;
    protected MediaCodec.BufferInfo m_oVideoEncoderBufferInfo = null;
    protected Surface m_oInputSurface = null;
    protected boolean m_fVideoEncoderRunning = false;
    /**
     * Muxer track for video output, -1 until the video encoder reports its output format; the
     * audio index below follows the same rule.
     */
    protected int m_iVideoTrackIndex = -1;
    protected int m_iVideoFrameRate = 1;
    /**
     * Video clock in nanoseconds, set by setPresentationTimeMs; volatile because callers may write
     * it without the lock while audio pacing in advanceAudioEncoding reads it under the lock.
     */
    protected volatile long m_lLastVideoPresentationTimeNs;

    protected boolean m_fAudioEncoderRunning = false;
    protected int m_iAudioTrackIndex = -1;
    protected MediaCodec m_oAudioEncoder = null;
    protected long m_lNumWrittenAudioSamples = 0; // Keeps track of total number of audio samples written to the encoder
    /**
     * Time in nanoseconds of the next PCM sample to be queued, recomputed from
     * m_lNumWrittenAudioSamples; audio is fed while this stays below the video clock plus the
     * allowed lead.
     */
    protected long m_lNextAudioInputPresentationTimeNs;
    protected MediaCodec m_oAudioDecoder = null;
    protected MediaExtractor m_oAudioMediaExtractor = null;
    protected MediaCodec.BufferInfo m_oAudioDecoderBufferInfo = null;
    /**
     * Holds one chunk of PCM waiting for the encoder, either decoded output or silence; it is
     * sized to the decoder output buffer, or to the encoder input buffer in the silence path, and
     * reallocated when that capacity changes.
     */
    protected ByteBuffer m_oAudioSourceData = null;
    /**
     * Scratch buffer for the fade, kept at the same capacity and byte order as m_oAudioSourceData
     * because processAudioFadeOut rejects any mismatch.
     */
    protected ByteBuffer m_oAudioTempData = null;
    protected MediaCodec.BufferInfo m_oAudioEncoderBufferInfo = null;
    protected int m_iAudioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
    protected int m_iAudioNumChannels = DEFAULT_AUDIO_NUM_CHANNELS;
    /**
     * Gain multipliers running from 1.0 down toward -60 dB, built once by
     * prepareFadeOutRatiosTable.
     */
    protected float[] m_rAudioFadeOutRatios = null;
    /**
     * Next entry of the fade table to apply; -1 means no fade is active, and once past the table's
     * end the last ratio is held.
     */
    protected int m_iAudioFadeOutCurrentIndex = -1;
    /**
     * Timestamp in microseconds stamped on the next encoded AAC buffer; drainEncoder sets it
     * because PCM is queued with time 0.
     */
    protected long m_lNextAudioEncodedPresentationTimeUs;
    boolean m_fAudioMediaExtractorEOS = false;
    /**
     * Set once the decoder emits a buffer flagged end of stream; advanceAudioSource then stops
     * decoding and supplies silence.
     */
    boolean m_fAudioDecoderEOS = false;
    /**
     * False until processFrame has pushed the first block of audio before the muxer starts;
     * advanceAudioEncoding feeds nothing more between that seed and muxer start.
     */
    protected boolean m_fSeededAudioEncoding = false;

    // Public Overrideable Methods
    public boolean pushFrame()
    {
        // Does nothing here and reports success; nothing in this class calls it, so a subclass
        // gives it meaning.
        return true;
    }

    // Public Methods
    public static void notifyMediaScanner(Context oContext, File oFile)
    {
        // A null argument skips the scan silently.
        if (oContext == null) {return;}
        if (oFile == null) {return;}

        // Asks the system media scanner to index the finished file so media apps can see it; the
        // callback only logs the resulting path and content URI.
        MediaScannerConnection.scanFile(oContext,
                new String[] { oFile.toString() },
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri)
                    {
                        Log.i(TAG, "Scanned " + path + ":");
                        Log.i(TAG, "-> uri=" + uri);
                    }
                }
        );
    }

    public static short byteSwapShort(short sValue)
    {
        // Swaps the two bytes of a 16-bit value, so 0x1234 becomes 0x3412. The high byte is masked
        // after the shift, which keeps the sign extension of negative values out of the result.
        return (short) ((((sValue >> 8) & 0xff) << 0) | (((sValue) & 0xff) << 8));
    }

    public static String getExternalStoragePublicDirectoryMovies()
    {
        // Public Movies directory of shared external storage, returned as a path string.
        File     dir  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        return dir.toString();
    }

    public void setPresentationTimeMs(int iFrame)
    {
        // Treats the argument as milliseconds and converts it to nanoseconds, so 40 gives
        // 40,000,000 ns; the long cast keeps the multiplication out of int range overflow.
        m_lLastVideoPresentationTimeNs = ((long)iFrame) * 1000 * 1000;
    }

    public void setPresentationTimeMs(EGLDisplay eglDisplay, EGLSurface eglSurface, int iFrame)
    {
        // Updates the video clock used for audio pacing first, then stamps the same time on the
        // EGL surface, so the frame swapped next reaches the encoder with that timestamp.
        setPresentationTimeMs(iFrame);
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, m_lLastVideoPresentationTimeNs);
    }

    public boolean startRecorder(
            Activity oActivity,
            String sFolderPath,
            String sFileName,
            int iVideoWidth, int iVideoHeight,
            int iVideoFrameRate, int iVideoIFrameInterval, int iVideoBitRate,
            String sAudioSourcePath, int iAudioInputSourceData, int iAudioStartTimeMs, int iAudioBitRate)
    {
        // Passes the application context, so the recorder keeps no reference to the activity.
        return startRecorder(oActivity.getApplicationContext(), sFolderPath, sFileName, iVideoWidth, iVideoHeight, iVideoFrameRate, iVideoIFrameInterval, iVideoBitRate, sAudioSourcePath, iAudioInputSourceData, iAudioStartTimeMs, iAudioBitRate);
    }

    /**
     * Returns true once the video encoder, the optional soundtrack pipeline and the muxer exist
     * and the processing thread is running; on any thrown failure everything is released and false
     * is returned.
     */
    public boolean startRecorder(
            Context oContext,
            String sFolderPath,
            String sFileName,
            int iVideoWidth, int iVideoHeight,
            int iVideoFrameRate, int iVideoIFrameInterval, int iVideoBitRate,
            String sAudioSourcePath, int iAudioInputSourceData, int iAudioStartTimeMs, int iAudioBitRate)
    {
        // Holding the lock for the whole setup means the processing thread started below blocks on
        // its first pass until this method returns.
        synchronized(m_oFrameSyncObject) {

            m_oContext = oContext;

            try {

                MediaFormat             oMediaFormat = null;
                String                  sOutputFileName = "";

                // Set before any codec work so the thread loop starts with a true flag; on failure
                // cleanupRecorder clears it again.
                m_fRecording = true;

                int iFinalAudioBitrate = iAudioBitRate;
                if (android.os.Build.VERSION.SDK_INT>=28)
                {
                    // On Android 9 and later, force the audio bitrate to at least a minimum value
                    iFinalAudioBitrate = Math.max(iAudioBitRate, MIN_AUDIO_BITRATE_ANDROID_PIE);
                }

                // The frame rate is kept because stopRecorder derives its final audio lead from
                // it.
                m_iVideoFrameRate = iVideoFrameRate;
                m_oVideoEncoderBufferInfo = new MediaCodec.BufferInfo();
                oMediaFormat = MediaFormat.createVideoFormat(DEFAULT_VIDEO_MIME_TYPE, iVideoWidth, iVideoHeight);
                // The surface color format makes the encoder take its frames from
                // createInputSurface instead of byte buffers.
                oMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                oMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, iVideoBitRate);
                oMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, m_iVideoFrameRate);
                oMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iVideoIFrameInterval);
                Log.i(TAG, "format: " + oMediaFormat);
                m_oVideoEncoder = MediaCodec.createEncoderByType(DEFAULT_VIDEO_MIME_TYPE);
                m_oVideoEncoder.configure(oMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The input surface has to be created after configure and before start.
                m_oInputSurface = m_oVideoEncoder.createInputSurface();
                m_oVideoEncoder.start();
                m_fVideoEncoderRunning = true;

                // A null or empty path records video only: no extractor is made, so no audio
                // encoder or audio track follows.
                if ((sAudioSourcePath != null) && (sAudioSourcePath.length() > 0))
                {
                    // Setup Media Extractor For Soundtrack
                    AssetFileDescriptor oAudioAssetFileDescriptor = null;
                    try {
                        try {
                            // PackageUtils decides whether the path names an asset; assets are
                            // opened through a file descriptor with offset and length, and other
                            // paths go to the extractor directly.
                            if (!PackageUtils.IsAssetFilePath(sAudioSourcePath)) {
                                m_oAudioMediaExtractor = new MediaExtractor();
                                m_oAudioMediaExtractor.setDataSource(sAudioSourcePath);
                            }
                            else {
                                oAudioAssetFileDescriptor = oContext.getAssets().openFd(PackageUtils.FormatFilePathForAssetApis(sAudioSourcePath));
                                m_oAudioMediaExtractor = new MediaExtractor();
                                m_oAudioMediaExtractor.setDataSource(oAudioAssetFileDescriptor.getFileDescriptor(),
                                        oAudioAssetFileDescriptor.getStartOffset(),
                                        oAudioAssetFileDescriptor.getLength());
                            }
                            MediaFormat oAudioMediaFormat = null;
                            // Selects the first track whose MIME type starts with audio/ and
                            // ignores the rest.
                            for (int i = 0; i < m_oAudioMediaExtractor.getTrackCount(); i++) {
                                MediaFormat oCurMediaFormat = m_oAudioMediaExtractor.getTrackFormat(i);
                                String sMime = oCurMediaFormat.getString(MediaFormat.KEY_MIME);
                                if (sMime.startsWith("audio/")) {
                                    m_oAudioMediaExtractor.selectTrack(i);
                                    oAudioMediaFormat = oCurMediaFormat;
                                    break;
                                }
                            }
                            boolean fFoundAudioTrack = (oAudioMediaFormat != null);
                            // A source with no audio track is released, and recording continues as
                            // video only.
                            if (!fFoundAudioTrack) {
                                Log.w(TAG, "Input audio file has no audio track!");
                                m_oAudioMediaExtractor.release();
                                m_oAudioMediaExtractor = null;
                            } else {
                                // Seeks to a sync sample near the requested start; 1500 ms is
                                // passed as 1,500,000 us.
                                m_oAudioMediaExtractor.seekTo(iAudioStartTimeMs*1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC); // millis -> usec

                                // The AAC encoder below is configured with the source's own
                                // channel count and sample rate, so decoded PCM is passed through
                                // without resampling.
                                m_iAudioNumChannels = oAudioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                m_iAudioSampleRate = oAudioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                m_oAudioDecoderBufferInfo = new MediaCodec.BufferInfo();
                                m_oAudioDecoder = MediaCodec.createDecoderByType(oAudioMediaFormat.getString(MediaFormat.KEY_MIME));
                                m_oAudioDecoder.configure(oAudioMediaFormat, null, null, 0);
                                m_oAudioDecoder.start();
                            }
                        } catch (IOException e) {
                            if (m_oAudioMediaExtractor != null) {m_oAudioMediaExtractor.release();}
                            m_oAudioMediaExtractor = null;
                            Log.e(TAG, "Error setting up soundtrack for extraction");
                        }
                    }
                    finally {
                        // Closes the asset descriptor whether setup succeeded or not.
                        if (oAudioAssetFileDescriptor != null) {oAudioAssetFileDescriptor.close();}
                    }
                }

                // The audio encoder exists only when a usable soundtrack was found; otherwise
                // every later audio call returns early.
                if (m_oAudioMediaExtractor != null) {
                    m_oAudioEncoderBufferInfo = new MediaCodec.BufferInfo();
                    oMediaFormat = MediaFormat.createAudioFormat(DEFAULT_AUDIO_MIME_TYPE, m_iAudioSampleRate, m_iAudioNumChannels);
                    oMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    oMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, iFinalAudioBitrate);
                    oMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_MAX_INPUT_SIZE);
                    Log.i(TAG, "format: " + oMediaFormat);
                    m_oAudioEncoder = MediaCodec.createEncoderByType(DEFAULT_AUDIO_MIME_TYPE);
                    m_oAudioEncoder.configure(oMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    m_oAudioEncoder.start();
                    m_fAudioEncoderRunning = true;
                }

                File oBasePath = new File(sFolderPath);
                // Creates the target folder and any missing parent folders.
                if (!oBasePath.isDirectory()) {
                    oBasePath.mkdirs();
                }

                sOutputFileName = sFileName;
                // An empty name is replaced by one built from the current local time with the mp4
                // extension.
                if (sOutputFileName.length() <= 0) {
                    Time t = new Time();
                    t.setToNow();
                    sOutputFileName = "PICA_" + t.format("%Y%m%dT%H%M%S") + "."+DEFAULT_VIDEO_FILE_EXTENSION;
                }
                m_oOutputFile = new File(sFolderPath, sOutputFileName);
                String outputPath = m_oOutputFile.toString();
                Log.d(TAG, "output file: " + outputPath);
                File oVideoFile = new File(outputPath);
                // Removes any earlier file at the same path before the muxer opens it.
                if (oVideoFile.exists()) {
                    oVideoFile.delete();
                }

                // The muxer is created after both encoders and is started later by drainEncoder,
                // once each running encoder has reported its format.
                m_oMuxer = new MediaMuxer(outputPath, DEFAULT_MUXER_OUTPUT_FORMAT);
                m_iVideoTrackIndex = -1;
                m_fMuxerStarted = false;

                // One non-blocking pass over each encoder before the thread starts; with no audio
                // encoder the second call returns at once.
                drainEncoder(m_oVideoEncoder, m_oVideoEncoderBufferInfo, false);
                drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, false);

                m_oProcessingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass takes the lock again, so stopRecorder can get it between
                        // passes; an exception from one pass is logged and the loop goes on.
                        while (m_fRecording) {
                            synchronized (m_oFrameSyncObject) {
                                try {
                                    processFrame();
                                }
                                catch (Exception e)
                                {
                                    reportException(e);
                                }
                            }
                        }
                        Log.i(TAG, "Recorder processing thread completed");
                    }
                });
                m_oProcessingThread.start();

                // Returns while the thread runs; the caller then renders into getInputSurface and
                // sets the time of each frame.
                return true;
            } catch (Exception e) {
                // Any setup failure releases whatever was created before the method reports false.
                reportException(e);
                cleanupRecorder();
            }
        }
        return false;
    }

    public void stopRecorder()
    {

        // Returns at once if recording never started or was already stopped, so repeated calls do
        // nothing.
        if (!m_fRecording) {
            return;
        }
        // Cleared before taking the lock, so the processing thread leaves its loop instead of
        // competing for more passes.
        m_fRecording = false;

        synchronized(m_oFrameSyncObject) {
            try {
                // Flush Image Processing & Data Written
                processFrame();
                // Order matters: video gets end of stream first and is drained until its final
                // buffer, then audio is topped up and given its own end of stream, and only then
                // is the muxer stopped, so both tracks are complete.
                drainEncoder(m_oVideoEncoder, m_oVideoEncoderBufferInfo, true);
                // Audio may run one video frame past the last video time; at 30 fps the lead is
                // 1,000,000,000 / 30 = 33,333,333 ns.
                advanceAudioEncoding(true, 1000000000L / m_iVideoFrameRate);
                drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, true);
                stopMuxer();

                // The scan runs only if none of the flush steps above threw.
                notifyMediaScanner(m_oContext, m_oOutputFile);
            } catch (Exception e) {
                reportException(e);
            }
            try {
                // Cleanup sits in its own try so the codecs are released even when the flush
                // failed.
                cleanupRecorder();
            } catch (Exception e) {
                reportException(e);
            }
        }

    }

    // Protected Methods
    protected boolean processFrame()
    {
        try {
            // Pulls whatever video output is ready without waiting for end of stream; the pass
            // that sees the video format change can be the one that starts the muxer.
            drainEncoder(m_oVideoEncoder, m_oVideoEncoderBufferInfo, false);
            // Advance Audio Immediately
            if (m_fMuxerStarted) {
                // When the muxer is up
                // It's important we stay in a timely fashion with the video encoder
                // (not aggressively build a lead on audio data to come compared to the video)
                // so we use no lead here
                advanceAudioEncoding(false, 0);
            }
            else
            {
                // During the inital seeding of audio at the beginning of muxer operation
                // we feed the audio encoder just past the current video time to boost the encoder
                if (!m_fSeededAudioEncoding)
                {
                    // A lead of 1 ns with the video clock still at 0 makes advanceAudioEncoding
                    // run its feed loop once and push one chunk of PCM, so the audio encoder has
                    // input to work on while the muxer waits for its format.
                    advanceAudioEncoding(false, 1);
                    m_fSeededAudioEncoding = true;
                }
                // Since the muxer hasn't started, also drain the audio encoder to keep the encoder
                // tuned, but don't advance the audio data until the muxer starts
                drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, false);
            }
            // Failures are logged and reported as false; both callers here ignore the result.
            return true;
        }
        catch (Exception e)
        {
            reportException(e);
        }
        return false;
    }

    protected void stopMuxer()
    {
        if(m_oMuxer != null) {
            try {
                // Errors from stop or release are logged; the reference is cleared either way, and
                // the track indices are reset so a new muxer starts fresh.
                m_oMuxer.stop();
                m_oMuxer.release();
            } catch (Exception e) {
                reportException(e);
            }
            m_oMuxer = null;
        }
        m_fMuxerStarted = false;
        m_iVideoTrackIndex = -1;
        m_iAudioTrackIndex = -1;
    }

    protected void drainEncoder(MediaCodec oEncoder, MediaCodec.BufferInfo oBufferInfo,
                                boolean fEndOfStream)
    {
        // Returns at once for a missing encoder or for one that has already delivered its
        // end-of-stream buffer, so calling it after the end does nothing.
        if (oEncoder == null)
        {
            return;
        }
        if ((oEncoder == m_oVideoEncoder) && (!m_fVideoEncoderRunning))
        {
            return;
        }
        if ((oEncoder == m_oAudioEncoder) && (!m_fAudioEncoderRunning))
        {
            return;
        }

        // Only the video encoder is ended here, because its input is a surface; the audio encoder
        // gets its end of stream as an empty flagged input buffer in advanceAudioEncoding.
        if (fEndOfStream && (oEncoder == m_oVideoEncoder))
        {
            oEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] rEncoderOutputBuffers = oEncoder.getOutputBuffers();
        // Each call handles buffers until a timeout when not ending, until a format change, or
        // until the end-of-stream buffer; a format change always ends the call, so pending output
        // waits for the next drain.
        while (true) {
            int iEncoderOutputBufferIndex = oEncoder.dequeueOutputBuffer(oBufferInfo, DEFAULT_TIMEOUT_USEC);
            if (iEncoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!fEndOfStream) {
                    break;      // out of while
                }
                // otherwise keep spinning to await EOS
            } else if (iEncoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                rEncoderOutputBuffers = oEncoder.getOutputBuffers();
            } else if (iEncoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (m_fMuxerStarted) {
                    // Tracks can't be added to a muxer that has started, so a format report
                    // arriving after the start throws.
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = oEncoder.getOutputFormat();
                Log.i(TAG, "encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                if (oEncoder == m_oVideoEncoder) {
                    m_iVideoTrackIndex = m_oMuxer.addTrack(newFormat);
                }
                if (oEncoder == m_oAudioEncoder) {
                    m_iAudioTrackIndex = m_oMuxer.addTrack(newFormat);
                }
                // The muxer starts once every encoder that is still running has a track; without a
                // soundtrack the audio encoder never runs, so the video track alone starts it.
                if (((m_iVideoTrackIndex >= 0) || !m_fVideoEncoderRunning)
                        && ((m_iAudioTrackIndex >= 0) || !m_fAudioEncoderRunning)
                ) {
                    m_oMuxer.start();
                    m_fMuxerStarted = true;
                }
                break;      // out of while
            }
            else if (iEncoderOutputBufferIndex < 0) {
                // let's ignore it
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + iEncoderOutputBufferIndex);
            } else {
                // The track is chosen by which encoder this is; it stays -1 only if the encoder
                // matches neither field.
                int iMuxerTrackIndex = -1;
                if (oEncoder == m_oVideoEncoder) {
                    iMuxerTrackIndex = m_iVideoTrackIndex;
                } else if (oEncoder == m_oAudioEncoder) {
                    iMuxerTrackIndex = m_iAudioTrackIndex;
                }
                ByteBuffer oEncodedData = rEncoderOutputBuffers[iEncoderOutputBufferIndex];
                if (oEncodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + iEncoderOutputBufferIndex +
                            " was null");
                }

                if ((oBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    oBufferInfo.size = 0;
                }

                if (oBufferInfo.size != 0) {
                    // Throwing here aborts the current processFrame or stop step; the processing
                    // thread logs it and carries on with its next pass.
                    if (!m_fMuxerStarted) {
                        // The sample is dropped, and its buffer goes back to the encoder.
                        oEncoder.releaseOutputBuffer(iEncoderOutputBufferIndex, false);
                        throw new RuntimeException(((oEncoder == m_oVideoEncoder) ? "video" : "audio") + "| muxer hasn't started, encoder status = " + iEncoderOutputBufferIndex + ", buffer size = " + oBufferInfo.size + ", buffer offset = " + oBufferInfo.offset);
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    oEncodedData.position(oBufferInfo.offset);
                    oEncodedData.limit(oBufferInfo.offset + oBufferInfo.size);

                    if (oEncoder == m_oAudioEncoder)
                    {
                        // Adjust presentation time stamp as we get in the same PCM samples each
                        //   frame and have no way of knowing the presentation time stamp from
                        //   the raw PCM data.
                        oBufferInfo.presentationTimeUs = m_lNextAudioEncodedPresentationTimeUs;
                        // Each encoded buffer advances the clock by one AAC frame: at 44100 Hz
                        // that is 1024 * 1,000,000 / 44100 = 23219 us after integer division.
                        m_lNextAudioEncodedPresentationTimeUs += (AUDIO_SAMPLES_PER_FRAME * 1000000L) / m_iAudioSampleRate;
                    }

                    m_oMuxer.writeSampleData(iMuxerTrackIndex, oEncodedData, oBufferInfo);
                }

                // Every dequeued buffer, written or not, is handed back to the codec.
                oEncoder.releaseOutputBuffer(iEncoderOutputBufferIndex, false);
                if ((oBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!fEndOfStream) {
                        Log.w(TAG, "" + ((oEncoder == m_oVideoEncoder) ? "video" : "audio") + " reached end of stream unexpectedly");
                    }
                    // Marks the encoder finished, so later drains return early and the muxer start
                    // check treats it as done.
                    if (oEncoder == m_oVideoEncoder) {m_fVideoEncoderRunning = false;}
                    else if (oEncoder == m_oAudioEncoder) {m_fAudioEncoderRunning = false;}
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Produces the next chunk of soundtrack PCM in m_oAudioSourceData by passing samples from the
     * extractor through the decoder.
     */
    void advanceAudioSource()
    {
        // With no decoder there is nothing to pull; advanceAudioEncoding checks the same condition
        // and feeds silence instead.
        if (m_oAudioDecoder == null) {
            return;
        }
        try
        {

            int iDecoderInputBufferIndex;
            int iNumBytesDequeued = 0;

            ByteBuffer[] rDecoderInputBuffers = m_oAudioDecoder.getInputBuffers();
            ByteBuffer[] rDecoderOutputBuffers = m_oAudioDecoder.getOutputBuffers();
            int iDecoderOutputBufferIndex = -1;

            // The PCM buffer matches the capacity of the decoder's output buffers, so one decoded
            // buffer fits in it; it is reallocated if that capacity changes.
            if ((m_oAudioSourceData == null) || (rDecoderOutputBuffers[0].capacity() != m_oAudioSourceData.capacity())) {
                m_oAudioSourceData = ByteBuffer.allocate(rDecoderOutputBuffers[0].capacity());
            }

            // Alternates feeding compressed samples and polling for output until one decoded
            // buffer is copied out or the decoder has signalled end of stream, so a call yields at
            // most one buffer of PCM.
            while (!m_fAudioDecoderEOS)
            {
                // Every branch ends with break except the end-of-input case, which continues to
                // take another input buffer.
                while (!m_fAudioMediaExtractorEOS) {
                    iDecoderInputBufferIndex = m_oAudioDecoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
                    if (iDecoderInputBufferIndex >= 0) {
                        ByteBuffer buffer = rDecoderInputBuffers[iDecoderInputBufferIndex];
                        int sampleSize = m_oAudioMediaExtractor.readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            Log.i(TAG, "Audio Media Extractor EOS.");
                            // If audio is shorter than video, loop it from the start
                            m_oAudioMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            // The input buffer taken for the failed read is returned empty and
                            // unflagged; the next iteration reads from the start of the
                            // soundtrack.
                            m_oAudioDecoder.queueInputBuffer(iDecoderInputBufferIndex, 0, 0, 0, 0);
                            continue;  // Feed the decoder again from the restarted soundtrack
                        } else {
                            // The extractor's sample time goes to the decoder, but the timestamps
                            // of decoded PCM aren't used downstream, where audio time comes from
                            // sample counts.
                            long presentationTimeUs = m_oAudioMediaExtractor.getSampleTime();
                            m_oAudioDecoder.queueInputBuffer(iDecoderInputBufferIndex,
                                    0,   // offset
                                    sampleSize,
                                    presentationTimeUs,
                                    m_fAudioMediaExtractorEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!m_fAudioMediaExtractorEOS) {
                                m_oAudioMediaExtractor.advance();
                            }
                        }
                        break;  // Advance to Decoder Below
                    } else {
                        Log.d(TAG, "dequeueInputBuffer returned: " + iDecoderInputBufferIndex);
                        break;
                    }
                }

                // Polls up to 10 ms for decoded output; timeouts and status codes keep the outer
                // loop going.
                iDecoderOutputBufferIndex = m_oAudioDecoder.dequeueOutputBuffer(m_oAudioDecoderBufferInfo, DEFAULT_TIMEOUT_USEC);
                if (iDecoderOutputBufferIndex >= 0) {
                    ByteBuffer buffer = rDecoderOutputBuffers[iDecoderOutputBufferIndex];

                    buffer.position(m_oAudioDecoderBufferInfo.offset);
                    buffer.limit(m_oAudioDecoderBufferInfo.offset + m_oAudioDecoderBufferInfo.size);

                    // Copies the decoded bytes to the start of m_oAudioSourceData and leaves its
                    // limit at their count, so 4096 bytes of PCM give position 0 and limit 4096,
                    // exactly what advanceAudioEncoding will queue.
                    m_oAudioSourceData.rewind();
                    m_oAudioSourceData.limit(m_oAudioDecoderBufferInfo.size);
                    m_oAudioSourceData.put(buffer);
                    m_oAudioSourceData.rewind();

                    iNumBytesDequeued += (m_oAudioDecoderBufferInfo.size);
                    m_oAudioDecoder.releaseOutputBuffer(iDecoderOutputBufferIndex, false);
                    if ((m_oAudioDecoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(TAG, "Audio Decoder EOS.");
                        m_fAudioDecoderEOS = true;
                    }
                    break; // Advance to write data to encoder
                } else if (iDecoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Refreshes the cached output array when the codec replaces its buffers.
                    rDecoderOutputBuffers = m_oAudioDecoder.getOutputBuffers();
                } else if (iDecoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i(TAG, "Audio Decoder "+" output format has changed to: " + m_oAudioDecoder.getOutputFormat());
                } else {
                    Log.d(TAG, "dequeueOutputBuffer returned: " + iDecoderOutputBufferIndex);
                }

            }

            // Once the decoder is done, feed silence
            if (m_fAudioDecoderEOS) {
                // Silence is written only when this call copied out no PCM, filling zeros up to
                // the buffer's current limit; a final decoded buffer that came through in this
                // same call is used as it is.
                if (iNumBytesDequeued <= 0) {
                    m_oAudioSourceData.rewind();
                    while (m_oAudioSourceData.hasRemaining())
                    {
                        m_oAudioSourceData.putShort((short)0);
                    }
                    m_oAudioSourceData.rewind();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure drops the decoder for good; later calls feed silence through
            // advanceAudioEncoding's no-decoder branch for the rest of the recording.
            reportException(e);
            try {
                m_oAudioDecoder.stop();
                m_oAudioDecoder.release();
            }
            catch (Exception e2)
            {
                reportException(e2);
            }
            m_oAudioDecoder = null;
        }
    }

    /**
     * Queues PCM into the AAC encoder until the audio sample clock reaches the video clock plus
     * lMaxAudioLeadNs, and on request ends the audio stream.
     */
    protected void advanceAudioEncoding(boolean fEndOfStream, long lMaxAudioLeadNs)
    {
        // Returns when no audio encoder was created or after its end-of-stream buffer was drained.
        if (!m_fAudioEncoderRunning)
        {
            return;
        }

        // The feed and the end-of-stream signal below both run only when the muxer is up, before
        // the first seeding or at end of stream. Between seeding and muxer start, nothing else is
        // queued.
        if (m_fMuxerStarted || (!m_fSeededAudioEncoding) || fEndOfStream)
        {
            // If the audio is lagging video, add data until it meets or exceeds the video duration
            // If the audio is ahead of the video, intentionally don't stall or feed it further data,
            // and instead allow muxer to pull precached encoded data to stay timely, and avoid jerky
            // video playback with mixed up audio
            ByteBuffer[] rEncoderInputBuffers = m_oAudioEncoder.getInputBuffers();

            // With video at 100,000,000 ns, no lead, and audio queued up to 92,879,818 ns (4096
            // mono samples at 44100 Hz), one more chunk is queued before the check runs again;
            // audio can end up ahead by up to one chunk, which the next call then doesn't feed.
            while (m_lNextAudioInputPresentationTimeNs < (m_lLastVideoPresentationTimeNs + lMaxAudioLeadNs)) {

                // Here the decoder has been released after a failure in advanceAudioSource, since
                // the encoder exists only with a soundtrack.
                if (m_oAudioDecoder == null) {
                    // No soundtrack, feed silence
                    if ((m_oAudioSourceData == null) || (rEncoderInputBuffers[0].capacity() != m_oAudioSourceData.capacity())) {
                        m_oAudioSourceData = ByteBuffer.allocate(rEncoderInputBuffers[0].capacity());
                        for (int i=0; i<(m_oAudioSourceData.capacity()/2); i++)
                        {
                            m_oAudioSourceData.putShort((short) 0);
                        }
                    }
                    m_oAudioSourceData.rewind();
                } else {
                    advanceAudioSource();
                }

                // With a fade active, the chunk is scaled in place before queuing, with the temp
                // buffer as scratch.
                if (m_iAudioFadeOutCurrentIndex >= 0) {
                    if ((m_oAudioTempData == null) || (m_oAudioSourceData.capacity() != m_oAudioTempData.capacity())) {
                        m_oAudioTempData = ByteBuffer.allocate(m_oAudioSourceData.capacity());
                    }
                    if (m_oAudioTempData.order() != m_oAudioSourceData.order()) {
                        m_oAudioTempData.order(m_oAudioSourceData.order());
                    }
                    processAudioFadeOut(m_oAudioSourceData, m_oAudioTempData);
                }

                // Queues the chunk until none of it remains; draining first frees encoder output
                // so an input buffer can come free.
                while (m_oAudioSourceData.hasRemaining()) {
                    drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, false);
                    int iEncoderInputBufferIndex = m_oAudioEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
                    // On timeout the result is INFO_TRY_AGAIN_LATER, so this waits in 10 ms steps
                    // until an input buffer is free.
                    while (iEncoderInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        iEncoderInputBufferIndex = m_oAudioEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
                        if (iEncoderInputBufferIndex >= 0) {
                            break;
                        }
                    }
                    ByteBuffer oAudioEncoderInputBuffer = rEncoderInputBuffers[iEncoderInputBufferIndex];
                    oAudioEncoderInputBuffer.rewind();
                    oAudioEncoderInputBuffer.put(m_oAudioSourceData);
                    // After the rewind, the put leaves the position at the number of bytes copied.
                    int iNumBytesWritten = oAudioEncoderInputBuffer.position();
                    // Input timestamps are 0 because drainEncoder replaces the output timestamps
                    // from its own counter.
                    m_oAudioEncoder.queueInputBuffer(iEncoderInputBufferIndex,
                            0,
                            iNumBytesWritten,
                            0,
                            0);

                    // Samples are counted per 16-bit value across all channels, so the time
                    // divides by rate times channels: 2048 bytes of stereo at 44100 Hz are 1024
                    // values, or 512 frames, about 11.6 ms.
                    int iNumSamplesWritten = (iNumBytesWritten/2);
                    m_lNumWrittenAudioSamples += iNumSamplesWritten;
                    m_lNextAudioInputPresentationTimeNs = m_lNumWrittenAudioSamples * 1000000000L / (m_iAudioSampleRate * m_iAudioNumChannels);
                }

            }

            // Tell encoder that we have reached the end of the stream
            if (fEndOfStream)
            {
                // End of stream is an empty input buffer carrying the flag, queued after the feed
                // loop so it follows all real PCM; drainEncoder with fEndOfStream then waits for
                // it to come out.
                int iEncoderInputBufferIndex;
                drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, false);
                iEncoderInputBufferIndex = m_oAudioEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
                while (iEncoderInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    iEncoderInputBufferIndex = m_oAudioEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
                    if (iEncoderInputBufferIndex >= 0) {
                        break;
                    }
                }
                m_oAudioEncoder.queueInputBuffer(iEncoderInputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }

        }

    }

    protected void prepareFadeOutRatiosTable(int iNumRatios)
    {
        // Only the first call with a positive count builds the table; later calls keep it, and
        // cleanupRecorder doesn't clear it, so later fades reuse the first length.
        if (m_rAudioFadeOutRatios == null)
        {
            if (iNumRatios > 0) {
                m_rAudioFadeOutRatios = new float[iNumRatios];
                float rAudioFadeOutDb = -60.0F;
                // Spreads -60 dB evenly over the entries and converts with 10^(dB/20): for 4
                // entries the steps are 0, -15, -30 and -45 dB, giving ratios 1.0, 0.178, 0.0316
                // and 0.0056; the last entry stays one step above -60 dB.
                float rAudioFadeOutStep = rAudioFadeOutDb / m_rAudioFadeOutRatios.length;
                for (int i=0; i<m_rAudioFadeOutRatios.length; i++) {

                    float rDb = (i * rAudioFadeOutStep);
                    float rRatio = (float) (Math.pow(10.0,(rDb/20.0F)));
                    m_rAudioFadeOutRatios[i] = rRatio;

                }
            }
        }

    }

    protected void fadeOutSoundtrack(int iDurationInMs)
    {
        // Without a sample rate no ratio count can be derived, so no fade starts.
        if (m_iAudioSampleRate == 0)
        {
            return;
        }

        // Ignored while a fade is already running; a new one starts only while the index is -1,
        // which cleanupRecorder restores.
        if (m_iAudioFadeOutCurrentIndex < 0) {
            float rDurationInSec = (iDurationInMs / 1000.0F);
            // One ratio per sample frame: a 2000 ms fade at 44100 Hz gives 88200 ratios, and a
            // duration shorter than one sample period gives 0 and no fade.
            int iNumRatios = (int) (m_iAudioSampleRate * rDurationInSec);
            if (iNumRatios > 0) {
                prepareFadeOutRatiosTable(iNumRatios);
                if (m_rAudioFadeOutRatios != null) {
                    m_iAudioFadeOutCurrentIndex = 0;
                }
            }
        }
    }

    /**
     * Scales 16-bit PCM in place along the fade table, using the destination buffer as scratch.
     */
    protected void processAudioFadeOut(ByteBuffer oSrcSampleBuffer, ByteBuffer oDstSampleBuffer)
    {
        try
        {

            // Matching capacity and byte order make the values written to the destination line up
            // byte for byte with the source.
            if (
                    (oSrcSampleBuffer == null) ||
                    (oDstSampleBuffer == null) ||
                    (oSrcSampleBuffer.capacity() != oDstSampleBuffer.capacity()) ||
                    (oSrcSampleBuffer.order() != oDstSampleBuffer.order())
            ) {
                Log.e(TAG, "processAudioFadeOut, Invalid sample buffer!");
                return;
            }

            if (m_iAudioNumChannels <= 0) {
                Log.e(TAG, "processAudioFadeOut, Invalid audio asset data!");
                return;
            }

            float rRatio = 0.0F;

            oSrcSampleBuffer.rewind();
            oDstSampleBuffer.rewind();
            oDstSampleBuffer.limit(oSrcSampleBuffer.limit());
            // Allocated buffers read big-endian unless set otherwise, while codec PCM is in native
            // order; on a little-endian device each value read is swapped to its real value,
            // scaled, and swapped back, so the written bytes keep the codec's layout.
            boolean fConvertEndian = (ByteOrder.BIG_ENDIAN != ByteOrder.nativeOrder());

            switch (m_iAudioNumChannels) {
                case 1: {
                    while (oSrcSampleBuffer.hasRemaining()) {
                        // Advances one ratio per sample and, past the table's end, keeps the last
                        // and quietest ratio for the rest of the recording.
                        if (m_iAudioFadeOutCurrentIndex < m_rAudioFadeOutRatios.length) {
                            rRatio = m_rAudioFadeOutRatios[m_iAudioFadeOutCurrentIndex++];
                        } else {
                            rRatio = m_rAudioFadeOutRatios[m_rAudioFadeOutRatios.length - 1];
                        }
                        if (fConvertEndian) {
                            oDstSampleBuffer.putShort(byteSwapShort((short) (byteSwapShort(oSrcSampleBuffer.getShort()) * rRatio)));
                        } else {
                            oDstSampleBuffer.putShort((short) (1.0F * oSrcSampleBuffer.getShort() * rRatio));
                        }
                    }
                    break;
                }
                case 2: {
                    // Stereo values are interleaved left then right, so each iteration reads and
                    // writes two values with the same ratio.
                    while (oSrcSampleBuffer.hasRemaining()) {
                        if (m_iAudioFadeOutCurrentIndex < m_rAudioFadeOutRatios.length) {
                            rRatio = m_rAudioFadeOutRatios[m_iAudioFadeOutCurrentIndex++];
                        } else {
                            rRatio = m_rAudioFadeOutRatios[m_rAudioFadeOutRatios.length - 1];
                        }
                        if (fConvertEndian) {
                            oDstSampleBuffer.putShort(byteSwapShort((short) (byteSwapShort(oSrcSampleBuffer.getShort()) * rRatio)));
                            oDstSampleBuffer.putShort(byteSwapShort((short) (byteSwapShort(oSrcSampleBuffer.getShort()) * rRatio)));
                        } else {
                            oDstSampleBuffer.putShort((short) (1.0F * oSrcSampleBuffer.getShort() * rRatio));
                            oDstSampleBuffer.putShort((short) (1.0F * oSrcSampleBuffer.getShort() * rRatio));
                        }
                    }
                    break;
                }
            }

            // Copies the scaled data back over the source and rewinds it, so the caller queues the
            // faded samples from m_oAudioSourceData with the same size.
            oSrcSampleBuffer.rewind();
            oDstSampleBuffer.rewind();
            oSrcSampleBuffer.put(oDstSampleBuffer);
            oSrcSampleBuffer.rewind();

        }
        catch (Exception e)
        {
            reportException(e);
        }
    }

    public Surface getInputSurface()
    {
        // Set between a successful startRecorder and cleanupRecorder, and null otherwise.
        return m_oInputSurface;
    }

    protected void cleanupRecorder()
    {
        // Stops the muxer before releasing the encoders, and each release sits in its own try, so
        // one failure doesn't keep the rest from being freed.
        stopMuxer();
        if (m_oVideoEncoder != null) {
            try {
                m_oVideoEncoder.stop();
                m_oVideoEncoder.release();
            } catch (Exception e) {
                reportException(e);
            }
            m_oVideoEncoder = null;
        }
        m_fVideoEncoderRunning = false;
        if (m_oInputSurface != null) {
            try {
                m_oInputSurface.release();
            } catch (Exception e) {
                reportException(e);
            }
            m_oInputSurface = null;
        }
        if (m_oAudioEncoder != null) {
            try {
                m_oAudioEncoder.stop();
                m_oAudioEncoder.release();
            } catch (Exception e) {
                reportException(e);
            }
            m_oAudioEncoder = null;
        }
        m_fAudioEncoderRunning = false;
        if (m_oAudioDecoder != null) {
            try {
                m_oAudioDecoder.stop();
                m_oAudioDecoder.release();
            } catch (Exception e) {
                reportException(e);
            }
            m_oAudioDecoder = null;
        }
        m_fAudioDecoderEOS = false;
        if (m_oAudioMediaExtractor != null) {
            try {
                m_oAudioMediaExtractor.release();
            } catch (Exception e) {
                reportException(e);
            }
            m_oAudioMediaExtractor = null;
        }
        m_fAudioMediaExtractorEOS = false;
        if (m_oAudioSourceData != null) {
            m_oAudioSourceData = null;
        }
        // A later recording paces its audio from 0 again, seeded and unfaded.
        m_lNumWrittenAudioSamples = 0;
        m_lNextAudioInputPresentationTimeNs = 0;
        m_lNextAudioEncodedPresentationTimeUs = 0;
        m_lLastVideoPresentationTimeNs = 0;
        m_fSeededAudioEncoding = false;
        m_iAudioFadeOutCurrentIndex = -1;
        // The thread isn't joined; dropping the reference leaves it to exit on its own once it
        // sees m_fRecording false.
        if (m_oProcessingThread != null) {
            m_oProcessingThread = null;
        }
        m_fRecording = false;
        m_oContext = null;
        m_oOutputFile = null;
    }

    protected void reportException(Exception e)
    {
        // A null argument is ignored.
        if (e == null) return;

        // Logs the message, or a default text when there is none, plus the stack trace and, for
        // codec errors, the codec's diagnostic string; exceptions while reporting are caught so
        // they don't propagate.
        try {
            String sMessage = e.getMessage();
            if (sMessage == null) sMessage = "Unspecified Error Message";
            Log.d(TAG, sMessage);
            e.printStackTrace();
            if (e instanceof MediaCodec.CodecException) {
                String sDiagnosticInfo = ((MediaCodec.CodecException) e).getDiagnosticInfo();
                Log.d(TAG, sDiagnosticInfo);
            }
        }
        catch (Exception e2)
        {
            Log.d(TAG, "Error while reporting Exception");
        }
    }
}
