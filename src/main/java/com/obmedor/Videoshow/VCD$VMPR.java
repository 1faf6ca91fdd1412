package com.obmedor.Videoshow;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;

// Video renderer that plays through a MediaPlayer into a SurfaceTexture bound to an OpenGL texture.
public class VCD$VMPR implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, VCD$IVideoRenderer {
    /**
     * Listeners are set before VCD calls prepare(). Trim values are normalized in onPrepared once
     * the duration is known.
     */
    public VCD$VMPR(MediaPlayer oMediaPlayer, int iPlaybackSpeedMultiplier, int iTrimStartTimeMS, int iTrimEndTimeMS) {
        m_lTrimStartTimeUs = (long) iTrimStartTimeMS * 1000L;
        m_lTrimEndTimeUs = (long) iTrimEndTimeMS * 1000L;
        m_oMediaPlayer = oMediaPlayer;
        m_oMediaPlayer.setOnPreparedListener(this);
        m_oMediaPlayer.setOnErrorListener(this);
        m_fLoop = (2 != iPlaybackSpeedMultiplier);
        // Player looping wraps to the media start; the wrap at the trim end is done by seeking in
        // drawFrame.
        m_oMediaPlayer.setLooping(m_fLoop);
        Matrix.setIdentityM(m_rTransformMatrix, 0);
        initializeGL();
    }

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

    public void dispose() {
        // Locked on this, like drawFrame and onFrameAvailable, so they don't use the player
        // mid-release. Deleting the texture needs the GL context.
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

    public int getVideoWidth() {
        // Returns 0 until onPrepared has seen a positive duration.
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
     * The first call waits up to 200 ms for onPrepared and the first frame.
     */
    public float[] drawFrame(long lDrawFrameTimeMS) {
        if (m_fPendingPrepared || m_fPendingFirstFrame) {
            synchronized (m_oFrameSyncObject) {
                int iFrameWatiCount = 0;
                while ((iFrameWatiCount < 2) && (m_fPendingPrepared || m_fPendingFirstFrame) && m_oMediaPlayer != null) { // wait up to 200ms
                    try {
                        // Wait for onPrepared or onFrameAvailable
                        m_oFrameSyncObject.wait(FRAME_WAIT_TIMEOUT_MS);
                    } catch (Exception oException) {
                        VCD.reportException(oException);
                    }
                    ++iFrameWatiCount;
                }
                if (iFrameWatiCount > 1) {
                    Log.i(TAG, "player frame dropped");
                }
                // Cleared even after a timeout, so drawFrame blocks at most once.
                m_fPendingPrepared = false;
                m_fPendingFirstFrame = false;
            }
        }
        synchronized (this) {
            // Updates the texture only when a new frame has arrived; this must run on the GL
            // thread.
            if (m_fUpdateSurface) {
                m_oSurface.updateTexImage();
                m_oSurface.getTransformMatrix(m_rTransformMatrix);
                m_fUpdateSurface = false;
            }
            m_fLastDrawFrameLooped = false;
            if (m_oMediaPlayer != null) {
                long lPlayerPositionUs = m_oMediaPlayer.getCurrentPosition() * 1000L;
                // Past the trim end, this seeks back to the trim start when looping and otherwise
                // pauses there.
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

    @Override
    public void onFrameAvailable(SurfaceTexture oSurfaceTexture) {
        // The unlocked volatile check skips the lock after the first frame.
        if (m_fPendingFirstFrame) {
            synchronized (m_oFrameSyncObject) {
                try {
                    // Notify render thread that it knows that a frame is available.
                    m_fPendingFirstFrame = false;
                    // Notifies only after both the prepared callback and the first frame have been
                    // seen.
                    if (!m_fPendingPrepared && !m_fPendingFirstFrame) {
                        m_oFrameSyncObject.notifyAll();
                    }
                } catch (Exception oException) {
                    VCD.reportException(oException);
                }
            }
        }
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
            // getDuration is in milliseconds, so 10,000 ms gives 10,000,000 us.
            m_lVideoDurationUs = oMediaPlayer.getDuration() * 1000L;
            // Same trim rules as the decoder path: a start past the duration becomes 0, and a bad
            // end becomes -1.
            if (m_lTrimStartTimeUs >= m_lVideoDurationUs) {
                m_lTrimStartTimeUs = 0;
            }
            if (m_lTrimStartTimeUs >= m_lTrimEndTimeUs || m_lTrimEndTimeUs >= m_lVideoDurationUs) {
                m_lTrimEndTimeUs = -1;
            }
        }
    }

    /**
     * Returning false also lets the player call its completion listener. This wakes a render
     * thread still waiting for onPrepared.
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

    public void pause() {
        // pause, resume and reset do nothing until onPrepared has seen a duration.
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
            m_fPlayOnLoaded = true;
        }
        m_oMediaPlayer.start();
    }

    public void reset() {
        if (!m_fMediaPlayerPrepared) {
            return;
        }
        m_oMediaPlayer.pause();
        seekTo(m_oMediaPlayer, (int) (m_lTrimStartTimeUs / 1000));
    }

    /**
     * On API 26 and later, this seeks to the closest frame through reflection. Any reflection
     * failure is logged and the plain seek is used.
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
    protected volatile boolean m_fUpdateSurface = false;
    protected volatile boolean m_fMediaPlayerPrepared = false;
    protected boolean m_fLoop = false;
    protected volatile boolean m_fPlayOnLoaded = true;
    protected volatile boolean m_fFirstFrame = true;
    protected long m_lVideoDurationUs = 0L;
    protected long m_lTrimStartTimeUs = 0L;
    protected long m_lTrimEndTimeUs = 0L;
    protected long m_lRangeDurationUs = 0L;
    protected boolean m_fLastDrawFrameLooped = false;
    protected long m_lLastPlayerPositionUs = 0L;
    protected Object m_oFrameSyncObject = new Object();
    /**
     * Both start true; drawFrame waits until onPrepared and onFrameAvailable have cleared them.
     */
    protected volatile boolean m_fPendingPrepared = true;
    protected volatile boolean m_fPendingFirstFrame = true;
    protected static final String TAG = "PicaVMPR_2";
    protected static final int FRAME_WAIT_TIMEOUT_MS = 100;
    public static final int MEDIA_PLAYER_SEEK_MODE_CLOSEST = 3; // value of MediaPlayer.SEEK_CLOSEST
}
