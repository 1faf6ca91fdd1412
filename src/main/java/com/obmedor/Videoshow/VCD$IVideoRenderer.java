package com.obmedor.Videoshow;

// Interface to generalize decoders
public interface VCD$IVideoRenderer {
    int getVideoHeight();

    int getVideoWidth();

    int getTextureId();

    /**
     * Takes the draw time in milliseconds and returns a 4x4 texture transform matrix.
     */
    float[] drawFrame(long lDrawFrameTimeMS);

    void reset();

    void pause();

    void resume();

    void dispose();

    boolean getLastDrawFrameLooped();
}
