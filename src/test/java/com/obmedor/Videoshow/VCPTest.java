/*
 * Runs one shared script against VCP and VideoContentPlayer, calling their methods by name through
 * reflection so one helper serves both types. A second test checks that VCD, VCP and
 * VideoContentPlayer answer null or 0 for sources with no registered media. setUp registers a 1000
 * ms clip for an asset and for a file path.
 */
package com.obmedor.Videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VCPTest {
    private Activity m_oActivity;

    @Before
    public void setUp() throws Exception {
        m_oActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(VCDTest.asset(m_oActivity, "clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/clips/vcp.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static void idle(long lMS) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMS));
    }

    private static <T> T call(Object oPlayer, String strMethod) {
        // Calls a no-argument method by name. The result is cast to whatever T the caller expects,
        // so a wrong type fails where the result is used.
        return ReflectionHelpers.callInstanceMethod(oPlayer, strMethod);
    }

    /** VCP and VideoContentPlayer answer the same calls; oPlayer is one of them, just built. */
    private static void playsMutedIntoATextureAndWaitsOnTheFirstFrame(Object oPlayer, MediaPlayer oMediaPlayer, SurfaceTexture.OnFrameAvailableListener oRenderer, SurfaceTexture oSurface) {
        // The device's video size, which the player learns while preparing.
        ReflectionHelpers.setField(shadowOf(oMediaPlayer), "videoWidth", 64);
        ReflectionHelpers.setField(shadowOf(oMediaPlayer), "videoHeight", 48);
        // The size stays 0 until idling lets preparation finish.
        assertEquals(0, (int) call(oPlayer, "getVideoWidth"));
        idle(0);
        assertEquals(64, (int) call(oPlayer, "getVideoWidth"));
        assertEquals(48, (int) call(oPlayer, "getVideoHeight"));
        assertNotEquals(0, (int) call(oPlayer, "getTextureId"));
        // A left volume of 0 shows playback is muted.
        assertEquals(0f, shadowOf(oMediaPlayer).getLeftVolume(), 0f);
        assertTrue(oMediaPlayer.isPlaying());

        // The first frame pauses playback and drawFrame then gives 16 values. After resume, a
        // later frame leaves playback running.
        oRenderer.onFrameAvailable(oSurface);
        assertFalse(oMediaPlayer.isPlaying());
        assertEquals(16, ((float[]) ReflectionHelpers.callInstanceMethod(oPlayer, "drawFrame", ClassParameter.from(long.class, 0L))).length);
        call(oPlayer, "resume");
        oRenderer.onFrameAvailable(oSurface);
        assertTrue(oMediaPlayer.isPlaying());

        idle(300);
        // Reset after 300 ms of playback stops it and rewinds to 0.
        call(oPlayer, "reset");
        idle(0);
        assertFalse(oMediaPlayer.isPlaying());
        assertEquals(0, oMediaPlayer.getCurrentPosition());
        // Dispose sets the texture id to 0, after which drawFrame answers null.
        call(oPlayer, "dispose");
        assertEquals(0, (int) call(oPlayer, "getTextureId"));
        assertNull(ReflectionHelpers.callInstanceMethod(oPlayer, "drawFrame", ClassParameter.from(long.class, 0L)));
    }

    @Test
    public void contentPlayersPlayMutedIntoATextureAndWaitOnTheFirstFrame() {
        for (String strSource : new String[] { "/clips/vcp.mp4", "asset://clip.mp4" }) {
            VCP oVCP = new VCP(m_oActivity, strSource, 64, 48, 0, false);
            playsMutedIntoATextureAndWaitsOnTheFirstFrame(oVCP, oVCP.m_oRenderer.m_oMediaPlayer, oVCP.m_oRenderer, oVCP.m_oRenderer.m_oSurface);
        }
        VideoContentPlayer oPlayer = new VideoContentPlayer(m_oActivity, "clip.mp4", 64, 48, 0, false);
        playsMutedIntoATextureAndWaitsOnTheFirstFrame(oPlayer, oPlayer.m_oRenderer.m_oMediaPlayer, oPlayer.m_oRenderer, oPlayer.m_oRenderer.m_oSurface);
    }

    @Test
    public void sourcesThatCannotBeOpenedAnswerNothing() {
        // No media is registered for these paths, so construction must succeed and every query
        // must answer null or 0.
        VCD oDecoder = new VCD(m_oActivity, "/clips/missing.mp4", 1, 0, 0, 0, false);
        VCD oPlayer = new VCD(m_oActivity, "asset://missing.mp4", 1, 0, 0, 0, true);
        for (VCD oVCD : new VCD[] { oDecoder, oPlayer }) {
            assertNull(oVCD.drawFrame(0));
            assertEquals(0, oVCD.getTextureId());
            assertEquals(0, oVCD.getVideoWidth());
            assertFalse(oVCD.getLastDrawFrameLooped());
        }
        VCP oVCP = new VCP(m_oActivity, "/clips/missing.mp4", 64, 48, 0, true);
        assertNull(oVCP.drawFrame(0));
        assertEquals(0, oVCP.getTextureId());
        assertEquals(0, oVCP.getVideoHeight());
        VideoContentPlayer oContentPlayer = new VideoContentPlayer(m_oActivity, "missing.mp4", 64, 48, 0, true);
        assertNull(oContentPlayer.drawFrame(0));
        assertEquals(0, oContentPlayer.getTextureId());
        assertEquals(0, oContentPlayer.getVideoHeight());
    }
}
