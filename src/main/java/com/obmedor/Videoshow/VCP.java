package com.obmedor.Videoshow;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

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

  VideoRender m_oRenderer = null;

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
      m_oRenderer = new VideoRender(oMediaPlayer, fPlayOnLoaded);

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

  /**
   * Helper class to render video frame and manage internal handles
   */
  public static class VideoRender implements SurfaceTexture.OnFrameAvailableListener, android.media.MediaPlayer.OnPreparedListener {

    protected final static String TAG = "PicaVR";

    protected float[] m_rTransformMatrix = new float[16];
    protected SurfaceTexture m_oSurface;
    protected MediaPlayer m_oMediaPlayer;
    protected int m_iTextureID = 0;
    protected boolean m_fUpdateSurface = false;
    protected boolean m_fMediaPlayerPrepared = false;
    protected boolean m_fPlayOnLoaded = true;
    protected boolean m_fFirstFrame = true;

    /**
     * Runs initializeGL, so it needs a current GL context on the calling thread.
     */
    public VideoRender(MediaPlayer oMediaPlayer, boolean fPlayOnLoaded) {
      m_oMediaPlayer = oMediaPlayer;
      oMediaPlayer.setOnPreparedListener(this);
      m_fPlayOnLoaded = fPlayOnLoaded;

      Matrix.setIdentityM(m_rTransformMatrix, 0);
      initializeGL();
    }

    /**
     * Call this from GL thread to release decoder
     */
    public void dispose() {
      synchronized (this) {
        // After this, pause, reset and resume must not be called; they use the player without a
        // null check.
        try {
          // A player in its error state, after a failed prepare, throws here.
          m_oMediaPlayer.stop();
        } catch (IllegalStateException ex) {
          Log.e(TAG, "stop failed");
        }
        m_oMediaPlayer.release();
        m_oMediaPlayer.setOnPreparedListener(null);
        m_oMediaPlayer = null;
        m_oSurface.release();
        // Zero means no texture, so a second dispose deletes nothing.
        if (m_iTextureID != 0) {
          int[] rHandle = {m_iTextureID};
          GLES20.glDeleteTextures(1, rHandle, 0);
          m_iTextureID = 0;
        }
      }
    }

    /**
     * Call this from GL thread to render frame
     */
    public float[] drawFrame(long lTimeNS) {

      synchronized (this) {
        // updateTexImage must run on the thread owning the texture; the flag limits it to frames
        // signalled since the last draw.
        if (m_fUpdateSurface) {
          m_oSurface.updateTexImage();
          m_oSurface.getTransformMatrix(m_rTransformMatrix);
          m_fUpdateSurface = false;
        }
      }

      // Same array on every call, identity until the first frame, overwritten on later updates.
      return m_rTransformMatrix;
    }

    public int getTextureId() {
      return m_iTextureID;
    }

    public int getVideoHeight() {
      // Zero until onPrepared has run.
      if (!m_fMediaPlayerPrepared)
        return 0;
      return m_oMediaPlayer.getVideoHeight();
    }

    public int getVideoWidth() {
      if (!m_fMediaPlayerPrepared)
        return 0;
      return m_oMediaPlayer.getVideoWidth();
    }

    /**
     * This must be called once from GL thread
     */
    protected void initializeGL() {
      // create a texture for video decoding
      VCP.purgeGlErrors();

      int[] rHandles = new int[1];
      GLES20.glGenTextures(1, rHandles, 0);
      VCP.checkGlError("glGenTextures");
      m_iTextureID = rHandles[0];
      GLES20.glBindTexture(VCP.GL_TEXTURE_EXTERNAL_OES, m_iTextureID);
      VCP.checkGlError("glBindTexture m_iTextureID");

      // External textures accept only NEAREST or LINEAR filtering and have no mipmaps.
      GLES20.glTexParameterf(VCP.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
          GLES20.GL_NEAREST);
      GLES20.glTexParameterf(VCP.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
          GLES20.GL_LINEAR);

      // the texture must be bound to a Surface
      m_oSurface = new SurfaceTexture(m_iTextureID);
      // The frame callback can arrive on another thread, hence the locking around
      // m_fUpdateSurface.
      m_oSurface.setOnFrameAvailableListener(this);
      Surface oSurfaceForPlayer = new Surface(m_oSurface);

      // associate media player with surface
      m_oMediaPlayer.setSurface(oSurfaceForPlayer);
      // Releases only this local Surface wrapper; the SurfaceTexture stays held in m_oSurface.
      oSurfaceForPlayer.release();
    }

    /**
     * Called when new frame is available for rendering.
     * Requires a call to drawFrame(long)
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

      // Frames before prepare are dropped and do not use up the first-frame pause.
      if (!m_fMediaPlayerPrepared)
        return;

      synchronized (this) {
        m_fUpdateSurface = true;

        // Note: Only on some devices/configurations on Android the content for autoplay is pre-fetched
        // and the first frame is available even if it's not playing.  Workaround: Pause and set flag.
        if (!m_fPlayOnLoaded && m_fFirstFrame) {
          if (m_oMediaPlayer != null) {
            m_oMediaPlayer.pause();
          }
        }
        m_fFirstFrame = false;
      }
    }

    /**
     * Called by media player when prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
      m_fMediaPlayerPrepared = true;
    }

    public void pause() {
      if (!m_fMediaPlayerPrepared)
        return;
      m_oMediaPlayer.pause();
    }

    public void reset() {
      if (!m_fMediaPlayerPrepared)
        return;
      m_oMediaPlayer.pause();
      m_oMediaPlayer.seekTo(0);
    }

    public void resume() {
      if (!m_fMediaPlayerPrepared)
        return;
      synchronized (this) {
        // Stops a still-pending first-frame pause from halting playback after resume.
        m_fPlayOnLoaded = true;
      }
      m_oMediaPlayer.start();
    }
  }
}
