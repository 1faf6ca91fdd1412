/*
 * Plays a video from the activity's assets into an OpenGL ES external texture, so that a GL
 * renderer can draw the newest frame each time it draws. The outer class opens the asset, builds a
 * muted MediaPlayer, hands it to the nested renderer, and then prepares and starts it. Its other
 * methods forward to the renderer and return 0 or null when setup failed. The renderer makes the
 * texture and SurfaceTexture when it is built, so it needs a current GL context then. Frame
 * callbacks set a flag under the renderer's lock, and drawFrame later takes the frame and its
 * matrix.
 */
package com.obmedor.Videoshow;

import javax.microedition.khronos.opengles.GL10;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

class VideoContentPlayer {
	
	protected static final String TAG = "VideoContentPlayer";
	protected static final boolean VERBOSE = true;
	/**
	 * Texture target for the external images a SurfaceTexture writes; GLES20 declares no constant
	 * for it.
	 */
	protected static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	
	VideoRender m_oRenderer = null;
	
	
	protected static class VideoRender implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnPreparedListener {
		
		protected static final String TAG = "VideoRender";
		
		protected MediaPlayer m_oMediaPlayer;
		protected SurfaceTexture m_oSurface;
		/**
		 * Starts as identity; drawFrame hands out this same array each call and overwrites it in
		 * place.
		 */
		protected float[] m_rTransformMatrix = new float[16];
		protected int m_iTextureID = 0;
		/**
		 * Set by onFrameAvailable and cleared by drawFrame, so several frames between two draws
		 * cause one update.
		 */
		protected boolean m_fUpdateSurface = false;
		protected boolean m_fMediaPlayerPrepared = false;
		/**
		 * When false, the first decoded frame pauses the player, so the video shows as a still
		 * image until resume.
		 */
		protected boolean m_fPlayOnLoaded = true;
		protected boolean m_fFirstFrame = true;
		
		public VideoRender(MediaPlayer oMediaPlayer, boolean fPlayOnLoaded) {
			m_oMediaPlayer = oMediaPlayer;
			m_oMediaPlayer.setOnPreparedListener(this);
			m_fPlayOnLoaded = fPlayOnLoaded;
			Matrix.setIdentityM(m_rTransformMatrix, 0);
			// Needs m_oMediaPlayer already set, since it attaches the new surface to the player.
			initializeGL();
		}
		
		public void dispose() {
			synchronized(this) {
				try {
					// A player in its error state, after a failed prepare, throws here.
					m_oMediaPlayer.stop();
				} catch(IllegalStateException e) {
					Log.e(TAG, "stop failed");
				}
				m_oMediaPlayer.release();
				m_oMediaPlayer.setOnPreparedListener(null);
				m_oMediaPlayer = null;
				m_oSurface.release();
				
				if(m_iTextureID != 0) {
					int[] rtextures = new int[]{ m_iTextureID };
					GLES20.glDeleteTextures(rtextures.length, rtextures, 0);
					m_iTextureID = 0;
				}
				if(VERBOSE) Log.i(TAG, "VideoRender disposed");
			}
		}
		
		public void pause() {
			// Before preparation the player can't pause or start, so these do nothing.
			if(!m_fMediaPlayerPrepared) return;
			m_oMediaPlayer.pause();
		}
		
		public void resume() {
			if(!m_fMediaPlayerPrepared) return;
			// Setting this keeps a late first-frame callback from pausing the player after a
			// resume.
			synchronized(this) {
				m_fPlayOnLoaded = true;
			}
			m_oMediaPlayer.start();
		}
		
		public void reset() {
			// Rewinds and holds playback; the texture keeps the old frame until a new one arrives.
			if(m_fMediaPlayerPrepared) {
				m_oMediaPlayer.pause();
				m_oMediaPlayer.seekTo(0);
			}
		}
		
		public int getTextureId() {
			return m_iTextureID;
		}
		
		public int getVideoWidth() {
			return !m_fMediaPlayerPrepared ? 0 : m_oMediaPlayer.getVideoWidth();
		}
		
		public int getVideoHeight() {
			return !m_fMediaPlayerPrepared ? 0 : m_oMediaPlayer.getVideoHeight();
		}
		
