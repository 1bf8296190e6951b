/*
 * Opens the first camera whose lens faces back and streams a preview into a TextureView's surface.
 * When the surface is not ready yet, it waits for it through a listener. Opening the camera,
 * setting up the session and starting the repeating request run as a chain of camera2 callbacks,
 * delivered on the main thread through handler. destroy may come at any step: it sets destroyed
 * and closes whatever exists. The later callbacks check destroyed or camera, so a camera that
 * opens after destroy is closed again.
 */
package tool.osadiw.rule.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import java.util.Collections;

/**
 * Shows the back camera's preview on a TextureView through android.hardware.camera2, once the
 * view's surface is available. No frames are processed.
 */
public class Camera2Utils {
    private static final String TAG = "Camera2Utils";
    private final Activity activity;
    private final TextureView textureView;
    /**
     * Camera callbacks run on the main looper, so they and calls made from the UI thread touch
     * camera and session on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Never cleared. After destroy, an open that completes later closes the camera at once instead
     * of starting a preview.
     */
    private boolean destroyed;

    public Camera2Utils(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
    }

    public void initCamera() {
        // When the surface already exists, no availability callback will fire, so the camera opens
        // now.
        if (textureView.isAvailable()) {
            openCamera(textureView.getSurfaceTexture());
            return;
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                openCamera(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets the TextureView release its SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    // The screens call initCamera only once the camera permission is granted.
    @SuppressLint("MissingPermission")
    private void openCamera(SurfaceTexture texture) {
        CameraManager manager = activity.getSystemService(CameraManager.class);
        try {
            // The first back-facing id wins. For example, with a front camera "0" and a back
            // camera "1", camera "1" opens. A null LENS_FACING is skipped.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    // The open completes later in onOpened. The return below stops the search
                    // after the first back camera.
                    manager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(@NonNull CameraDevice device) {
                            camera = device;
                            // destroy ran between the open request and this callback. camera is
                            // assigned first so that destroy has a device to close.
                            if (destroyed) {
                                destroy();
                            } else {
                                startPreview(new Surface(texture));
                            }
                        }

                        @Override
                        public void onDisconnected(@NonNull CameraDevice device) {
                            // A lost or failing camera is closed and destroyed is set, so this
                            // instance does not preview again.
                            destroy();
                        }

                        @Override
                        public void onError(@NonNull CameraDevice device, int error) {
                            Log.e(TAG, "camera error " + error);
                            destroy();
                        }
                    }, handler);
                    return;
                }
            }
            // Reached only when no camera faces back. Nothing opens and no callback follows.
            Log.w(TAG, "no back camera");
        } catch (CameraAccessException e) {
            Log.e(TAG, "cannot open the camera", e);
        }
    }

    private void startPreview(Surface surface) {
        try {
            // The same surface is the request's target and the session's only output, because a
            // request may only target outputs of its session.
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession captureSession) {
                    // destroy cleared camera while the session was being configured, so this
                    // session is closed rather than kept.
                    if (camera == null) {
                        captureSession.close();
                        return;
                    }
                    session = captureSession;
                    try {
                        // Repeats the preview request until the session closes. No capture
                        // callback is passed, since no frames are read.
                        session.setRepeatingRequest(request.build(), null, handler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "cannot start the preview", e);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession captureSession) {
                    Log.e(TAG, "preview session failed");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "cannot start the preview", e);
        }
    }

    public void destroy() {
        // Set before closing, so an open still in flight closes itself in onOpened. The session is
        // closed before its camera.
        destroyed = true;
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }
}
