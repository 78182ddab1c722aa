package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts a video's SurfaceView or TextureView and fits it to the video's aspect ratio. Each surface
 * the host makes has its own generation; every event carries the generation it belongs to, so a
 * listener can drop events of a surface that has been replaced.
 */
public class VideoHostView extends FrameLayout {

    /**
     * What happens to the host and its surface. Events come on the main thread.
     */
    public interface SurfaceListener {
        void onHostAttached(int generation);

        void onHostDetached(int generation);

        void onHostVisible(int generation);

        /** A TextureView surface is ready. */
        void onSurfaceReady(int generation, Surface surface);

        /** A SurfaceView surface is ready. */
        void onSurfaceHolderReady(int generation, SurfaceHolder holder);

        void onSurfaceLost(int generation);

        /**
         * A TextureView frame was drawn. Returns true once the first frame has been taken, so no
         * further frames are reported.
         */
        boolean onFrameAvailable(int generation);
    }

    private final boolean useTextureView;
    private SurfaceListener listener;
    private View surfaceView;
    private Surface textureSurface;
    private int generation;
    private boolean firstFrameTaken;
    private int videoWidth;
    private int videoHeight;

    public VideoHostView(Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        createSurface();
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.listener = listener;
    }

    public int getGeneration() {
        return generation;
    }

    /** Hides the TextureView until its first frame is revealed. */
    public void resetFirstFrameVisibility() {
        firstFrameTaken = false;
        if (useTextureView && surfaceView != null) {
            surfaceView.setAlpha(0f);
        }
    }

    public void revealFirstFrame() {
        firstFrameTaken = true;
        if (surfaceView != null) {
            surfaceView.setAlpha(1f);
        }
    }

    public void setVideoSize(int width, int height) {
        if (width == videoWidth && height == videoHeight) {
            return;
        }
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    /** Whether a new surface could be made now: the host is attached, shown and laid out. */
    public boolean isSurfaceRecoveryReady() {
        return !useTextureView && isAttachedToWindow() && isShown() && getWidth() > 0 && getHeight() > 0;
    }

    /** Replaces the SurfaceView with a new one of the next generation. */
    public void recoverSurface() {
        removeSurface();
        createSurface();
    }

    /** Drops the surface and the listener; later events of this host are not reported. */
    public void release() {
        listener = null;
        removeSurface();
    }

    private void createSurface() {
        final int surfaceGeneration = ++generation;
        if (useTextureView) {
            TextureView textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    releaseTextureSurface();
                    textureSurface = new Surface(texture);
                    if (listener != null) {
                        listener.onSurfaceReady(surfaceGeneration, textureSurface);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    if (listener != null) {
                        listener.onSurfaceLost(surfaceGeneration);
                    }
                    releaseTextureSurface();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                    if (!firstFrameTaken && listener != null) {
                        firstFrameTaken = listener.onFrameAvailable(surfaceGeneration);
                    }
                }
            });
            surfaceView = textureView;
        } else {
            SurfaceView view = new SurfaceView(getContext());
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (listener != null) {
                        listener.onSurfaceHolderReady(surfaceGeneration, holder);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (listener != null) {
                        listener.onSurfaceLost(surfaceGeneration);
                    }
                }
            });
            surfaceView = view;
        }
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void removeSurface() {
        // Advanced first, so the callbacks of the surface being removed already carry a stale
        // generation.
        generation++;
        if (surfaceView != null) {
            removeView(surfaceView);
            surfaceView = null;
        }
        releaseTextureSurface();
    }

    private void releaseTextureSurface() {
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onHostAttached(generation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (listener != null) {
            listener.onHostDetached(generation);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && isShown() && listener != null) {
            listener.onHostVisible(generation);
        }
    }

    /** Centres the surface at the largest size that keeps the video's aspect ratio. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (surfaceView == null) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        int fitWidth = width;
        int fitHeight = height;
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            if ((long) videoWidth * height > (long) width * videoHeight) {
                fitHeight = (int) ((long) width * videoHeight / videoWidth);
            } else {
                fitWidth = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        int childLeft = (width - fitWidth) / 2;
        int childTop = (height - fitHeight) / 2;
        surfaceView.measure(MeasureSpec.makeMeasureSpec(fitWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fitHeight, MeasureSpec.EXACTLY));
        surfaceView.layout(childLeft, childTop, childLeft + fitWidth, childTop + fitHeight);
    }
}
