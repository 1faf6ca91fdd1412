/*
 * Plays a video file or asset into an OpenGL external texture through one of two renderers that
 * share one interface: a MediaPlayer-driven one and a MediaCodec decoding one. The constructor
 * opens the source, through an asset file descriptor when the path is an asset path, and hands the
 * player or extractor to the chosen renderer, which then owns it. The wrapper's methods forward to
 * that renderer and return 0, false or null when no renderer exists. Callers pass elapsed time in
 * milliseconds to drawFrame and get back the texture transform matrix for the frame now in the
 * texture. Both renderers create their GL texture in their constructors and delete it in dispose,
 * so construction, drawing and disposal need a current GL context on the calling thread.
 */
package com.obmedor.Videoshow;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

@SuppressWarnings("deprecation")
class VCD {
    public VCD(Activity oActivity, String strFilePath, int iPlaybackSpeedMultiplier, int iTrimStartTimeMS, int iTrimEndTimeMS, int iFrameWait, boolean fUseVideoMediaPlayer) {
		// A non-positive end, or one not after the start, becomes -1, which both renderers treat
		// as playing to the end of the video; for example start 2000 and end 1500 give -1.
		if (iTrimEndTimeMS <= 0 || iTrimEndTimeMS <= iTrimStartTimeMS) { iTrimEndTimeMS = -1; }
		AssetFileDescriptor oAssetFileDescriptor = null;
		MediaPlayer oMediaPlayer = null;
		MediaExtractor oMediaExtractor = null;
		m_oRenderer = null;
        try {
			if (fUseVideoMediaPlayer) {
				oMediaPlayer = new MediaPlayer();
				// Assets are opened with openFd and passed as descriptor, offset and length,
				// because an asset is a region inside the package file rather than a file with its
				// own path.
				if (PackageUtils.IsAssetFilePath(strFilePath)) {
					oAssetFileDescriptor = oActivity.getAssets().openFd(PackageUtils.FormatFilePathForAssetApis(strFilePath));
					oMediaPlayer.setDataSource(oAssetFileDescriptor.getFileDescriptor(), oAssetFileDescriptor.getStartOffset(), oAssetFileDescriptor.getLength());
				} else {
					oMediaPlayer.setDataSource(strFilePath);
				}
				// The renderer is built before prepare so that its prepared and error listeners
				// and its output surface are in place when preparation completes. If prepare or
				// start then throws, m_oRenderer stays set and the catch below leaves the player
				// to the renderer's dispose.
				m_oRenderer = new VMPR(oMediaPlayer, iPlaybackSpeedMultiplier, iTrimStartTimeMS, iTrimEndTimeMS);
				// Audio is silenced; only the picture reaches the texture.
				oMediaPlayer.setVolume(0, 0);
				oMediaPlayer.prepare();
				oMediaPlayer.start();
			} else {
				if (PackageUtils.IsAssetFilePath(strFilePath)) {
					oAssetFileDescriptor = oActivity.getAssets().openFd(PackageUtils.FormatFilePathForAssetApis(strFilePath));
					oMediaExtractor = new MediaExtractor();
					oMediaExtractor.setDataSource(oAssetFileDescriptor.getFileDescriptor(), oAssetFileDescriptor.getStartOffset(), oAssetFileDescriptor.getLength());
				} else {
					oMediaExtractor = new MediaExtractor();
					oMediaExtractor.setDataSource(strFilePath);
				}
				// The decoder renderer takes over the extractor, selects its first video track and
				// starts its decoder before returning. If this constructor throws, m_oRenderer
				// stays null and the catch below releases the extractor.
				m_oRenderer = new VDR(oMediaExtractor, iPlaybackSpeedMultiplier, iTrimStartTimeMS, iTrimEndTimeMS, iFrameWait);
			}
        } catch (Exception oException) {
            reportException(oException);
			// Without a renderer to dispose of them, the player or extractor is released here.
			if (m_oRenderer == null && oMediaPlayer != null) { oMediaPlayer.release(); }
			if (m_oRenderer == null && oMediaExtractor != null) { oMediaExtractor.release(); }
        } finally {
            try {
                if (oAssetFileDescriptor != null) { oAssetFileDescriptor.close(); }
            } catch (Exception oException) {
                reportException(oException);
            }
        }
    }

	public void pause() {
		if (m_oRenderer != null) { m_oRenderer.pause(); }
	}

	public void resume() {
		if (m_oRenderer != null) { m_oRenderer.resume(); }
	}

	public boolean getLastDrawFrameLooped() { return (m_oRenderer == null) ? false : m_oRenderer.getLastDrawFrameLooped(); }

	public void reset() {
		if (m_oRenderer != null) { m_oRenderer.reset(); }
	}

