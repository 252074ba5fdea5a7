package invensun.surfacefill;

import android.view.Surface;

/**
 * Stand-in for the scene preview renderer. It keeps the surface, the last frame pushed and a
 * frame count; it draws nothing.
 */
public class SurfaceDisplay {
    private Surface surface;
    private byte[] lastFrame;
    private int frameCount;

    /** Binds the renderer to the surface; the frame size is not needed here. */
    public synchronized void init(int width, int height, Surface surface) {
        this.surface = surface;
    }

    /** Takes one frame; frames pushed before init or after release are dropped. */
    public synchronized void push(byte[] image) {
        if (surface == null) {
            return;
        }
        lastFrame = image;
        frameCount++;
    }

    /** Lets go of the surface. */
    public synchronized void release() {
        surface = null;
    }

    public synchronized byte[] getLastFrame() {
        return lastFrame;
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }
}
