package com.obmedor.Videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

    /** The device's video size, which the player learns while preparing. */
    private static void setVideoSize(MediaPlayer oMediaPlayer) {
        ReflectionHelpers.setField(shadowOf(oMediaPlayer), "videoWidth", 64);
        ReflectionHelpers.setField(shadowOf(oMediaPlayer), "videoHeight", 48);
    }

    @Test
    public void contentPipePlaysMutedIntoATextureAndWaitsOnTheFirstFrame() {
        for (String strSource : new String[] { "/clips/vcp.mp4", "asset://clip.mp4" }) {
            VCP oVCP = new VCP(m_oActivity, strSource, 64, 48, 0, false);
            MediaPlayer oMediaPlayer = oVCP.m_oRenderer.m_oMediaPlayer;
            setVideoSize(oMediaPlayer);
            assertEquals(0, oVCP.getVideoWidth());
            idle(0);
            assertEquals(64, oVCP.getVideoWidth());
            assertEquals(48, oVCP.getVideoHeight());
            assertNotEquals(0, oVCP.getTextureId());
            assertEquals(0f, shadowOf(oMediaPlayer).getLeftVolume(), 0f);
            assertTrue(oMediaPlayer.isPlaying());

            oVCP.m_oRenderer.onFrameAvailable(oVCP.m_oRenderer.m_oSurface);
            assertFalse(oMediaPlayer.isPlaying());
            assertEquals(16, oVCP.drawFrame(0).length);
            oVCP.resume();
            oVCP.m_oRenderer.onFrameAvailable(oVCP.m_oRenderer.m_oSurface);
            assertTrue(oMediaPlayer.isPlaying());

            idle(300);
            oVCP.reset();
            idle(0);
            assertFalse(oMediaPlayer.isPlaying());
            assertEquals(0, oMediaPlayer.getCurrentPosition());
            oVCP.dispose();
            assertEquals(0, oVCP.getTextureId());
            assertNull(oVCP.drawFrame(0));
        }
    }

    @Test
    public void videoContentPlayerPlaysAnAssetMutedIntoATextureAndWaitsOnTheFirstFrame() {
        VideoContentPlayer oPlayer = new VideoContentPlayer(m_oActivity, "clip.mp4", 64, 48, 0, false);
        MediaPlayer oMediaPlayer = oPlayer.m_oRenderer.m_oMediaPlayer;
        setVideoSize(oMediaPlayer);
        assertEquals(0, oPlayer.getVideoWidth());
        idle(0);
        assertEquals(64, oPlayer.getVideoWidth());
        assertEquals(48, oPlayer.getVideoHeight());
        assertNotEquals(0, oPlayer.getTextureId());
        assertEquals(0f, shadowOf(oMediaPlayer).getLeftVolume(), 0f);
        assertTrue(oMediaPlayer.isPlaying());

        oPlayer.m_oRenderer.onFrameAvailable(oPlayer.m_oRenderer.m_oSurface);
        assertFalse(oMediaPlayer.isPlaying());
        assertEquals(16, oPlayer.drawFrame(0).length);
        oPlayer.resume();
        oPlayer.m_oRenderer.onFrameAvailable(oPlayer.m_oRenderer.m_oSurface);
        assertTrue(oMediaPlayer.isPlaying());

        idle(300);
        oPlayer.reset();
        idle(0);
        assertFalse(oMediaPlayer.isPlaying());
        assertEquals(0, oMediaPlayer.getCurrentPosition());
        oPlayer.dispose();
        assertEquals(0, oPlayer.getTextureId());
        assertNull(oPlayer.drawFrame(0));
    }

    @Test
    public void sourcesThatCannotBeOpenedAnswerNothing() {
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
