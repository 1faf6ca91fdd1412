package com.obmedor.Videoshow;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Log;

@SuppressWarnings("deprecation")
class VCD {
    /**
     * Errors are logged, never thrown. If setup fails before a renderer is assigned, m_oRenderer
     * stays null and every method below returns 0, false or null.
     */
    public VCD(Activity oActivity, String strFilePath, int iPlaybackSpeedMultiplier, int iTrimStartTimeMS, int iTrimEndTimeMS, int iFrameWait, boolean fUseVideoMediaPlayer) {
		// An end time that is zero, negative or not after the start becomes -1, meaning no end
		// trim; for example start 5000 and end 3000 gives -1.
		if (iTrimEndTimeMS <= 0 || iTrimEndTimeMS <= iTrimStartTimeMS) { iTrimEndTimeMS = -1; }
		AssetFileDescriptor oAssetFileDescriptor = null;
		MediaPlayer oMediaPlayer = null;
		MediaExtractor oMediaExtractor = null;
		m_oRenderer = null;
        try {
			if (fUseVideoMediaPlayer) {
				oMediaPlayer = new MediaPlayer();
				if (PackageUtils.IsAssetFilePath(strFilePath)) {
					oAssetFileDescriptor = oActivity.getAssets().openFd(PackageUtils.FormatFilePathForAssetApis(strFilePath));
					oMediaPlayer.setDataSource(oAssetFileDescriptor.getFileDescriptor(), oAssetFileDescriptor.getStartOffset(), oAssetFileDescriptor.getLength());
				} else {
					oMediaPlayer.setDataSource(strFilePath);
				}
				// The renderer is built before prepare() so that its prepared, error and frame
				// listeners and its output surface are already set when preparation runs.
				m_oRenderer = new VCD$VMPR(oMediaPlayer, iPlaybackSpeedMultiplier, iTrimStartTimeMS, iTrimEndTimeMS);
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
				m_oRenderer = new VCD$VDR(oMediaExtractor, iPlaybackSpeedMultiplier, iTrimStartTimeMS, iTrimEndTimeMS, iFrameWait);
			}
        } catch (Exception oException) {
            reportException(oException);
			// Without a renderer to dispose of them, the player or extractor is released here.
			if (m_oRenderer == null && oMediaPlayer != null) { oMediaPlayer.release(); }
			if (m_oRenderer == null && oMediaExtractor != null) { oMediaExtractor.release(); }
        } finally {
            try {
                // Runs on success and on failure, after the source has been handed to the player
                // or extractor.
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

	public void dispose() {
		if (m_oRenderer != null) { m_oRenderer.dispose(); }
		m_oRenderer = null;
	}

	public int getVideoHeight() { return (m_oRenderer == null) ? 0 : m_oRenderer.getVideoHeight(); }

	public int getVideoWidth() { return (m_oRenderer == null) ? 0 : m_oRenderer.getVideoWidth(); }

	public int getTextureId() { return (m_oRenderer == null) ? 0 : m_oRenderer.getTextureId(); }

	public float[] drawFrame(long lDrawFrameTimeMS) {
		return (m_oRenderer == null) ? null : m_oRenderer.drawFrame(lDrawFrameTimeMS);
	}


	/**
	 * Drains errors left by earlier GL calls so that the next checkGlError reports only the call
	 * it follows.
	 */
	protected static void purgeGlErrors() { while (GLES20.glGetError() != GLES20.GL_NO_ERROR); }

	/**
	 * Throws on the first queued error, so the loop body runs at most once.
	 */
	protected static void checkGlError(String strOperation) {
        int iError;
        while ((iError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, strOperation + ": glError " + iError);
            throw new RuntimeException(strOperation + ": glError " + iError);
        }
	}

	/**
	 * Never throws; a null exception is ignored.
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

	VCD$IVideoRenderer m_oRenderer;
	protected static final String TAG = "PicaVCD";
    protected static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	protected static final boolean VERBOSE = false;
}
