/*
 * Records the screen to a video file, or turns captured frames into blurred screenshots, through a
 * media projection, and tracks which of three states it is in. startRecording configures a
 * MediaRecorder from the saved quality and audio settings, mirrors the screen onto its surface
 * through a virtual display and starts it. Stopping it tells the recording listener the saved path
 * and queues a media scan, whose connection leaves pendingScans once the scan finishes. In capture
 * state each frame goes to a background task that crops, blurs and writes it as JPEG to
 * outputPath, then reports the bitmap and resets. reset tears everything down to idle, release
 * also unregisters the projection callback and disconnects pending scans, and a projection stop
 * triggers the same reset.
 */
package com.belvonex.controlcenter.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import at.favre.lib.dali.Dali;
import com.crashlytics.android.Crashlytics;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.util.DirectoryUtils;
import com.belvonex.controlcenter.util.MediaScanner;
import com.belvonex.controlcenter.util.PermissionUtils;
import com.belvonex.controlcenter.util.RecordingSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;

/**
 * Records the screen into a video file through a media projection and turns
 * frames delivered by an image reader into blurred screenshots.
 * <p>
 * Releasing the recorder stops any ongoing capture, and the given listeners are
 * notified when a recording has ended or a screenshot has been processed.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder implements ImageReader.OnImageAvailableListener, MediaScanner.ScanCallback {
  
  private static final String TAG = "ScreenRecorder";
  
  /**
   * Idle value of state; startRecording requires it and isRecording reports anything else as busy.
   */
  private static final int RECORDER_STATE_NONE = 0;
  
  /**
   * State in which frames from the image reader become screenshots; onImageAvailable drops frames
   * in any other state.
   */
  public static final int RECORDER_STATE_CAPTURING = 1;
  
  /**
   * Set just before the MediaRecorder is started; finishRecording only stops the recorder in this
   * state.
   */
  public static final int RECORDER_STATE_RECORDING = 2;
  
  private final Context context;
  
  /**
   * Registered on each projection passed to setMediaProjection, so a stop of that projection
   * resets this recorder.
   */
  private final MediaProjection.Callback projectionCallback;
  
  /**
   * Bound to the looper of the constructing thread; reset and onImageAvailable remove
   * cleanupRunnable from it.
   */
  private final Handler handler;
  
  private MediaProjection mediaProjection;
  
  private MediaRecorder mediaRecorder;
  
  private VirtualDisplay virtualDisplay;
  
  private ScreenshotListener screenshotListener;
  
  private RecordingListener recordingListener;
  
  private ImageReader imageReader;
  
  /**
   * Screen sizes, density and rotation; set by prepareRecorder and read by createDisplay and the
   * screenshot task.
   */
  private ScreenMetrics videoConfig;
  
  private int state = RECORDER_STATE_NONE;
  
  /**
   * File of the current video or screenshot; cleared once a recording is finished and on every
   * reset.
   */
  private String outputPath;
  
  /**
   * Non-null while a frame is being processed; further frames are skipped until onPostExecute
   * clears it or reset cancels it.
   */
  private ScreenshotTask screenshotTask;

  /**
   * Resets only when still capturing, so running it while idle or recording changes nothing.
   */
  private final Runnable cleanupRunnable = new Runnable() {
    @Override
    public void run() {
      if (state == RECORDER_STATE_CAPTURING) {
        reset();
      }
    }
  };
  /**
   * Scanner connections for saved videos; onScanFinished removes each one and release disconnects
   * those still left.
   */
  private ArraySet<MediaScannerConnection>
      pendingScans = new ArraySet<>();

  /**
   * The no-argument Handler needs a looper on the calling thread, so the recorder must be built on
   * such a thread.
   */
  public ScreenRecorder(@NonNull Context context) {
    this.context = context;
    projectionCallback = new ProjectionCallback();
    handler = new Handler();
  }
  
  @NonNull
  public ScreenRecorder setScreenshotListener(ScreenshotListener listener) {
    this.screenshotListener = listener;
    return this;
  }

  @NonNull
  public ScreenRecorder setRecordingListener(RecordingListener listener) {
    this.recordingListener = listener;
    return this;
  }

  /**
   * The previous projection is detached and stopped first, so only the current one carries the
   * callback; passing null just drops the old one.
   */
  @NonNull
  public ScreenRecorder setMediaProjection(MediaProjection mediaProjection) {
    if (this.mediaProjection != null) {
      this.mediaProjection.unregisterCallback(projectionCallback);
      this.mediaProjection.stop();
    }
    this.mediaProjection = mediaProjection;
    if (mediaProjection != null) {
      mediaProjection.registerCallback(projectionCallback, null);
    }
    return this;
  }

  /**
   * Returns false when idle; otherwise a running video is finished so the listener gets its path,
   * and any state then resets to idle.
   */
  public boolean stopRecording() {
    if (state == RECORDER_STATE_NONE) {
      Log.d(TAG, "stopRecording: NO RECORDING WAS GOING ON");
      return false;
    }
    Log.d(TAG, "stopRecording: RECORDING FINISHED" + outputPath);
    if (state == RECORDER_STATE_RECORDING) {
      finishRecording();
    }
    reset();
    return true;
  }

  /**
   * Returns to idle from any state. A running screenshot task is cancelled so its isCancelled
   * checks end its work. While recording, the video is finished before the recorder is reset;
   * after stopRecording has already finished it, outputPath is null and that call does nothing. In
   * capture state the unfinished screenshot file is deleted.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void reset() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    if (screenshotTask != null) {
      screenshotTask.cancel(true);
      screenshotTask = null;
    }
    if (state == RECORDER_STATE_RECORDING) {
      if (mediaRecorder != null) {
        finishRecording();
        mediaRecorder.reset();
        mediaRecorder = null;
      }
    } else if (state == RECORDER_STATE_CAPTURING) {
      if (outputPath != null) {
        (new File(outputPath)).delete();
        outputPath = null;
      }
    }
    if (imageReader != null) {
      // The listener is detached before closing so no frame is delivered for a closed reader.
      imageReader.setOnImageAvailableListener(null, null);
      imageReader.close();
    }
    if (virtualDisplay != null) {
      virtualDisplay.release();
      virtualDisplay = null;
    }
    if (outputPath != null) {
      outputPath = null;
    }

    handler.removeCallbacks(cleanupRunnable);
    state = RECORDER_STATE_NONE;
  }

  /**
   * Returns the saved path, or null when not recording or when no path is left. MediaRecorder.stop
   * throws when no data was recorded; then the file is deleted and the listener gets null.
   */
  @Nullable
  private String finishRecording() {

    if (outputPath != null && state == RECORDER_STATE_RECORDING) {
      final String oPath = outputPath;
      try {
        mediaRecorder.stop();
        recordingListener.onRecordingSaved(oPath);
        pendingScans.add(MediaScanner.scanFile(context, this, oPath));
        // Cleared so the reset that follows does not finish the same recording twice.
        outputPath = null;
        return oPath;
      } catch (RuntimeException exception) {
        Log.e(TAG, "stopRecording: failed to stop the recording - no file created.");
        (new File(outputPath)).delete();
        outputPath = null;
        recordingListener.onRecordingSaved(outputPath);
      }
      return outputPath;
    }
    return null;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void release() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    reset();

    if (mediaProjection != null) {
      mediaProjection.unregisterCallback(projectionCallback);
    }
    MediaScanner.disconnectAll(pendingScans);
  }

  /**
   * Returns null when the projection is no longer usable or the call is refused, and callers treat
   * that as failure.
   */
  private VirtualDisplay createDisplay(Surface surface) {
    try {
      return mediaProjection.createVirtualDisplay(
          "ControlCenterScreenshot",
          videoConfig.getScaledWidth(),
          videoConfig.getScaledHeight(),
          videoConfig.getDensityDpi(),
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
          surface,
          null,
          null);
    } catch (IllegalStateException | SecurityException exception) {
      exception.printStackTrace();
      Crashlytics.logException(exception);
    }
    Log.e(TAG, "createVirtualDisplay: failed to create virtual display");
    return null;
  }

  /**
   * Also sets videoConfig and outputPath. The calls follow MediaRecorder's required order:
   * sources, then output format, then encoders, size and output file, then prepare.
   */
  private boolean prepareRecorder() {
    int quality;
    // Setting 0 maps to the low profile, 1 to 480p, and any other value to the high profile.
    switch (RecordingSettings.getVideoQuality(context)) {
      case 0:
        quality = CamcorderProfile.QUALITY_LOW;
        break;
      case 1:
        quality = CamcorderProfile.QUALITY_480P;
        break;
      default:
        quality = CamcorderProfile.QUALITY_HIGH;
    }
    CamcorderProfile cp = CamcorderProfile.get(quality);
    boolean recordAudio = RecordingSettings.canRecordAudio(context);
    try {
      videoConfig = new ScreenMetrics(context);
      mediaRecorder = new MediaRecorder();
      if (recordAudio) {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      }
      mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      outputPath = DirectoryUtils
          .getMovieFilePath(context.getString(R.string.app_name));
      if (recordAudio) {
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      }
      mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      mediaRecorder.setVideoSize(videoConfig.getWidthPixels(), videoConfig.getHeightPixels());
      mediaRecorder.setOutputFile(outputPath);

      if (cp != null) {
        mediaRecorder.setVideoEncodingBitRate(cp.videoBitRate);
        mediaRecorder.setVideoFrameRate(cp.videoFrameRate);
      } else {
        // Without a profile, frame rate and bit rate come from the real screen size. For a 1080 by
        // 1920 screen (2,073,600 pixels) the high case gives 2,073,600 times 60 divided by 5,
        // which is 24,883,200 bits per second at 60 frames; 480p gives 8,294,400 and low gives
        // 2,073,600, both at 30 frames.
        Crashlytics.log("Device does not have camcorder profile: " + quality);

        switch (quality) {
          case CamcorderProfile.QUALITY_LOW:
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(
                videoConfig.getRealWidth() * videoConfig.getRealHeight() * 20 / 20);
            break;
          case CamcorderProfile.QUALITY_HIGH:
            mediaRecorder.setVideoFrameRate(60);
            mediaRecorder.setVideoEncodingBitRate(
                videoConfig.getRealWidth() * videoConfig.getRealHeight() * 60 / 5);
            break;
          case CamcorderProfile.QUALITY_480P:
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(
                videoConfig.getRealWidth() * videoConfig.getRealHeight() * 40 / 10);
            break;
        }
      }
      // Rotation is stored as a playback hint in the MP4 file rather than by turning the frames.
      mediaRecorder.setOrientationHint(videoConfig.getRotation());
      mediaRecorder.prepare();
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
      Crashlytics.logException(exception);
      return false;
    }
  }

  /**
   * Returns false with nothing changed when not idle or when storage permission is missing; each
   * later failure calls reset and returns false.
   */
  public boolean startRecording() {
    if (state != RECORDER_STATE_NONE) {
      Log.e(TAG, "startRecording: already recording!");
      return false;
    }

    Log.d(TAG, "startRecording: STARTED RECORDING");

    if (!PermissionUtils.hasStoragePermission(context)) {
      Toast.makeText(
              context,
              context.getString(R.string.app_name)
                  + ": Cannot create file, please grant permission and retry.",
              Toast.LENGTH_LONG)
          .show();
      return false;
    }

    if (mediaProjection == null || !prepareRecorder()) {
      reset();
      return false;
    }

    if ((virtualDisplay = createDisplay(mediaRecorder.getSurface())) == null) {
      reset();
      return false;
    }

    // Set before start, so if start throws, reset sees the recording state and finishes and
    // releases the recorder.
    state = RECORDER_STATE_RECORDING;

    try {
      mediaRecorder.start();
    } catch (IllegalStateException illegalStateException) {
      Crashlytics.logException(illegalStateException);
      reset();
      return false;
    }
    return true;
  }

  public boolean isRecording() {
    return state != RECORDER_STATE_NONE;
  }

  /**
   * Requires a recording listener as well, since finishRecording calls it without a null check.
   */
  public boolean isReadyForVideo() {
    if (mediaProjection == null) {
      Log.e(TAG, "isReadyForVideo: mediaProjection denied or expired");
    }
    return mediaProjection != null && recordingListener != null;
  }

  public boolean isProjectionMissing() {
    return mediaProjection == null;
  }

  /**
   * Frames outside capture state are dropped and, unless idle, cause a reset. Only one frame is
   * processed at a time, and the task takes the newest one through acquireLatestImage.
   */
  @Override
  public void onImageAvailable(ImageReader imageReader) {
    if (state != RECORDER_STATE_CAPTURING) {
      Log.e(TAG, "onImageAvailable: Something went wrong, we're not taking screenshots anymore");
      if (state != RECORDER_STATE_NONE) reset();
      return;
    }
    // A frame has arrived, so the pending cleanup is no longer wanted.
    handler.removeCallbacks(cleanupRunnable);
    if (screenshotTask != null) {
      Log.e(TAG, "onImageAvailable: screenshot is already being parsed");
      return;
    }
    (screenshotTask = new ScreenshotTask()).execute(imageReader);
  }

  @Override
  public void onScanFinished(MediaScannerConnection connection) {
    pendingScans.remove(connection);
  }

  public int getState() {
    return state;
  }

  public interface ScreenshotListener {

    /**
     * The {@link ScreenRecorder} has captured your screenshot, here it is.
     *
     * @param bitmap The captured image, not recycled; may be null
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void onScreenshot(Bitmap bitmap);
  }

  public interface RecordingListener {

    /**
     * Called when a recording has ended.
     *
     * @param path The path where the video was saved to, or null if no file was created
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void onRecordingSaved(@Nullable String path);
  }

  /**
   * After a stop the recorder resets and forgets the projection, so isProjectionMissing returns
   * true until a new one is set.
   */
  private class ProjectionCallback extends MediaProjection.Callback {
    @Override
    public void onStop() {
      Log.d(
          TAG,
          "onStop: Media projection has stopped" + String.valueOf(ScreenRecorder.this.mediaProjection));
      ScreenRecorder.this.reset();
      if (mediaProjection == null) {
        Log.e(
            TAG, "onStop: media projection is null! - was expecting an object to unregister callback.");
        return;
      }
      mediaProjection.unregisterCallback(this);
      mediaProjection = null;
    }
  }

  private class ScreenshotTask extends AsyncTask<ImageReader, Void, Bitmap> {

    /**
     * Copies the latest frame into a bitmap, crops off the row padding, blurs it
     * and writes it as JPEG to the output path.
     */
    @Override
    protected Bitmap doInBackground(ImageReader... imageReaders) {
      ImageReader imageReader = imageReaders[0];
      final Image image = imageReader.acquireLatestImage();
      final Image.Plane[] planes = image.getPlanes();
      final Buffer buffer = planes[0].getBuffer().rewind();
      final int pixelStride = planes[0].getPixelStride();
      // Rows can be wider than the image. With a row stride of 4352 bytes, 4 bytes per pixel and a
      // width of 1080, padding is 4352 minus 4320, so 32 bytes; the bitmap is made 1088 pixels
      // wide to take the buffer as is, then cropped back to 1080.
      final int rowPadding = planes[0].getRowStride() - pixelStride * videoConfig
          .getScaledWidth();
      FileOutputStream outputStream = null;
      Bitmap originalBitmap = null;
      Bitmap bitmap = null;
      try {
        originalBitmap = Bitmap.createBitmap(
            videoConfig.getScaledWidth() + rowPadding / pixelStride,
            videoConfig.getScaledHeight(),
            Bitmap.Config.ARGB_8888);
        // Cancellation is checked between the costly steps; a cancelled task returns null.
        if (isCancelled()) return null;
        originalBitmap.copyPixelsFromBuffer(buffer);
        // Opened without append, so earlier content at outputPath is replaced.
        outputStream = new FileOutputStream(outputPath, false);
        if (isCancelled()) return null;
        bitmap = Bitmap.createBitmap(
            originalBitmap, 0, 0, videoConfig.getScaledWidth(), videoConfig.getScaledHeight());
        // Blurs with radius 20, skipping the library's cache.
        bitmap = Dali.create(context).load(bitmap).blurRadius(20).copyBitmapBeforeProcess().skipCache().getAsBitmap();
        if (isCancelled()) return null;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        if (isCancelled()) return null;
        return bitmap;
      } catch (IOException exception) {
        exception.printStackTrace();
        Crashlytics.logException(exception);
        if (bitmap != null) bitmap.recycle();
        return null;
      } finally {

        // The image is closed on every path so the reader can deliver more frames; only the
        // uncropped bitmap is recycled, as the returned one goes to the listener.
        image.close();

        if (originalBitmap != null) {
          originalBitmap.recycle();
        }

        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (IOException ignored) {
          }
        }
        System.gc();
      }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
      Log.e(TAG, "onCancelled: cancelled execution of screenshot asynctask");
      screenshotListener.onScreenshot(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      screenshotListener.onScreenshot(bitmap);
      outputPath = null;
      screenshotTask = null;
      reset();
    }
  }
}