	/**
	 * Nulling the field makes a second dispose, and every later call, a no-op.
	 */
	public void dispose() {
		if (m_oRenderer != null) { m_oRenderer.dispose(); }
		m_oRenderer = null;
	}

	public int getVideoHeight() { return (m_oRenderer == null) ? 0 : m_oRenderer.getVideoHeight(); }

	public int getVideoWidth() { return (m_oRenderer == null) ? 0 : m_oRenderer.getVideoWidth(); }

	public int getTextureId() { return (m_oRenderer == null) ? 0 : m_oRenderer.getTextureId(); }

	/**
	 * Returns a 16-float column-major matrix from the renderer, or null when construction failed
	 * or after dispose, so callers must handle null.
	 */
	public float[] drawFrame(long lDrawFrameTimeMS) {
		return (m_oRenderer == null) ? null : m_oRenderer.drawFrame(lDrawFrameTimeMS);
	}


	/**
	 * Drains every queued GL error flag so that the next checkGlError reports only errors raised
	 * by the call it follows. The nested renderers share this and the helpers below.
	 */
	protected static void purgeGlErrors() { while (GLES20.glGetError() != GLES20.GL_NO_ERROR); }

	/**
	 * Throws on the first pending error, so the loop body runs at most once; the exception leaves
	 * a renderer constructor and reaches the catch in the VCD constructor.
	 */
	protected static void checkGlError(String strOperation) {
        int iError;
        while ((iError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, strOperation + ": glError " + iError);
            throw new RuntimeException(strOperation + ": glError " + iError);
        }
	}

	/**
	 * Only logs and never throws; null input is ignored, and for a codec failure the codec's
	 * diagnostic string is logged as well.
	 */
	protected static void reportException(Exception oException) {
		try {
			if (oException == null) { return; }
			String strMessage = oException.getMessage();
			Log.d(TAG, (strMessage == null) ? "Unspecified Error Message" : strMessage);
			oException.printStackTrace();

			if (oException instanceof MediaCodec.CodecException) {
				Log.d(TAG, ((MediaCodec.CodecException) oException).getDiagnosticInfo());
			}
		} catch (Exception oException2) {
			Log.d(TAG, "Error while reporting Exception");
		}
	}

	/**
	 * Null when construction failed before a renderer existed, and after dispose.
	 */
	IVideoRenderer m_oRenderer;
	protected static final String TAG = "PicaVCD";
    protected static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	protected static final boolean VERBOSE = false;

    // Interface to generalize decoders
    public interface IVideoRenderer {
        int getVideoHeight();

        int getVideoWidth();

        int getTextureId();

        /**
         * Takes milliseconds since playback began and returns the current texture transform
         * matrix.
         */
        float[] drawFrame(long lDrawFrameTimeMS);

        void reset();

        void pause();

        void resume();

        void dispose();

        /**
         * True when the latest drawFrame call wrapped playback back to the trim start.
         */
        boolean getLastDrawFrameLooped();
    }

    // Video renderer that decodes with a MediaCodec decoder into a SurfaceTexture.
    public static class VDR implements SurfaceTexture.OnFrameAvailableListener, IVideoRenderer {
        /**
         * Converts trim times from milliseconds to microseconds and turns looping off only for a
         * speed multiplier of 2. It selects the first track whose MIME type starts with "video/";
         * with no such track the format stays null, the next line throws, and the VCD constructor
         * catches it and releases the extractor.
         */
        public VDR(MediaExtractor oVideoMediaExtractor, int iPlaybackSpeedMultiplier, int iTrimStartTimeMS, int iTrimEndTimeMS, int iFrameWait) {
            m_oVideoMediaExtractor = oVideoMediaExtractor;
            m_lTrimStartTimeUs = (long) iTrimStartTimeMS * 1000L;
            m_lTrimEndTimeUs = (long) iTrimEndTimeMS * 1000L;
            m_fLoop = (2 != iPlaybackSpeedMultiplier);
            m_fAwaitFrame = (iFrameWait != 0);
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
            // With a 10,000,000 us video, a 12,000,000 us start resets to 0, and an end of
            // 10,000,000 or more, or one not after the start, becomes -1.
            if (m_lTrimStartTimeUs >= m_lVideoDurationUs) {
                m_lTrimStartTimeUs = 0L;
            }
            if (m_lTrimStartTimeUs >= m_lTrimEndTimeUs || m_lTrimEndTimeUs >= m_lVideoDurationUs) {
                m_lTrimEndTimeUs = -1L;
            }
            // The range is the trimmed length: duration 10,000,000, start 2,000,000 and end -1
            // give 8,000,000; end 6,000,000 gives 4,000,000. drawFrame wraps its target time by
            // this value.
            m_lRangeDurationUs = (((m_lTrimEndTimeUs <= 0L) ? m_lVideoDurationUs : m_lTrimEndTimeUs) - m_lTrimStartTimeUs);
            Matrix.setIdentityM(m_rTransformMatrix, 0);
            // GL setup must come first because the decoder's output Surface wraps the
            // SurfaceTexture made there.
            initializeGL(); // creates m_oSurfaceTexture and m_iTextureID
            m_oSurface = new Surface(m_oSurfaceTexture);
            try {
                // Set before the decoder starts; cleanupDecoder clears it on any failure, which
                // ends drawFrame's decode loop.
                m_fDecoding = true;
                // Positions the extractor on the sync sample at or before the trim start, so
                // decoding begins on a frame the decoder can decode alone.
                mediaExtractorSeekTo(m_lTrimStartTimeUs, "init");
                m_oVideoDecoder = MediaCodec.createDecoderByType(m_oVideoInputFormat.getString(MediaFormat.KEY_MIME));
                // Configuring with a Surface sends decoded frames to the SurfaceTexture rather
                // than to byte buffers; a frame appears only when its output buffer is released
                // with render set to true.
                m_oVideoDecoder.configure(m_oVideoInputFormat, m_oSurface, null, 0);
                m_oVideoDecoder.start();
            } catch (Exception oException) {
                VCD.reportException(oException);
                // Releases the extractor as well, so a failed renderer holds only its texture and
                // surfaces until dispose.
                cleanupDecoder();
            }
        }

