/*
 * Tests VCD in both of its renderer modes. With its last constructor argument false, VCD decodes
 * through VDR from tracks registered with DeviceMediaExtractor. With it true, VCD plays through
 * VMPR on ShadowMediaPlayer. addClip and samples register a one-second clip of ten small samples,
 * asset gives assets a repeatable data source, and player builds a prepared VMPR and delivers its
 * first frame. Tests read renderer fields directly to check decode times, trim limits, loop flags
 * and release on dispose.
 */
package com.obmedor.Videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import device.DeviceMediaExtractor;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VCDTest {
    private Activity m_oActivity;

    @Before
    public void setUp() {
        // Tracks registered by one test are cleared before the next.
        DeviceMediaExtractor.reset();
        m_oActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Samples filled with their own index. */
    static List<byte[]> samples(int iCount, int iSize) {
        List<byte[]> rSamples = new ArrayList<>();
        for (int i = 0; i < iCount; i++) {
            byte[] rSample = new byte[iSize];
            // Each byte holds the low byte of the index, so sample 3 of 16 bytes is sixteen 3s.
            Arrays.fill(rSample, (byte) i);
            rSamples.add(rSample);
        }
        return rSamples;
    }

    /** An asset's data source, the same each time the asset is opened. */
    static DataSource asset(Activity oActivity, String strName) throws Exception {
        // The transform keys a descriptor only by its start offset, so two opens of the same asset
        // map to one source even though their descriptors differ. It is set on DataSource as a
        // whole, not on one source.
        DataSource.setFileDescriptorTransform((oFd, lOffset) -> "asset@" + lOffset);
        try (AssetFileDescriptor oAfd = oActivity.getAssets().openFd(strName)) {
            // The asset descriptor is closed on return; only the built source is kept.
            return DataSource.toDataSource(oAfd.getFileDescriptor(), oAfd.getStartOffset(), oAfd.getLength());
        }
    }

    /** A one second clip of ten samples, one every 100 ms. */
    private static void addClip(DataSource oSource, String strMime) {
        MediaFormat oFormat = MediaFormat.createVideoFormat(strMime, 64, 48);
        oFormat.setLong(MediaFormat.KEY_DURATION, 1000000L);
        DeviceMediaExtractor.addTrack(oSource, oFormat, samples(10, 16));
    }

    private static VCD.VDR decoder(VCD oVCD) {
        // Holds only for a VCD built with its last argument false; in player mode the renderer is
        // a VMPR and this cast throws.
        return (VCD.VDR) oVCD.m_oRenderer;
    }

    @Test
    public void decoderDecodesUpToTheDrawTimeInTheTrimRangeAndLoops() {
        addClip(DataSource.toDataSource("/clips/loop.mp4"), "video/avc");
        // Trim start 200 ms and end 700 ms give a 500 ms range to loop over.
        VCD oVCD = new VCD(m_oActivity, "/clips/loop.mp4", 1, 200, 700, 0, false);
        VCD.VDR oDecoder = decoder(oVCD);
        // Size comes from the registered track format before any frame is decoded.
        assertEquals(64, oVCD.getVideoWidth());
        assertEquals(48, oVCD.getVideoHeight());
        assertNotEquals(0, oVCD.getTextureId());

        // 150 ms past the trim start is 350,000 us: decoding stops at the first sample past it.
        oVCD.drawFrame(0);
        assertEquals(16, oVCD.drawFrame(150).length);
        // The current time is the first sample past 350,000 us, while the last output buffer is
        // the sample before it.
        assertEquals(400000L, oDecoder.m_lCurrentTimeUs);
        assertEquals(300000L, oDecoder.m_oVideoDecoderBufferInfo.presentationTimeUs);

        // 480 ms is clip time 680 ms, still before the trim end, so no loop.
        oVCD.drawFrame(480);
        assertFalse(oVCD.getLastDrawFrameLooped());
        // The sample after the trim end sends the decoder back to the trim start.
        oVCD.drawFrame(499);
        assertTrue(oVCD.getLastDrawFrameLooped());
        assertEquals(200000L, oDecoder.m_oVideoDecoderBufferInfo.presentationTimeUs);
        oVCD.drawFrame(520);
        assertFalse(oVCD.getLastDrawFrameLooped());
        assertEquals(300000L, oDecoder.m_oVideoDecoderBufferInfo.presentationTimeUs);

        // Reset sends decoding back to the trim start, so the next draw reads from 200,000 us.
        oVCD.reset();
        oVCD.drawFrame(0);
        assertEquals(200000L, oDecoder.m_lCurrentTimeUs);

        // After dispose the texture id is 0 and drawFrame answers null.
        oVCD.dispose();
        assertEquals(0, oVCD.getTextureId());
        assertNull(oVCD.drawFrame(100));
    }

    @Test
    public void decoderTakesAnAssetAndTheCropOfItsOutputFormat() throws Exception {
        // Registers the clip under the asset's source, with a MIME type handled only by the
        // decoder added below.
        addClip(asset(m_oActivity, "clip.mp4"), "video/cropped");
        // The two 512s are CodecConfig's input and output buffer sizes; process copies input to
        // output unchanged.
        ShadowMediaCodec.addDecoder("video/cropped", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer oIn, ByteBuffer oOut) {
                oOut.put(oIn);
            }

            @Override
            public void onConfigured(MediaFormat oFormat, android.view.Surface oSurface, android.media.MediaCrypto oCrypto, int iFlags) {
                // Crop bounds are inclusive: 39 − 8 + 1 = 32 wide and 23 − 0 + 1 = 24 high.
                oFormat.setInteger("crop-left", 8);
                oFormat.setInteger("crop-right", 39);
                oFormat.setInteger("crop-top", 0);
                oFormat.setInteger("crop-bottom", 23);
            }
        }));
        VCD oVCD = new VCD(m_oActivity, "asset://clip.mp4", 1, 0, 0, 0, false);
        // Before the first draw the width is still the track format's 64; the cropped size appears
        // only after decoding yields an output format.
        assertEquals(64, oVCD.getVideoWidth());
        oVCD.drawFrame(0);
        assertEquals(32, oVCD.getVideoWidth());
        assertEquals(24, oVCD.getVideoHeight());
    }

    @Test
    public void decoderPlaysOnceAtSpeedMultiplierTwo() {
        addClip(DataSource.toDataSource("/clips/once.mp4"), "video/avc");
        // Multiplier 2 with no trims: the test expects end of stream by a draw at 950 ms, and no
        // loop afterwards.
        VCD oVCD = new VCD(m_oActivity, "/clips/once.mp4", 2, 0, 0, 0, false);
        oVCD.drawFrame(950);
        assertTrue(decoder(oVCD).m_fVideoDecoderEOS);
        oVCD.drawFrame(1100);
        assertFalse(oVCD.getLastDrawFrameLooped());
        // Past the end, the current time stays at the last sample, 900,000 us.
        assertEquals(900000L, decoder(oVCD).m_lCurrentTimeUs);

        // Reset plays it again from the start.
        oVCD.reset();
        oVCD.drawFrame(100);
        assertEquals(100000L, decoder(oVCD).m_lCurrentTimeUs);
    }

    @Test
    public void decoderDisposedAfterAFailedDecodeReleasesItsTexture() {
        List<byte[]> rSamples = samples(10, 16);
        // A sample larger than the decoder's input buffer fails the decode.
        rSamples.set(2, new byte[4096]);
        MediaFormat oFormat = MediaFormat.createVideoFormat("video/avc", 64, 48);
        oFormat.setLong(MediaFormat.KEY_DURATION, 1000000L);
        DeviceMediaExtractor.addTrack(DataSource.toDataSource("/clips/broken.mp4"), oFormat, rSamples);
        VCD oVCD = new VCD(m_oActivity, "/clips/broken.mp4", 1, 0, 0, 0, false);
        VCD.VDR oDecoder = decoder(oVCD);
        // Drawing at 500 ms reaches the oversized sample, which stops decoding. Dispose must still
        // release the texture and the SurfaceTexture.
        oVCD.drawFrame(500);
        assertFalse(oDecoder.m_fDecoding);
        oVCD.dispose();
        assertEquals(0, oDecoder.getTextureId());
        assertNull(oDecoder.m_oSurfaceTexture);
    }

    @Test
    public void decoderTrimsOutsideTheClipFallBack() {
        addClip(DataSource.toDataSource("/clips/trims.mp4"), "video/avc");
        // A start past the clip becomes 0, and an end before the start means no end trim.
        VCD.VDR oDecoder = decoder(new VCD(m_oActivity, "/clips/trims.mp4", 1, 5000, 3000, 0, false));
        assertEquals(0L, oDecoder.m_lTrimStartTimeUs);
        assertEquals(-1L, oDecoder.m_lTrimEndTimeUs);
        // With no end trim the range runs from the trim start to the clip end: 1,000,000 − 0 us.
        assertEquals(1000000L, oDecoder.m_lRangeDurationUs);
        // An end at or past the clip's end means no end trim.
        oDecoder = decoder(new VCD(m_oActivity, "/clips/trims.mp4", 1, 200, 1000, 0, false));
        assertEquals(200000L, oDecoder.m_lTrimStartTimeUs);
        assertEquals(-1L, oDecoder.m_lTrimEndTimeUs);
        // 1,000,000 − 200,000 = 800,000 us.
        assertEquals(800000L, oDecoder.m_lRangeDurationUs);
    }

    private VCD player(String strPath, int iPlaybackSpeedMultiplier, int iTrimStartTimeMS, int iTrimEndTimeMS) {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        VCD oVCD = new VCD(m_oActivity, strPath, iPlaybackSpeedMultiplier, iTrimStartTimeMS, iTrimEndTimeMS, 0, true);
        // The first idle runs the preparation posted to the main looper. The frame delivered next
        // is handled on the second idle.
        idle(0);
        VCD.VMPR oPlayer = (VCD.VMPR) oVCD.m_oRenderer;
        oPlayer.onFrameAvailable(oPlayer.m_oSurface);
        idle(0);
        return oVCD;
    }

    private static void idle(long lMS) {
        // Advances the main looper's clock by lMS and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMS));
    }

    @Test
    public void playerLoopsFromTheTrimEndToTheTrimStart() {
        VCD oVCD = player("/clips/played.mp4", 1, 200, 700);
        VCD.VMPR oPlayer = (VCD.VMPR) oVCD.m_oRenderer;
        // Once prepared, the player sits at the trim start.
        assertEquals(200, oPlayer.m_oMediaPlayer.getCurrentPosition());
        oVCD.drawFrame(0);
        assertFalse(oVCD.getLastDrawFrameLooped());
        idle(550);
        // 550 ms after starting at 200 ms is 750 ms, past the 700 ms trim end, so this draw loops.
        // The seek back shows after the next idle.
        oVCD.drawFrame(550);
        assertTrue(oVCD.getLastDrawFrameLooped());
        idle(0);
        assertEquals(200, oPlayer.m_oMediaPlayer.getCurrentPosition());
        oVCD.drawFrame(560);
        assertFalse(oVCD.getLastDrawFrameLooped());

        oVCD.pause();
        assertFalse(oPlayer.m_oMediaPlayer.isPlaying());
        oVCD.resume();
        assertTrue(oPlayer.m_oMediaPlayer.isPlaying());
        idle(100);
        oVCD.reset();
        idle(0);
        // Reset pauses and returns to the trim start, not to 0.
        assertFalse(oPlayer.m_oMediaPlayer.isPlaying());
        assertEquals(200, oPlayer.m_oMediaPlayer.getCurrentPosition());

        // Robolectric's SurfaceTexture keeps no state, so this one notes its release.
        boolean[] rReleased = { false };
        oPlayer.m_oSurface = new SurfaceTexture(oPlayer.getTextureId()) {
            @Override
            public void release() {
                rReleased[0] = true;
            }
        };
        // Dispose must release the surface and set the texture id to 0.
        oVCD.dispose();
        assertEquals(0, oPlayer.getTextureId());
        assertTrue(rReleased[0]);
    }

    @Test
    public void playerSettlesTrimsWhenPreparedAndPausesAtTheEndWhenPlayingOnce() {
        VCD.VMPR oPlayer = (VCD.VMPR) player("/clips/outside.mp4", 1, 5000, 8000).m_oRenderer;
        // Trims beyond the 1000 ms duration fall back once prepared: start 0 and no end trim.
        assertEquals(0L, oPlayer.m_lTrimStartTimeUs);
        assertEquals(-1L, oPlayer.m_lTrimEndTimeUs);

        VCD oVCD = player("/clips/once-played.mp4", 2, 0, 400);
        oPlayer = (VCD.VMPR) oVCD.m_oRenderer;
        // At multiplier 2 with a 400 ms trim end, 450 ms is past the end; the test expects a pause
        // and no loop.
        idle(450);
        oVCD.drawFrame(450);
        assertFalse(oVCD.getLastDrawFrameLooped());
        assertFalse(oPlayer.m_oMediaPlayer.isPlaying());
    }
}
