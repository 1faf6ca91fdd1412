// Stand-in for the device's MediaExtractor, as a Robolectric shadow: media is registered per
// DataSource, each track a format and its samples, spread evenly over the format's KEY_DURATION
// and each a sync sample.
package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class DeviceMediaExtractor {
    private static final Map<DataSource, List<Track>> s_oMedia = new HashMap<>();

    private static class Track {
        MediaFormat m_oFormat;
        List<byte[]> m_rSamples;
    }

    private List<Track> m_rTracks;
    private Track m_oSelectedTrack;
    private int m_iSample;

    public static void addTrack(DataSource oSource, MediaFormat oFormat, List<byte[]> rSamples) {
        Track oTrack = new Track();
        oTrack.m_oFormat = oFormat;
        oTrack.m_rSamples = rSamples;
        s_oMedia.computeIfAbsent(oSource, o -> new ArrayList<>()).add(oTrack);
    }

    /** Forgets all media; Robolectric resets only its own shadows between tests. */
    public static void reset() {
        s_oMedia.clear();
    }

    @Implementation
    protected void setDataSource(String strPath) throws IOException {
        open(DataSource.toDataSource(strPath));
    }

    @Implementation
    protected void setDataSource(FileDescriptor oFileDescriptor, long lOffset, long lLength) throws IOException {
        open(DataSource.toDataSource(oFileDescriptor, lOffset, lLength));
    }

    private void open(DataSource oSource) throws IOException {
        m_rTracks = s_oMedia.get(oSource);
        if (m_rTracks == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
    }

    @Implementation
    protected int getTrackCount() {
        return m_rTracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int iTrack) {
        return new MediaFormat(m_rTracks.get(iTrack).m_oFormat);
    }

    @Implementation
    protected void selectTrack(int iTrack) {
        // Selecting a track replaces any earlier selection, so only one track is read at a time,
        // unlike the platform extractor, which can interleave several selected tracks.
        m_oSelectedTrack = m_rTracks.get(iTrack);
        m_iSample = 0;
    }

    private int getSampleCount() {
        return (m_oSelectedTrack == null) ? 0 : m_oSelectedTrack.m_rSamples.size();
    }

    private long getSampleTime(int iSample) {
        return m_oSelectedTrack.m_oFormat.getLong(MediaFormat.KEY_DURATION) * iSample / getSampleCount();
    }

    @Implementation
    protected int readSampleData(ByteBuffer oBuffer, int iOffset) {
        if (m_iSample >= getSampleCount()) {
            return -1;
        }
        byte[] rSample = m_oSelectedTrack.m_rSamples.get(m_iSample);
        oBuffer.limit(oBuffer.capacity()).position(iOffset);
        oBuffer.put(rSample);
        oBuffer.limit(iOffset + rSample.length).position(iOffset);
        return rSample.length;
    }

    @Implementation
    protected boolean advance() {
        if (m_iSample < getSampleCount()) {
            ++m_iSample;
        }
        return m_iSample < getSampleCount();
    }

    @Implementation
    protected long getSampleTime() {
        return (m_iSample < getSampleCount()) ? getSampleTime(m_iSample) : -1;
    }

    @Implementation
    protected void seekTo(long lTimeUs, int iMode) {
        int iSample = 0;
        while (iSample + 1 < getSampleCount() && getSampleTime(iSample + 1) <= lTimeUs) {
            ++iSample;
        }
        // Any mode other than SEEK_TO_CLOSEST_SYNC lands on the last sample at or before the time,
        // so SEEK_TO_NEXT_SYNC acts here like SEEK_TO_PREVIOUS_SYNC, unlike the platform
        // extractor, which moves to the sync sample at or after it.
        if (iMode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && iSample + 1 < getSampleCount()
                && getSampleTime(iSample + 1) - lTimeUs < lTimeUs - getSampleTime(iSample)) {
            ++iSample;
        }
        m_iSample = iSample;
    }

    @Implementation
    protected void release() {
        m_rTracks = null;
        m_oSelectedTrack = null;
    }
}