        /**
         * Seeks using the mode from getMediaExtractorSeekMode, which a subclass can override, and
         * brackets the seek with the timer fields.
         */
        protected void mediaExtractorSeekTo(long lSyncSeekTimeUs, String strCallingFunction) {
            timerStart();
            m_oVideoMediaExtractor.seekTo(lSyncSeekTimeUs, getMediaExtractorSeekMode());
            timerEnd("mediaExtractorSeekTo (" + strCallingFunction + ")");
            m_oVideoMediaExtractor.getSampleTime();
        }

        protected int getMediaExtractorSeekMode() {
            return MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
        }

        /**
         * The timer pair only stores nanoTime stamps in m_lTimerStartTime and m_lTimerEndTime.
         */
        protected void timerStart() {
            m_lTimerStartTime = System.nanoTime();
        }

        protected void timerEnd(String strName) {
            m_lTimerEndTime = System.nanoTime();
        }

        /**
         * Feeds input samples until one output buffer is handled or the decoder reports end of
         * stream. drawFrame calls this repeatedly until the last queued sample time, plus any wrap
         * offset, reaches lTargetTimeUs. Each pass tries to queue one sample, then waits for one
         * output buffer. An output format change or an empty dequeue leads to another input
         * attempt, and a buffers-changed notice restarts the outer loop.
         */
        protected void advanceVideoSource(long lTargetTimeUs) {
            // After a failure the decoder is null; drawFrame's loop also stops because
            // cleanupDecoder cleared m_fDecoding.
            if (m_oVideoDecoder == null) {
                return;
            }
            try {
                // Fetched once; each index returned by dequeueInputBuffer selects a buffer from
                // this array.
                ByteBuffer[] rDecoderInputBuffers = m_oVideoDecoder.getInputBuffers();
                outputBuffersLoop:
                while (true) {
                    m_oVideoDecoder.getOutputBuffers();
                    while (!m_fVideoDecoderEOS) {
                        while (true) {
                            if (m_fVideoMediaExtractorEOS) {
                                break;
                            }
                            // Waits up to 10 ms; a negative result means no input buffer came
                            // free, and the code moves on to draining output.
                            int iDecoderInputBufferIndex = m_oVideoDecoder.dequeueInputBuffer(DEFAULT_DECODER_TIMEOUT_USEC);
                            if (iDecoderInputBufferIndex >= 0) {
                                ByteBuffer oDecoderInputBuffer = rDecoderInputBuffers[iDecoderInputBufferIndex];
                                // A negative size means the extractor has no more samples;
                                // lSampleTimeUs then stays 0.
                                int iChunkSize = m_oVideoMediaExtractor.readSampleData(oDecoderInputBuffer, 0);
                                long lSampleTimeUs = 0L;
                                if (iChunkSize < 0) {
                                    Log.i(TAG, "Video Media Extractor EOS.");
                                } else {
                                    lSampleTimeUs = m_oVideoMediaExtractor.getSampleTime();
                                }
                                // Wraps or ends at the stream end, or at a sample past the trim
                                // end while no wrap has yet happened in this drawFrame call, that
                                // is while m_lOffsetTimeUs is still 0. With end 6,000,000, a
                                // sample at 6,033,000 triggers it.
                                if (iChunkSize < 0 || (m_lTrimEndTimeUs > 0L && m_lTrimEndTimeUs < lSampleTimeUs && m_lOffsetTimeUs <= 0)) {
                                    // To wrap, the flush discards queued input and pending output,
                                    // and the extractor returns to the trim start. The current
                                    // time drops to 0 while the offset grows by one range, so the
                                    // sum stays comparable to the target. The dequeued input
                                    // buffer is dropped by the flush, so the loop asks for a new
                                    // one.
                                    if (m_fLoop) {
                                        // loop
                                        timerStart();
                                        m_oVideoDecoder.flush();
                                        timerEnd("VideoDecoder.flush()");
                                        mediaExtractorSeekTo(m_lTrimStartTimeUs, "advanceVideoSource");
                                        m_lCurrentTimeUs = 0L;
                                        m_lOffsetTimeUs += m_lRangeDurationUs;
                                        m_fLastDrawFrameLooped = true;
                                        continue; // input restarts at the trim start; this buffer is not queued
                                    }
                                    m_fVideoMediaExtractorEOS = true;
                                    iChunkSize = 0;
                                } else {
                                    // m_lCurrentTimeUs follows the newest sample queued as input,
                                    // not the frame last shown.
                                    m_lCurrentTimeUs = lSampleTimeUs;
                                }
                                // At the end an empty buffer carries the end-of-stream flag, so
                                // the decoder drains and later reports end of stream on its
                                // output. A trim end without looping ends the stream the same way.
                                m_oVideoDecoder.queueInputBuffer(iDecoderInputBufferIndex, 0, iChunkSize, lSampleTimeUs, m_fVideoMediaExtractorEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                                if (!m_fVideoMediaExtractorEOS) {
                                    m_oVideoMediaExtractor.advance();
                                }
                                break;
                            } else {
                                // No input buffer came free within the timeout; the code goes on
                                // to drain output.
                                Log.d(TAG, "dequeueInputBuffer returned: " + iDecoderInputBufferIndex);
                                break;
                            }

                        }
                        // Waits up to 10 ms for a decoded buffer, a format or buffers notice, or
                        // nothing.
                        int iDecoderOutputBufferIndex = m_oVideoDecoder.dequeueOutputBuffer(m_oVideoDecoderBufferInfo, DEFAULT_DECODER_TIMEOUT_USEC);
                        if (iDecoderOutputBufferIndex >= 0) {
                            // A zero size, as on the end-of-stream buffer, carries no picture.
                            boolean fMadeVideoFrameForOutput = (m_oVideoDecoderBufferInfo.size > 0);
                            // When not waiting for frames, frames whose queued time is still
                            // behind the target are dropped to catch up. The first frame is always
                            // shown because m_fHasRendered is still false.
                            if (fMadeVideoFrameForOutput && !m_fAwaitFrame && m_fHasRendered && (m_lCurrentTimeUs + m_lOffsetTimeUs) < lTargetTimeUs) {
                                fMadeVideoFrameForOutput = false;
                            } // frames still behind the target time are released without rendering
                            // Rendering sends the frame to the SurfaceTexture; otherwise the
                            // buffer is discarded.
                            m_oVideoDecoder.releaseOutputBuffer(iDecoderOutputBufferIndex, fMadeVideoFrameForOutput);
                            if (fMadeVideoFrameForOutput) {
                                m_fHasRendered = true;
                                // With waiting on, the texture is latched only after
                                // onFrameAvailable sets the flag or the waits run out; dispose
                                // clearing m_fDecoding stops the waiting at the next 100 ms
                                // timeout.
                                if (m_fAwaitFrame) {
                                    synchronized (m_oFrameSyncObject) {
                                        int iFrameWaitCount = 0;
                                        while ((iFrameWaitCount < ((m_fFirstFrame) ? 20 : 2)) && !m_fFrameAvailable && m_fDecoding) { // first frame up to 2s, later ones up to 200ms
                                            try {
                                                m_oFrameSyncObject.wait(FRAME_WAIT_TIMEOUT_MS);
                                            } catch (Exception oException) {
                                                VCD.reportException(oException);
                                            }
                                            ++iFrameWaitCount;
                                        }
                                        if (iFrameWaitCount > 1) {
                                            Log.i(TAG, "decoder frame dropped");
                                        }
                                        // Cleared so that the next frame waits for a fresh
                                        // callback.
                                        m_fFrameAvailable = false;
                                    }
                                }
                                if (m_oSurfaceTexture != null) {
                                    // Latches the newest frame into the texture and reads its
                                    // transform; like every GL call here it needs this thread's GL
                                    // context.
                                    m_oSurfaceTexture.updateTexImage();
                                    m_oSurfaceTexture.getTransformMatrix(m_rTransformMatrix);
                                }
                            }
                            // Once set, this ends drawFrame's decode loop until reset or
                            // cleanupDecoder clears it.
                            if ((m_oVideoDecoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                Log.i(TAG, "Video Decoder EOS.");
                                m_fVideoDecoderEOS = true;
                            }
                            break;
                        }
                        // Restarts the outer loop so that the output buffers are fetched again.
                        if (iDecoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            continue outputBuffersLoop;
                        }
                        // The new format can carry crop keys, so the reported size may change
                        // here.
                        if (iDecoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat newFormat = m_oVideoDecoder.getOutputFormat();
                            Log.i(TAG, "Video Decoder output format has changed to: " + newFormat);
                            updateSizeFromFormat(newFormat);
                            continue;
                        }
                        // Usually a try-again result; the loop queues more input and polls again.
                        Log.d(TAG, "dequeueOutputBuffer returned: " + iDecoderOutputBufferIndex);
                    }
                    break;
                }
            } catch (Exception oException) {
                VCD.reportException(oException);
                // Any decoder or extractor exception tears both down and stops decoding for good;
                // the texture keeps its last frame until dispose.
                cleanupDecoder();
            }
        }

        /**
         * Stops and releases the decoder and releases the extractor, each failure only logged,
         * then clears both end flags and m_fDecoding. A second call finds both null and only
         * resets the flags.
         */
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

        /**
         * Crop keys give inclusive bounds, so crop-left 0 and crop-right 1919 give a width of
         * 1920; without them KEY_WIDTH and KEY_HEIGHT are used.
         */
        protected void updateSizeFromFormat(MediaFormat oVideoFormat) {
            m_iVideoWidth = oVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
            if (oVideoFormat.containsKey("crop-left") && oVideoFormat.containsKey("crop-right")) {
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
         * Creates one external OES texture with nearest minification and linear magnification,
         * wraps it in a SurfaceTexture and registers this object for frame callbacks. A GL error
         * throws out of the constructor.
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

        /**
         * May run on another thread; under the frame lock it marks a frame ready and wakes a
         * decoder thread waiting in advanceVideoSource. Clearing m_fFirstFrame shortens later
         * waits from 20 tries to 2.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture oSurfaceTexture) {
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
            // Cleared first so that a frame wait in progress on another thread stops at its next
            // timeout.
            m_fDecoding = false;
            cleanupDecoder();
            if (m_oSurface != null) {
                m_oSurface.release();
                m_oSurface = null;
            }
            if (m_oSurfaceTexture != null) {
                // The listener is removed before release so that no callback reaches a disposed
                // renderer.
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

        /**
         * Converts the draw time to a target within the trimmed range and decodes until the queued
         * sample time reaches it, then returns the current transform matrix.
         */
        public float[] drawFrame(long lDrawFrameTimeMS) {
            try {
                // With waiting on, a frame that arrived after the last decode pass is latched here
                // before more decoding.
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
            // A zero range would divide by zero below, so the current matrix is returned without
            // decoding.
            if (m_lRangeDurationUs <= 0) {
                return m_rTransformMatrix;
            }
            long lDrawFrameTimeUs = (lDrawFrameTimeMS * 1000L);
            // Start 2,000,000, range 4,000,000 and a draw time of 9,500 ms give 9,500,000 minus 2
            // full ranges (8,000,000) plus the start, a target of 3,500,000.
            long lTargetTimeUs = (m_lTrimStartTimeUs + lDrawFrameTimeUs) - ((lDrawFrameTimeUs / m_lRangeDurationUs) * m_lRangeDurationUs);
            m_lOffsetTimeUs = 0L;
            // When the target moved forward, resetting the current time makes the loop below
            // decode at least once; when the target wrapped backward the old time is kept.
            if (m_lPreviousTargetTimeUs < lTargetTimeUs) {
                m_lCurrentTimeUs = 0L;
            }
            // Runs until the queued time reaches the target and a frame has been shown, or until
            // decoding failed or the decoder reached end of stream.
            while (m_fDecoding && !m_fVideoDecoderEOS && ((m_lCurrentTimeUs + m_lOffsetTimeUs < lTargetTimeUs) || !m_fHasRendered)) {
                advanceVideoSource(lTargetTimeUs);
            }
            // The offset only counts wraps inside one call, so it starts and ends each call at 0.
            m_lOffsetTimeUs = 0L;
            m_lPreviousTargetTimeUs = lTargetTimeUs;
            return m_rTransformMatrix;
        }

        /**
         * No-ops: decoding advances only inside drawFrame, so nothing runs between draws.
         */
        public void pause() {
        }

        public void resume() {
        }

        /**
         * Rewinds to the trim start and clears both end flags so that a finished play-through
         * decodes again.
         */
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
        /**
         * True until the first onFrameAvailable; it selects the longer 2 s frame wait.
         */
        protected volatile boolean m_fFirstFrame = true;
        protected volatile boolean m_fDecoding = false;
        /**
         * Presentation time of the newest queued sample; set to 0 on a wrap and when drawFrame's
         * target moves forward.
         */
        protected volatile long m_lCurrentTimeUs = 0L;
        /**
         * Sum of ranges wrapped during the current drawFrame call.
         */
        protected volatile long m_lOffsetTimeUs = 0L;
        /**
         * Target of the previous drawFrame call; a smaller new target means the draw time wrapped.
         */
        protected volatile long m_lPreviousTargetTimeUs = 0L;
        protected volatile long m_lLastVideoPresentationTimeNs;
        protected long m_lTrimStartTimeUs = 0L;
        /**
         * Non-positive means no trim end.
         */
        protected long m_lTrimEndTimeUs = 0L;
        /**
         * Length of the trimmed range in microseconds; drawFrame wraps targets by it.
         */
        protected long m_lRangeDurationUs = 0L;
        protected boolean m_fLoop = true;
        protected long m_lTimerStartTime = 0;
        protected long m_lTimerEndTime = 0;
        protected static final String TAG = "PicaVDR_56";
        protected static final int FRAME_WAIT_TIMEOUT_MS = 100;
        /**
         * Microseconds, so each dequeue waits at most 10 ms.
         */
        protected static final int DEFAULT_DECODER_TIMEOUT_USEC = 10000;
    }

    // Video renderer that plays through a MediaPlayer into a SurfaceTexture bound to an OpenGL texture.
    public static class VMPR implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, IVideoRenderer {
        /**
         * Trim limits are checked only in onPrepared, once the duration is known; the trim end
         * itself is enforced in drawFrame by seeking back to the start or pausing. Looping is also
         * set on the player so that playback past the end of the file wraps.
         */
        public VMPR(MediaPlayer oMediaPlayer, int iPlaybackSpeedMultiplier, int iTrimStartTimeMS, int iTrimEndTimeMS) {
            m_lTrimStartTimeUs = (long) iTrimStartTimeMS * 1000L;
            m_lTrimEndTimeUs = (long) iTrimEndTimeMS * 1000L;
            m_oMediaPlayer = oMediaPlayer;
            m_oMediaPlayer.setOnPreparedListener(this);
            m_oMediaPlayer.setOnErrorListener(this);
            m_fLoop = (2 != iPlaybackSpeedMultiplier);
            m_oMediaPlayer.setLooping(m_fLoop);
            Matrix.setIdentityM(m_rTransformMatrix, 0);
            initializeGL();
        }

        /**
         * Same texture setup as the decoder renderer, but the player receives a Surface over the
         * SurfaceTexture as its video output.
         */
        protected void initializeGL() {
            // Create a texture object and bind it.
            VCD.purgeGlErrors();
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            VCD.checkGlError("glGenTextures");
            m_iTextureID = textures[0];
            GLES20.glBindTexture(VCD.GL_TEXTURE_EXTERNAL_OES, m_iTextureID);
            VCD.checkGlError("glBindTexture m_iTextureID");
            GLES20.glTexParameterf(VCD.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(VCD.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Create a SurfaceTexture, with an external texture, in this EGL context.
            m_oSurface = new SurfaceTexture(m_iTextureID);
            m_oSurface.setOnFrameAvailableListener(this);
            Surface oSurface = new Surface(m_oSurface);
            m_oMediaPlayer.setSurface(oSurface);
            oSurface.release();
        }

        /**
         * Runs under this object's lock so that it does not interleave with drawFrame or
         * onFrameAvailable. The wrapper drops its reference afterwards, so through VCD it runs
         * once per renderer.
         */
        public void dispose() {
            synchronized (this) {
                try {
                    // A player in its error state, after a failed prepare, throws here.
                    m_oMediaPlayer.stop();
                } catch (IllegalStateException oException) {
                    VCD.reportException(oException);
                }
                m_oMediaPlayer.setOnPreparedListener(null);
                m_oMediaPlayer.setOnErrorListener(null);
                m_oMediaPlayer.release();
                m_oMediaPlayer = null;
                m_oSurface.setOnFrameAvailableListener(null);
                m_oSurface.release();
                if (m_iTextureID != 0) {
                    GLES20.glDeleteTextures(1, new int[]{m_iTextureID}, 0);
                    m_iTextureID = 0;
                }
            }
        }

        /**
         * Reports 0 until onPrepared has seen a positive duration.
         */
        public int getVideoWidth() {
            return (!m_fMediaPlayerPrepared) ? 0 : m_oMediaPlayer.getVideoWidth();
        }

        public int getVideoHeight() {
            return (!m_fMediaPlayerPrepared) ? 0 : m_oMediaPlayer.getVideoHeight();
        }

        public int getTextureId() {
            return m_iTextureID;
        }

        public boolean getLastDrawFrameLooped() {
            return m_fLastDrawFrameLooped;
        }

        /**
         * The first call waits up to 200 ms for both the prepared and first-frame callbacks. Both
         * pending flags are then cleared whether or not the callbacks arrived, so later calls
         * never wait. The trim end is handled here by comparing the player position with it.
         */
        public float[] drawFrame(long lDrawFrameTimeMS) {
            if (m_fPendingPrepared || m_fPendingFirstFrame) {
                synchronized (m_oFrameSyncObject) {
                    int iFrameWaitCount = 0;
                    while ((iFrameWaitCount < 2) && (m_fPendingPrepared || m_fPendingFirstFrame) && m_oMediaPlayer != null) { // wait up to 200ms
                        try {
                            // Wait for onPrepared or onFrameAvailable
                            m_oFrameSyncObject.wait(FRAME_WAIT_TIMEOUT_MS);
                        } catch (Exception oException) {
                            VCD.reportException(oException);
                        }
                        ++iFrameWaitCount;
                    }
                    if (iFrameWaitCount > 1) {
                        Log.i(TAG, "player frame dropped");
                    }
                    m_fPendingPrepared = false;
                    m_fPendingFirstFrame = false;
                }
            }
            synchronized (this) {
                // Latches only when a frame arrived since the last draw; otherwise the texture
                // keeps the previous frame.
                if (m_fUpdateSurface) {
                    m_oSurface.updateTexImage();
                    m_oSurface.getTransformMatrix(m_rTransformMatrix);
                    m_fUpdateSurface = false;
                }
                m_fLastDrawFrameLooped = false;
                if (m_oMediaPlayer != null) {
                    // A position of 5,250 ms becomes 5,250,000 us.
                    long lPlayerPositionUs = m_oMediaPlayer.getCurrentPosition() * 1000L;
                    // At or past the trim end, a looping renderer seeks back to the trim start;
                    // otherwise the player is paused at the end.
                    if (m_lTrimEndTimeUs > 0 && lPlayerPositionUs >= m_lTrimEndTimeUs) {
                        if (m_fLoop) {
                            seekTo(m_oMediaPlayer, (int) (m_lTrimStartTimeUs / 1000));
                            m_fLastDrawFrameLooped = true;
                            // The next frame then measures from the trim start, so the loop is
                            // reported once.
                            lPlayerPositionUs = m_lTrimStartTimeUs;
                        } else {
                            m_oMediaPlayer.pause();
                        }
                    } else if (lPlayerPositionUs < m_lLastPlayerPositionUs) {
                        m_fLastDrawFrameLooped = m_fLoop;
                    }
                    m_lLastPlayerPositionUs = lPlayerPositionUs;
                }
            }
            return m_rTransformMatrix;
        }

        /**
         * The first frame clears its pending flag and wakes drawFrame only if preparation was
         * already reported. The frame lock is released before this object's lock is taken.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture oSurfaceTexture) {
            if (m_fPendingFirstFrame) {
                synchronized (m_oFrameSyncObject) {
                    try {
                        // Notify render thread that it knows that a frame is available.
                        m_fPendingFirstFrame = false;
                        if (!m_fPendingPrepared && !m_fPendingFirstFrame) {
                            m_oFrameSyncObject.notifyAll();
                        }
                    } catch (Exception oException) {
                        VCD.reportException(oException);
                    }
                }
            }
            // Marks a new frame for drawFrame. On the first frame it pauses unless m_fPlayOnLoaded
            // is set, and seeks to the trim start; a start of 2,500,000 us seeks to 2500 ms.
            synchronized (this) {
                m_fUpdateSurface = true;
                if (!m_fPlayOnLoaded && m_fFirstFrame && m_oMediaPlayer != null) {
                    m_oMediaPlayer.pause();
                }
                if (m_fFirstFrame && m_lTrimStartTimeUs > 0) { // we want to start playback at the beginning of the trimmed region
                    seekTo(m_oMediaPlayer, (int) (m_lTrimStartTimeUs / 1000));
                }
                m_fFirstFrame = false;
            }
        }

        /**
         * Wakes drawFrame once both pending flags are clear, then under this object's lock
         * validates the trim limits against the duration by the same rules as the decoder
         * renderer.
         */
        @Override
        public void onPrepared(MediaPlayer oMediaPlayer) {
            synchronized (m_oFrameSyncObject) {
                try {
                    // Notify render thread that the player is prepared.
                    m_fPendingPrepared = false;
                    if (!m_fPendingPrepared && !m_fPendingFirstFrame) {
                        m_oFrameSyncObject.notifyAll();
                    }
                } catch (Exception oException) {
                    VCD.reportException(oException);
                }
            }
            synchronized (this) {
                // only counts as prepared once a duration is known
                if (oMediaPlayer.getDuration() <= 0) {
                    return;
                }
                m_fMediaPlayerPrepared = true;
                m_lVideoDurationUs = oMediaPlayer.getDuration() * 1000L;
                if (m_lTrimStartTimeUs >= m_lVideoDurationUs) {
                    m_lTrimStartTimeUs = 0;
                }
                if (m_lTrimStartTimeUs >= m_lTrimEndTimeUs || m_lTrimEndTimeUs >= m_lVideoDurationUs) {
                    m_lTrimEndTimeUs = -1;
                }
            }
        }

        /**
         * Clears the pending prepared flag so that a waiting drawFrame stops at once instead of
         * timing out; returning false leaves the error to the player's default handling.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (m_fPendingPrepared) {
                // release a render thread waiting for onPrepared
                synchronized (m_oFrameSyncObject) {
                    try {
                        m_fPendingPrepared = false;
                        m_oFrameSyncObject.notifyAll();
                    } catch (Exception oException) {
                        VCD.reportException(oException);
                    }
                }
            }
            return false;
        }

        /**
         * pause, resume and reset are no-ops until the player counts as prepared.
         */
        public void pause() {
            if (!m_fMediaPlayerPrepared) {
                return;
            }
            m_oMediaPlayer.pause();
        }

        public void resume() {
            if (!m_fMediaPlayerPrepared) {
                return;
            }
            synchronized (this) {
                // Recorded so that a first frame arriving later does not pause playback.
                m_fPlayOnLoaded = true;
            }
            m_oMediaPlayer.start();
        }

        /**
         * Pauses at the trim start; playback continues on the next resume.
         */
        public void reset() {
            if (!m_fMediaPlayerPrepared) {
                return;
            }
            m_oMediaPlayer.pause();
            seekTo(m_oMediaPlayer, (int) (m_lTrimStartTimeUs / 1000));
        }

        /**
         * A null player is ignored. From API level 26 the two-argument seekTo, with its
         * closest-frame mode, is looked up and called by reflection. If that lookup or call fails,
         * the one-argument seekTo is used.
         */
        protected static void seekTo(MediaPlayer oMediaPlayer, int iSeekPositionMS) {
            if (oMediaPlayer == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 26) { // MediaPlayer.seekTo(long,int) Introduced in API LEVEL 26
                try {
                    Method oSeekMethod = oMediaPlayer.getClass().getMethod("seekTo", long.class, int.class);
                    if (oSeekMethod != null) {
                        oSeekMethod.invoke(oMediaPlayer, (long) iSeekPositionMS, MEDIA_PLAYER_SEEK_MODE_CLOSEST);
                        return;
                    }
                } catch (Exception oException) {
                    VCD.reportException(oException);
                }
            }
            oMediaPlayer.seekTo(iSeekPositionMS);
        }

        protected float[] m_rTransformMatrix = new float[16];
        protected int m_iTextureID = 0;
        protected SurfaceTexture m_oSurface;
        protected MediaPlayer m_oMediaPlayer;
        /**
         * Set by onFrameAvailable and cleared when drawFrame latches the frame.
         */
        protected volatile boolean m_fUpdateSurface = false;
        protected volatile boolean m_fMediaPlayerPrepared = false;
        protected boolean m_fLoop = false;
        /**
         * Starts true; onFrameAvailable pauses on the first frame only while it is false.
         */
        protected volatile boolean m_fPlayOnLoaded = true;
        protected volatile boolean m_fFirstFrame = true;
        protected long m_lVideoDurationUs = 0L;
        protected long m_lTrimStartTimeUs = 0L;
        protected long m_lTrimEndTimeUs = 0L;
        protected long m_lRangeDurationUs = 0L;
        protected boolean m_fLastDrawFrameLooped = false;
        /**
         * Position seen by the previous drawFrame call; a lower new position marks a wrap.
         */
        protected long m_lLastPlayerPositionUs = 0L;
        protected Object m_oFrameSyncObject = new Object();
        /**
         * Both pending flags start true and gate the wait in the first drawFrame call; onPrepared,
         * onFrameAvailable and onError clear them.
         */
        protected volatile boolean m_fPendingPrepared = true;
        protected volatile boolean m_fPendingFirstFrame = true;
        protected static final String TAG = "PicaVMPR_2";
        protected static final int FRAME_WAIT_TIMEOUT_MS = 100;
        public static final int MEDIA_PLAYER_SEEK_MODE_CLOSEST = 3; // value of MediaPlayer.SEEK_CLOSEST
    }
}
