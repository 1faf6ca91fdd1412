package com.obmedor.Videoshow;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Log;

/**
 * VCP is Android-specific helper class to play video (content pipe w/ GL texture)
 * on an Android device.
 */
class VCP {
  protected final static String TAG = "PicaVCP";
  protected final static boolean VERBOSE = false;

  /**
   * Texture target from the OES external image extension, which GLES20 lacks.
   */
  protected static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

  VCP$VideoRender m_oRenderer = null;

  /**
   * Checks for GL error and throws exception.
   */
  protected static void checkGlError(String op) {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      String msg = op + ": glError " + error;
      Log.e(TAG, msg);
      throw new RuntimeException(msg);
    }
  }

  /**
   * Reset GL error flag.
   */
  protected static void purgeGlErrors() {
    // glGetError reports one flag per call, so loop until clear so that a later checkGlError does
    // not report a stale error.
    while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
      // do nothing, this is just to reset the error flag
    }
  }

  /**
   * Opens the resource (asset or path) muted and starts playback into a GL texture.
   */
  public VCP(Activity oActivity, String resource, int textureWidth, int textureHeight, int iAudioStream, boolean fPlayOnLoaded) {
    // Any failure is only logged. The renderer may stay null, or exist with an unprepared player,
    // so every accessor checks first.
    MediaPlayer oMediaPlayer = null;
    try {
      oMediaPlayer = new MediaPlayer();

      if (PackageUtils.IsAssetFilePath(resource)) {
        AssetFileDescriptor afd = oActivity.getAssets().openFd(PackageUtils.FormatFilePathForAssetApis(resource));
        oMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else {
        oMediaPlayer.setDataSource(resource);
      }
      // Built before prepare so its onPrepared listener and surface are attached. Its constructor
      // creates GL objects, so this must run on the GL thread.
      m_oRenderer = new VCP$VideoRender(oMediaPlayer, fPlayOnLoaded);

      oMediaPlayer.setVolume(0, 0);
      oMediaPlayer.prepare();
      // Always starts; with fPlayOnLoaded false the first decoded frame pauses it again.
      oMediaPlayer.start();
    } catch (Exception ex) {
      Log.e(TAG, "video content player initialization failed");
      // Without a renderer to dispose of it, the player is released here.
      if (m_oRenderer == null && oMediaPlayer != null) {
        oMediaPlayer.release();
      }
    }
  }

  public void dispose() {
    if (m_oRenderer != null) {
      m_oRenderer.dispose();
    }
    m_oRenderer = null;
  }

  public float[] drawFrame(long lTimeNS) {
    // Null after dispose or after a failed initialization.
    if (m_oRenderer == null)
      return null;
    return m_oRenderer.drawFrame(lTimeNS);
  }

  public int getTextureId() {
    if (m_oRenderer == null)
      return 0;
    return m_oRenderer.getTextureId();
  }

  public int getVideoHeight() {
    if (m_oRenderer == null)
      return 0;
    return m_oRenderer.getVideoHeight();
  }

  public int getVideoWidth() {
    if (m_oRenderer == null)
      return 0;
    return m_oRenderer.getVideoWidth();
  }

  public void pause() {
    if (m_oRenderer != null)
      m_oRenderer.pause();
  }

  public void reset() {
    if (m_oRenderer != null)
      m_oRenderer.reset();
  }

  public void resume() {
    if (m_oRenderer != null)
      m_oRenderer.resume();
  }
}