		protected void initializeGL() {
			// Clears stale errors, so the check after glGenTextures reports only its own.
			purgeGlErrors();
			int[] textures = new int[1];
			GLES20.glGenTextures(textures.length, textures, 0);
			VideoContentPlayer.checkGlError("glGenTextures");
			m_iTextureID = textures[0];
			GLES20.glBindTexture(VideoContentPlayer.GL_TEXTURE_EXTERNAL_OES, m_iTextureID);
			VideoContentPlayer.checkGlError("glBindTexture m_iTextureID");
			
			// "Non-power-of-2 dimensions are supported only for textures with GL_TEXTURE_MIN_FILTER set to GL_NEAREST or GL_LINEAR"
			GLES20.glTexParameterf(VideoContentPlayer.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			GLES20.glTexParameterf(VideoContentPlayer.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			 
			// Decoded frames land in this texture through the SurfaceTexture.
			m_oSurface = new SurfaceTexture(m_iTextureID);
			m_oSurface.setOnFrameAvailableListener(this);
			Surface surface = new Surface(m_oSurface);
			m_oMediaPlayer.setSurface(surface);
			surface.release();
			if(VERBOSE) Log.i(TAG, "initializeGL completed");
		}
		
		public float[] drawFrame(long lTimeMs) {
			synchronized(this) {
				if(m_fUpdateSurface) {
					// updateTexImage works on the thread whose GL context owns the texture, so
					// drawFrame belongs to that thread.
					m_oSurface.updateTexImage();
					m_oSurface.getTransformMatrix(m_rTransformMatrix);
					m_fUpdateSurface = false;
				}
			}
			return m_rTransformMatrix;
		}
		
		@Override
		public void onFrameAvailable(SurfaceTexture surface) {
			synchronized(this) {
				m_fUpdateSurface = true;
				// Pauses once, on the first frame, when play-on-load is off; the null check covers
				// a callback after dispose.
				if(!m_fPlayOnLoaded && m_fFirstFrame && m_oMediaPlayer != null)
					m_oMediaPlayer.pause();
				m_fFirstFrame = false;
			}
		}
		
		@Override
		public void onPrepared(MediaPlayer oMediaPlayer) {
			if(VERBOSE) Log.i(TAG, "onPrepared, "+ oMediaPlayer.getVideoWidth() +"x"+ oMediaPlayer.getVideoHeight());
			m_fMediaPlayerPrepared = true;
		}
	}
	
	public VideoContentPlayer(Activity oActivity, String strVideoContentFilePath, int iFrameWidth, int iFrameHeight, int iTimerType, boolean fPlayOnLoaded) {
		MediaPlayer oMediaPlayer = null;
		try {
			AssetFileDescriptor oAssetFileDescriptor = oActivity.getAssets().openFd(strVideoContentFilePath);
			oMediaPlayer = new MediaPlayer();

			oMediaPlayer.setDataSource(oAssetFileDescriptor.getFileDescriptor(), oAssetFileDescriptor.getStartOffset(), oAssetFileDescriptor.getLength());
			oAssetFileDescriptor.close();

			// The renderer is built before prepare, so the player already has its output surface
			// when decoding starts.
			m_oRenderer = new VideoRender(oMediaPlayer, fPlayOnLoaded);
			// Both channels at zero mute the audio.
			oMediaPlayer.setVolume(0, 0);
			oMediaPlayer.prepare();
			// Always starts; for play-on-load off, onFrameAvailable pauses after the first frame.
			oMediaPlayer.start();
			
		} catch(Exception e) {
			Log.e(TAG, "video content player initialization failed");
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
			// Without a renderer to dispose of it, the player is released here.
			if(m_oRenderer == null && oMediaPlayer != null) oMediaPlayer.release();
		}
	}

	public void dispose() {
		if(m_oRenderer != null) m_oRenderer.dispose();
		m_oRenderer = null;
		
		if(VERBOSE) Log.i(TAG, "VideoContentPlayer disposed");
	}
	
	public void pause() {
		if(m_oRenderer != null) m_oRenderer.pause();
		if(VERBOSE) Log.i(TAG, "VideoContentPlayer paused");
	}
	
	public void resume() {
		if(m_oRenderer != null) m_oRenderer.resume();
		if(VERBOSE) Log.i(TAG, "VideoContentPlayer resumed");
	}
	
	public void reset() {
		if(m_oRenderer != null) m_oRenderer.reset();
		if(VERBOSE) Log.i(TAG, "VideoContentPlayer resetted");
	}
	
	public int getTextureId() {
		return m_oRenderer == null ? 0 : m_oRenderer.getTextureId();
	}
	
	public int getVideoWidth() {
		return m_oRenderer == null ? 0 : m_oRenderer.getVideoWidth();
	}
	
	public int getVideoHeight() {
		return m_oRenderer == null ? 0 : m_oRenderer.getVideoHeight();
	}
	
	public float[] drawFrame(long lTimeMS) {
		return m_oRenderer == null ? null : m_oRenderer.drawFrame(lTimeMS);
	}
	
	/**
	 * Throws on any pending GL error, so a failed setup step aborts the constructor's try block.
	 */
	protected static void checkGlError(String op) {
		int error = GLES20.glGetError();
		if(error != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}
	
	protected static void purgeGlErrors() {
		int error = GLES20.glGetError();
		// glGetError returns one flag per call, so it loops until none remains.
		while(error != GLES20.GL_NO_ERROR) {
			error = GLES20.glGetError();
		}
	}
}
