// Stand-in for what a device's encoder does and Robolectric's pass-through MediaCodec lacks:
// createInputSurface returns a Surface, and signalEndOfInputStream ends the input so that the next
// output buffer carries BUFFER_FLAG_END_OF_STREAM.
package device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        native_queueInputBuffer(native_dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
