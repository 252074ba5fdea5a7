package invensun.surfacefill;

import android.view.Surface;

/**
 * Stand-in for the scene preview renderer. It keeps the surface, the frame size, the last frame
 * pushed and a frame count; it draws nothing.
 */
public class SurfaceDisplay {
    private Surface surface;
    private int width;
    private int height;
    private byte[] lastFrame;
    private int frameCount;

    /** Sizes the renderer to the camera frames and binds it to the surface. */
    public synchronized void init(int width, int height, Surface surface) {
        this.width = width;
        this.height = height;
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

    public synchronized Surface getSurface() {
        return surface;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized byte[] getLastFrame() {
        return lastFrame;
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }
}
