package com.obmedor.Videoshow;

import android.annotation.SuppressLint;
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
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeOpenglVideoRecorder {
	private static final boolean VERBOSE = false; // lots of logging
	private static final String TAG = "PicaNOVR";

	protected static final String DEFAULT_VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
	protected static final String DEFAULT_VIDEO_FILE_EXTENSION = "mp4";
	protected static final int DEFAULT_MUXER_OUTPUT_FORMAT = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
	/**
	 * 10 ms wait used when polling the codecs.
	 */
	protected static final int DEFAULT_TIMEOUT_USEC = 10000;

	protected static final String ASSET_CLASS_NAME_RAW = "raw";
	protected static final String DEFAULT_AUDIO_MIME_TYPE = "audio/mp4a-latm";
	protected static final int DEFAULT_AUDIO_DEFAULT_BITRATE = 128000;
	protected static final int DEFAULT_AUDIO_NUM_CHANNELS = 1;
	protected static final int DEFAULT_AUDIO_SAMPLE_RATE = 44100;
	/**
	 * Samples per channel in one AAC frame; this is the step of the muxed audio clock.
	 */
	protected static final int AUDIO_SAMPLES_PER_FRAME = 1024;
	protected static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	protected static final int AUDIO_MAX_INPUT_SIZE = 16384; 

	/**
	 * Read by the processing loop outside the lock.
	 */
	protected volatile boolean m_fRecording = false;
	protected Context m_oContext = null;
	protected Thread m_oProcessingThread = null;
	
	// video encoding
	protected MediaCodec m_oVideoEncoder = null;
	protected MediaCodec.BufferInfo m_oVideoEncoderBufferInfo = null;
	protected Surface m_oInputSurface = null;
	protected MediaMuxer m_oMuxer = null;
	protected boolean m_fMuxerStarted = false;
	protected boolean m_fVideoEncoderRunning = false;
	protected int m_iVideoTrackIndex = -1;
	protected File m_oOutputFile = null;
	protected int m_iVideoFrameRate = 1;

	// audio capture from input file
	protected MediaExtractor m_oAudioMediaExtractor = null;
	protected MediaCodec m_oAudioDecoder = null;
	protected MediaCodec.BufferInfo m_oAudioDecoderBufferInfo = null;
	boolean m_fAudioMediaExtractorEOS = false;
	boolean m_fAudioDecoderEOS = false;
	protected ByteBuffer m_oAudioSourceData = null;

	// audio encoding, muxing
	protected MediaCodec m_oAudioEncoder = null;
	protected MediaCodec.BufferInfo m_oAudioEncoderBufferInfo = null;
	protected boolean m_fAudioEncoderRunning = false;
	protected int m_iAudioTrackIndex = -1;
	protected long m_lNextAudioEncodedPresentationTimeUs = 0;
	protected long m_lNextAudioInputPresentationTimeNs = 0;
	protected long m_lNumWrittenAudioSamples = 0;
	protected int m_iAudioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
	protected int m_iAudioNumChannels = DEFAULT_AUDIO_NUM_CHANNELS;

	// A/V synchronization
	protected volatile long m_lLastVideoPresentationTimeNs = 0;
	/**
	 * Guards the codecs and the muxer shared between the processing thread and start/stop.
	 */
	protected Object m_oFrameSyncObject = new Object();

	/**
	 * Launch the recorder
	 * 
	 * @param oActivity
	 * @param strOutputDir Directory for output video file output
	 * @param strOutputFileName Name for output video file, if empty one will be generated
	 * @param iVideoFrameWidth Width in pixels of video data
	 * @param iVideoFrameHeight Height in pixels of video data
	 * @param iVideoFrameRate Rate in frames per second of video data
	 * @param iIFrameIntervalSeconds Interval in seconds between I-frames
	 * @param iVideoBitrate Bitrate for encoding of video in bits per second
	 * @param strAudioInputFilePath Null or empty indicates no audio track; otherwise an asset file path or a filesystem file
	 * @param iAudioInputType Not currently used.
	 * @param iAudioInputTimeOffsetMs time in ms from start of audio input file where capture starts
	 * @param iAudioBitRate Bitrate for encoding of audio in bits per second
	 * @return true if the recorder was started
	 */
	public boolean startRecorder(Activity oActivity, String strOutputDir, String strOutputFileName, int iVideoFrameWidth, int iVideoFrameHeight, int iVideoFrameRate, int iIFrameIntervalSeconds, int iVideoBitrate, String strAudioInputFilePath, int iAudioInputType, int iAudioInputTimeOffsetMs, int iAudioBitRate) {
		// Passes the application context, so the recorder keeps no reference to the Activity.
		return startRecorder(oActivity.getApplicationContext(), strOutputDir, strOutputFileName, iVideoFrameWidth, iVideoFrameHeight, iVideoFrameRate, iIFrameIntervalSeconds, iVideoBitrate, strAudioInputFilePath, iAudioInputType, iAudioInputTimeOffsetMs, iAudioBitRate);
	}

	/**
	 * Launch the recorder
	 * 
	 * @param oContext
	 * @param strOutputDir Directory for output video file output
	 * @param strOutputFileName Name for output video file, if empty one will be generated
	 * @param iVideoFrameWidth Width in pixels of video data
	 * @param iVideoFrameHeight Height in pixels of video data
	 * @param iVideoFrameRate Rate in frames per second of video data
	 * @param iIFrameIntervalSeconds Interval in seconds between I-frames
	 * @param iVideoBitrate Bitrate for encoding of video in bits per second
	 * @param strAudioInputFilePath Null or empty indicates no audio track; otherwise an asset file path or a filesystem file
	 * @param iAudioInputType Not currently used.
	 * @param iAudioInputTimeOffsetMs time in ms from start of audio input file where capture starts
	 * @param iAudioBitRate Bitrate for encoding of audio in bits per second
	 * @return true if the recorder was started
	 */
	@SuppressLint("InlinedApi")
	public boolean startRecorder(Context oContext, String strOutputDir, String strOutputFileName, int iVideoFrameWidth, int iVideoFrameHeight, int iVideoFrameRate, int iIFrameIntervalSeconds, int iVideoBitrate, String strAudioInputFilePath, int iAudioInputType, int iAudioInputTimeOffsetMs, int iAudioBitRate) {
		// Held for all of setup, so the processing thread started below waits until every codec
		// and the muxer exist.
		synchronized(m_oFrameSyncObject) {
			m_oContext = oContext;
	
			try {
	
				m_fRecording = true;
				m_iVideoFrameRate = iVideoFrameRate;
	
				// 
				// VIDEO
				//
	
				// video encoder buffer info
				m_oVideoEncoderBufferInfo = new MediaCodec.BufferInfo();
	
				// video encoder format
				MediaFormat format = MediaFormat.createVideoFormat(DEFAULT_VIDEO_MIME_TYPE, iVideoFrameWidth, iVideoFrameHeight);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface); // color format required for input surface
				format.setInteger(MediaFormat.KEY_BIT_RATE, iVideoBitrate);
				format.setInteger(MediaFormat.KEY_FRAME_RATE, m_iVideoFrameRate);
				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iIFrameIntervalSeconds);
				Log.i(TAG, "format: " + format);
	
				// video encoder instance
				m_oVideoEncoder = MediaCodec.createEncoderByType(DEFAULT_VIDEO_MIME_TYPE);
				m_oVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	
				// define input surface
				m_oInputSurface = m_oVideoEncoder.createInputSurface();
				
				// run the video encoder
				m_oVideoEncoder.start();
				m_fVideoEncoderRunning = true;
	
	
				//
				// AUDIO input
				//
	
				// create audio input resources
				AssetFileDescriptor oAssetFileDescriptor = null;
				try {
					if (strAudioInputFilePath != null && strAudioInputFilePath.length() > 0) {
						if (PackageUtils.IsAssetFilePath(strAudioInputFilePath)) {
							String strFileName = PackageUtils.FormatFilePathForAssetApis(strAudioInputFilePath);
							oAssetFileDescriptor = m_oContext.getAssets().openFd(strFileName);
							m_oAudioMediaExtractor = new MediaExtractor();
							long lStartOffsetInFile = oAssetFileDescriptor.getStartOffset();
							long lLengthInFile = oAssetFileDescriptor.getLength();
							m_oAudioMediaExtractor.setDataSource(oAssetFileDescriptor.getFileDescriptor(),lStartOffsetInFile, lLengthInFile);
						} else {
							m_oAudioMediaExtractor = new MediaExtractor();
							m_oAudioMediaExtractor.setDataSource(strAudioInputFilePath);
						}
		
						// find the audio track
						MediaFormat oAudioFormat = null;
						for (int iTrackIndex=0; iTrackIndex < m_oAudioMediaExtractor.getTrackCount(); iTrackIndex++) {
							MediaFormat oTrackFormat = m_oAudioMediaExtractor.getTrackFormat(iTrackIndex);
							String strMimeType = oTrackFormat.getString(MediaFormat.KEY_MIME);
							// The first audio track is used and any others are ignored.
							if (strMimeType.startsWith("audio/")) {
								m_oAudioMediaExtractor.selectTrack(iTrackIndex);
								oAudioFormat = oTrackFormat;
								break;
							}
						}
						// Without an audio track no audio encoder is created, and the recording is
						// video-only.
						if (oAudioFormat == null) {
							Log.w(TAG, "Input audio file has no audio track!");
							m_oAudioMediaExtractor.release();
							m_oAudioMediaExtractor = null;
						} else {
							// seek to the specified time
							m_oAudioMediaExtractor.seekTo(((long)iAudioInputTimeOffsetMs) * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			
							// get number of channels and sample rate, which the encoder keeps
							m_iAudioNumChannels = oAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
							m_iAudioSampleRate = oAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
							
							// create buffer info, decoder
							m_oAudioDecoderBufferInfo = new MediaCodec.BufferInfo();
							m_oAudioDecoder = MediaCodec.createDecoderByType(oAudioFormat.getString(MediaFormat.KEY_MIME));
							m_oAudioDecoder.configure(oAudioFormat, null, null, 0);
							m_oAudioDecoder.start();
						}
					} // if (strAudioInputFilePath != null && strAudioInputFilePath.length() > 0)
		
				} catch (IOException ex) {
					// An IOException here also leaves the recording video-only.
					if (m_oAudioMediaExtractor != null) {
						m_oAudioMediaExtractor.release();
					}
					m_oAudioMediaExtractor = null;
		
					Log.e(TAG, "Error setting up soundtrack for extraction");
				} finally {
					// Closed whether or not audio setup succeeded.
					if (oAssetFileDescriptor != null) {
						oAssetFileDescriptor.close();
					}
				}
				
				
				//
				// AUDIO
				//
	
				// create audio encoder resources
				if (m_oAudioMediaExtractor != null) {
					// audio encoder buffer info
					m_oAudioEncoderBufferInfo = new MediaCodec.BufferInfo();
		
					// audio encoder format
					MediaFormat audio_format = MediaFormat.createAudioFormat(DEFAULT_AUDIO_MIME_TYPE, m_iAudioSampleRate, m_iAudioNumChannels);
					audio_format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
					audio_format.setInteger(MediaFormat.KEY_BIT_RATE, iAudioBitRate);
					audio_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_MAX_INPUT_SIZE);
					Log.i(TAG, "format: " + audio_format);
		
					// audio encoder instance
					m_oAudioEncoder = MediaCodec.createEncoderByType(DEFAULT_AUDIO_MIME_TYPE);
					m_oAudioEncoder.configure(audio_format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					
					// run the audio encoder
					m_oAudioEncoder.start();
					m_fAudioEncoderRunning = true;
				} // if (m_oAudioMediaExtractor != null)
	
	
		
				//
				// ENCODER OUTPUT
				//
	
				// output file
				File oPath = new File(strOutputDir);
				if (!oPath.isDirectory()) {
					oPath.mkdirs();
				}
				// An empty name produces PICA_ followed by a local yyyyMMdd'T'HHmmss time and
				// .mp4. A null name throws, and setup fails.
				if (strOutputFileName.length() <= 0) {
					Time oTime = new Time();
					oTime.setToNow();
					strOutputFileName = "PICA_" + oTime.format("%Y%m%dT%H%M%S") + "." + DEFAULT_VIDEO_FILE_EXTENSION;
				}
				m_oOutputFile = new File(strOutputDir, strOutputFileName);
				String outputPath = m_oOutputFile.toString();
				Log.d(TAG, "output file: " + outputPath);
				File oFile = new File(outputPath);
				// Any earlier file at this path is removed before the muxer writes it.
				if (oFile.exists()) {
					oFile.delete();
				}
				
				// video muxer
				m_oMuxer = new MediaMuxer(outputPath, DEFAULT_MUXER_OUTPUT_FORMAT);
				m_iVideoTrackIndex = -1;
				m_fMuxerStarted = false;

				// drain any initial encoder output
				drainEncoder(m_oVideoEncoder, m_oVideoEncoderBufferInfo, false);
				drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, false);

				// video processing thread
				m_oProcessingThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (m_fRecording) {
								// The lock is taken once per iteration so stopRecorder can get in
								// between frames. This thread first gets the lock only after
								// startRecorder has returned.
								synchronized(m_oFrameSyncObject) {
									try {
										processFrame();
									} catch (Exception ex) {
										Log.d(TAG, ex.getMessage());
										ex.printStackTrace();
									}
								}
							}
							Log.i(TAG, "Recorder processing thread completed");
						}
					});
				m_oProcessingThread.start();
	
				// 
				// DONE
				//
		
				return true;
	
			} catch (Exception ex) {
				Log.d(TAG, ex.getMessage());
				ex.printStackTrace();

				// On a setup failure, whatever was created is released and m_fRecording is
				// cleared.
				cleanupRecorder();

				return false;
			} // try-catch
	
		} 
	}

	/**
	 * Stop recording and tidy up any resources
	 */
	public void stopRecorder() {
		// Makes repeated stop calls do nothing.
		if (!m_fRecording) {
			return;
		}
		// Cleared before taking the lock, so the processing loop exits after its current iteration
		// and hands the lock to this thread.
		m_fRecording = false;

		synchronized(m_oFrameSyncObject) {

			try {

				// drain out video/audio frames and encode, number of frames determined by encoders
				processFrame();
				drainEncoder(m_oVideoEncoder, m_oVideoEncoderBufferInfo, true);
				// Feed audio one video frame past the last video timestamp before posting audio
				// EOS. At 30 fps the offset is 1000000000 / 30 = 33333333 ns. A frame rate of 0
				// throws here; the catch below logs it and cleanup still runs.
				advanceAudioEncoding(true, (1000000000L / m_iVideoFrameRate));
				drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, true);
				stopMuxer();

				// force scanning + indexing of file on disk so it appears in the media gallery
				notifyMediaScanner(m_oContext, m_oOutputFile);

			} catch (Exception ex) {
				Log.d(TAG, ex.getMessage());
				ex.printStackTrace();
			} // try-catch

			// clean up resources
			cleanupRecorder();
	    }
	}

	/**
	 * Stop the muxer
	 */
	protected void stopMuxer() {
		if (m_oMuxer != null) {
			try {
				m_oMuxer.stop();
			} catch (Exception ex) {
				Log.d(TAG, ex.getMessage());
				ex.printStackTrace();
			} // try-catch
			m_oMuxer.release();
			m_oMuxer = null;
		}
		m_fMuxerStarted = false;
		m_iVideoTrackIndex = -1;
		m_iAudioTrackIndex = -1;
	}


	/**
	 * Clean up any resources associated with the recorder
	 */
	protected void cleanupRecorder() {
		// stop the muxer first
		stopMuxer();

		// video
		if (m_oVideoEncoder != null) {
			m_oVideoEncoder.stop();
			m_oVideoEncoder.release();
			m_oVideoEncoder = null;
		}
		m_fVideoEncoderRunning = false;
		if (m_oInputSurface != null) {
			m_oInputSurface.release();
			m_oInputSurface = null;
		}

		// audio encoder
		if (m_oAudioEncoder != null) {
			m_oAudioEncoder.stop();
			m_oAudioEncoder.release();
			m_oAudioEncoder = null;
		}
		m_fAudioEncoderRunning = false;

		// audio source
		if (m_oAudioDecoder != null) {
			m_oAudioDecoder.stop();
			m_oAudioDecoder.release();
			m_oAudioDecoder = null;
		}
		m_fAudioDecoderEOS = false;
		if (m_oAudioMediaExtractor != null) {
			m_oAudioMediaExtractor.release();
			m_oAudioMediaExtractor = null;
		}
		m_fAudioMediaExtractorEOS = false;
		if (m_oAudioSourceData != null) {
			m_oAudioSourceData = null;
		}
		// a later recording paces its audio from 0 again
		m_lNumWrittenAudioSamples = 0;
		m_lNextAudioInputPresentationTimeNs = 0;
		m_lNextAudioEncodedPresentationTimeUs = 0;
		m_lLastVideoPresentationTimeNs = 0;

		// processing thread
		if (m_oProcessingThread != null) {
			// The thread is not joined; it ends on its own once m_fRecording is false.
			m_oProcessingThread = null;
		}

		// no longer recording
		m_fRecording = false;
		m_oContext = null;
		m_oOutputFile = null;
	}

	/**
	 * Obtain Surface instance for rendering
	 * 
	 * @return the Surface instance owned by this, or null if the internal encoders have not been started.
	 */
	public Surface getInputSurface() {
		return m_oInputSurface;
	}

	/**
	 * Does nothing; frames are processed by the processing thread.
	 * 
	 * @return always true
	 */
	public boolean pushFrame() {
		return true;
	}

	/**
	 * Drain the video encoder and advance the audio encoding
	 * 
	 * @return true if frame was processed successfully
	 */
	protected boolean processFrame() {

		boolean fOk = true;

		try {
			// pull the video
			drainEncoder(m_oVideoEncoder, m_oVideoEncoderBufferInfo, false);

			// if the muxer has not been started: drain the audio encoder
			// otherwise: feed audio up to the current video time
			if (m_fMuxerStarted) {
				// Audio is fed only after the muxer has started. Before that the audio encoder is
				// just drained, so its format change can register the audio track.
				advanceAudioEncoding(false, 0);
			} else {
				drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, false);
			}

		} catch (Exception ex) {
			Log.d(TAG, ex.getMessage());
			ex.printStackTrace();
			fOk = false;
		} // try-catch

		return fOk;
	}


	/**
	 * Set the timestamp for a given EGL surface
	 * 
	 * @param display EGLDisplay
	 * @param surface EGLSurface
	 * @param timeMillis timestamp in milliseconds
	 */
	void setPresentationTimeMs(EGLDisplay display, EGLSurface surface, int timeMillis)
	{
		// Cast first so the multiply is done in long: 1500 ms gives 1500000000 ns. The value also
		// bounds how far advanceAudioEncoding feeds audio.
		m_lLastVideoPresentationTimeNs = ((long)timeMillis) * 1000L * 1000L;
		EGLExt.eglPresentationTimeANDROID(display, surface, m_lLastVideoPresentationTimeNs);
	}
	
	

	
	/**
	 * Extracts all pending data from the given output stream, encodes into MediaMuxer.
	 * <p/>
	 * @param oEncoder encoder
	 * @param oBufferInfo MediaCodec.BufferInfo
	 * @param fEndOfStream true if this is the last data for this encoder
	 */
	protected void drainEncoder(MediaCodec oEncoder, MediaCodec.BufferInfo oBufferInfo, boolean fEndOfStream) {

		// protect from double-call from stop
		if (oEncoder == null || (oEncoder == m_oVideoEncoder && !m_fVideoEncoderRunning) || (oEncoder == m_oAudioEncoder && !m_fAudioEncoderRunning)) {
			return;
		}

		// end of stream for this encoder
		if (fEndOfStream && (oEncoder == m_oVideoEncoder)) {
			oEncoder.signalEndOfInputStream();
		}

		ByteBuffer[] encoderOutputBuffers = oEncoder.getOutputBuffers();
		while (true) {
			int iEncoderStatus = oEncoder.dequeueOutputBuffer(oBufferInfo, DEFAULT_TIMEOUT_USEC);
			if (iEncoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet; on end of stream keep spinning to await EOS
				if (!fEndOfStream) {
					break;      // out of while
				}

			} else if (iEncoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				encoderOutputBuffers = oEncoder.getOutputBuffers();

			} else if (iEncoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// should happen before receiving buffers, and should only happen once
				if (m_fMuxerStarted) {
					// Also reached if an encoder reports its format after the muxer has already
					// started, since a started muxer takes no new tracks.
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
				// check if we have all of the tracks
				if (!(((m_iVideoTrackIndex < 0) && m_fVideoEncoderRunning) || ((m_iAudioTrackIndex < 0) && m_fAudioEncoderRunning))) {
					m_oMuxer.start();
					m_fMuxerStarted = true;
					break;      // out of while
				} else {
					continue;
				}

			} else if (iEncoderStatus < 0) {
				// let's ignore it
				Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + iEncoderStatus);

			} else {
				int iTrackIndex = -1;
				if (oEncoder == m_oVideoEncoder) {
					iTrackIndex = m_iVideoTrackIndex;
				} else if (oEncoder == m_oAudioEncoder) {
					iTrackIndex = m_iAudioTrackIndex;
				}

				ByteBuffer oEncodedData = encoderOutputBuffers[iEncoderStatus];
				if (oEncodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + iEncoderStatus + " was null");
				}

				if ((oBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
					oBufferInfo.size = 0;
				}

				if (oBufferInfo.size != 0) {
					// Data that arrives before every track is added cannot be written. For this
					// reason audio is not fed until the muxer has started, except at end of stream.
					if (!m_fMuxerStarted) {
						// The sample is dropped, and its buffer goes back to the encoder.
						oEncoder.releaseOutputBuffer(iEncoderStatus, false);
						throw new RuntimeException("muxer hasn't started");
					}

					// adjust the ByteBuffer values to match BufferInfo (not needed?)
					oEncodedData.position(oBufferInfo.offset);
					oEncodedData.limit(oBufferInfo.offset + oBufferInfo.size);

					if (oEncoder == m_oAudioEncoder) {
						oBufferInfo.presentationTimeUs = m_lNextAudioEncodedPresentationTimeUs;
						// Muxed audio timestamps come from a running clock that steps by one
						// 1024-sample frame per output buffer. At 44100 Hz that is 1024000000 /
						// 44100 = 23219 us after integer division. Input is queued with time 0, so
						// the encoder's own times are not used.
						m_lNextAudioEncodedPresentationTimeUs += ((1000000L * AUDIO_SAMPLES_PER_FRAME) / m_iAudioSampleRate);
					}

					m_oMuxer.writeSampleData(iTrackIndex, oEncodedData, oBufferInfo);
				}

				// Every dequeued buffer is returned, including codec config and empty ones.
				oEncoder.releaseOutputBuffer(iEncoderStatus, false);

				if ((oBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (!fEndOfStream) {
						Log.w(TAG, "" + (oEncoder == m_oVideoEncoder ? "video" : "audio") + " reached end of stream unexpectedly");
					}
					if (oEncoder == m_oVideoEncoder) {
						m_fVideoEncoderRunning = false;
						break;      // out of while
					}
					if (oEncoder == m_oAudioEncoder) {
						m_fAudioEncoderRunning = false;
					}
					break;      // out of while
				}
			} // if (iEncoderStatus)
		}
	}


	/**
	 * Advance the pull/push of audio to the encoder (drainEncoder write to muxer).
	 *
	 * Feeds audio until it reaches the last video presentation time plus the given offset.
	 * Does nothing unless the audio encoder is running and the muxer has started, or at end of
	 * stream, which must reach the encoder.
	 *
	 * Known: m_lLastVideoPresentationTimeNs is the most recent presentation time drawn.
	 */
	protected void advanceAudioEncoding(boolean fEndOfStream, long lVideoTimeOffsetNs) {
		// while audio encoding is within defined parameters
		if (m_fAudioEncoderRunning && (m_fMuxerStarted || fEndOfStream)) {

			// get buffers for audio encoder input
			ByteBuffer[] inputBuffers = m_oAudioEncoder.getInputBuffers();

			// feed audio until it catches up with the video time
			while (m_lNextAudioInputPresentationTimeNs < (m_lLastVideoPresentationTimeNs + lVideoTimeOffsetNs)) {

				if (m_oAudioDecoder == null) {
					// fill the buffer with zeros if we aren't capturing audio
					if (m_oAudioSourceData == null || inputBuffers[0].capacity() != m_oAudioSourceData.capacity()) {
						m_oAudioSourceData = ByteBuffer.allocate(inputBuffers[0].capacity());
						for (int i=0; i<(m_oAudioSourceData.capacity()/2); ++i) {
							// capacity/2 values of 16-bit zero.
							m_oAudioSourceData.putShort((short)0);
						}
					}
					m_oAudioSourceData.rewind();
				} else {
					// get audio from the input file
					advanceAudioSource();
				}

				// empty the audio source buffer, send to the encode input buffer, write from the encode output buffer
				while (m_oAudioSourceData.hasRemaining()) {

					drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, false);

					// input [audio]
					int iInputBufferIndex = m_oAudioEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
					// No free buffer gives INFO_TRY_AGAIN_LATER. The loop keeps waiting in 10 ms
					// steps, with no upper bound, until the encoder frees an input buffer.
					while (iInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						iInputBufferIndex = m_oAudioEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
					}

					ByteBuffer oInputBuffer = inputBuffers[iInputBufferIndex];
					oInputBuffer.rewind();
					oInputBuffer.put(m_oAudioSourceData);
					int iInputBytes = oInputBuffer.position();
					// A time of 0 is queued because drainEncoder assigns the audio timestamps
					// itself.
					m_oAudioEncoder.queueInputBuffer(iInputBufferIndex, 0, iInputBytes, 0, 0);
					m_lNumWrittenAudioSamples += (iInputBytes / 2);

					// Input time comes from the count of 16-bit values written across all
					// channels. At 44100 Hz mono, 1024 values give 1000000000 * 1024 / 44100 =
					// 23219954 ns; stereo needs 2048 values for the same time.
					m_lNextAudioInputPresentationTimeNs = 1000000000L * m_lNumWrittenAudioSamples / (((long)m_iAudioSampleRate) * ((long)m_iAudioNumChannels));
				} // while (m_oAudioSourceData.hasRemaining()) {

			} // while (m_lNextAudioInputPresentationTimeNs < (m_lLastVideoPresentationTimeNs + lVideoTimeOffsetNs)) {

			// on end of stream, post an input buffer containing the EOS marker
			if (fEndOfStream) {

				drainEncoder(m_oAudioEncoder, m_oAudioEncoderBufferInfo, false);

				// send blank input signalling end of stream
				int iInputBufferIndex = m_oAudioEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
				while (iInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					iInputBufferIndex = m_oAudioEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);
				}
				m_oAudioEncoder.queueInputBuffer(iInputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
		} // [if m_fAudioEncoderRunning]

	}

	/**
	 * Gets the next chunk of Decoder output data from the audio file defined by the m_oAudioMediaExtractor.
	 * If the data is exhausted, the source is rewound to yield a never-ending supply of data.
	 */
	void advanceAudioSource() {

		ByteBuffer[] inputBuffers;
		ByteBuffer[] outputBuffers;

		if (m_oAudioDecoder != null) {

			inputBuffers  = m_oAudioDecoder.getInputBuffers();
			outputBuffers = m_oAudioDecoder.getOutputBuffers();

			if (m_oAudioSourceData == null || outputBuffers[0].capacity() != m_oAudioSourceData.capacity()) {
				m_oAudioSourceData = ByteBuffer.allocate(outputBuffers[0].capacity());
			}

			int iDataWritten = 0;

			while (!m_fAudioDecoderEOS) {

				while (!m_fAudioMediaExtractorEOS) {

					int inputBufIndex = m_oAudioDecoder.dequeueInputBuffer(DEFAULT_TIMEOUT_USEC);

					if (inputBufIndex >= 0) {

						ByteBuffer inputData = inputBuffers[inputBufIndex];

						int sampleSize = m_oAudioMediaExtractor.readSampleData(inputData, 0 /* inputData offset */ );

						if (sampleSize < 0) {

							Log.i(TAG, "Audio Media Extractor EOS.");

							// rewind and continue
							m_oAudioMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
							// hand the unused input buffer back empty, or the decoder runs out of them
							m_oAudioDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, 0);
							continue;

						} else {

							long presentationTimeUs = m_oAudioMediaExtractor.getSampleTime();

							m_oAudioDecoder.queueInputBuffer(inputBufIndex, 0 /* offset */ , sampleSize, presentationTimeUs, m_fAudioMediaExtractorEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
							if (!m_fAudioMediaExtractorEOS) {
								m_oAudioMediaExtractor.advance();
							}
							break;
						}

					} else {
						break;
					}
				}

				// At most one decoded buffer is taken per call. Buffer and format changes keep the
				// loop going.
				int outputBufIndex = m_oAudioDecoder.dequeueOutputBuffer(m_oAudioDecoderBufferInfo, DEFAULT_TIMEOUT_USEC);

				if (outputBufIndex >= 0) {

					ByteBuffer outputData = outputBuffers[outputBufIndex];

					outputData.position(m_oAudioDecoderBufferInfo.offset);
					outputData.limit(m_oAudioDecoderBufferInfo.offset + m_oAudioDecoderBufferInfo.size);

					// Ensure capacity and set the output data
					m_oAudioSourceData.rewind();
					// Limit the source to the decoded byte count, so only real samples reach the
					// encoder.
					m_oAudioSourceData.limit(m_oAudioDecoderBufferInfo.size);
					m_oAudioSourceData.put(outputData);
					m_oAudioSourceData.rewind();

					// Track how much data was written
					iDataWritten += m_oAudioDecoderBufferInfo.size;

					m_oAudioDecoder.releaseOutputBuffer(outputBufIndex, false);

					// decoder reached end of stream
					if ((m_oAudioDecoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.i(TAG, "Audio Decoder EOS.");
						m_fAudioDecoderEOS = true;
					}
					break;

				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

					outputBuffers = m_oAudioDecoder.getOutputBuffers();

				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

					MediaFormat oOutputFormat = m_oAudioDecoder.getOutputFormat();

					Log.i(TAG, "Audio Decoder  output format has changed to: " + oOutputFormat);

				} else {
					Log.d(TAG, "dequeueOutputBuffer returned: " + outputBufIndex);
				}
			} // while (!m_fAudioDecoderEOS) {

			// decoder reached end of stream without producing data: supply silence
			if (m_fAudioDecoderEOS && iDataWritten <= 0) {

				// reset the data buffer and create silence
				m_oAudioSourceData.rewind();
				for (int i=0; i<(m_oAudioSourceData.capacity()/2); ++i) {
					m_oAudioSourceData.putShort((short)0);
				}
				m_oAudioSourceData.rewind();
			}
		}
	}



	/**
	 * Returns the file system path to the public "Movies" directory.
	 */
	public static String getExternalStoragePublicDirectoryMovies() {
		File path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MOVIES);

		return path.toString();
	}



	/**
	 * Tells the media scanner to scan the given file so that it is indexed in the media database
	 * and appears in the gallery.
	 * @param context context used for the scan; nothing happens if null
	 * @param file file to scan; nothing happens if null
	 */
	public static void notifyMediaScanner(Context context, File file) {

		// The scan runs asynchronously; the callback only logs the result.
		if ((context != null) && (file != null)) {
			MediaScannerConnection.scanFile(context,
					new String[]{file.toString()}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.i(TAG, "Scanned " + path + ":");
							Log.i(TAG, "-> uri=" + uri);
						}
					});
		}
	}
}
