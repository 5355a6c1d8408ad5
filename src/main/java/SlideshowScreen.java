/*
 * Full-screen viewer that cycles a Vector of Images in one ImageView. startSlideshow stores the
 * frames and schedules a DelayedTask for this screen with id 1005, and each onTimer call with that
 * id shows the next frame. stopSlideshow cancels the timer, and startSlideshow calls it first so
 * the old timer is cancelled before a new one starts.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

class SlideshowScreen extends TextEditCanvas {

  private Timer timer;
  private Vector frames;
  private ImageView imageView;
  private int frameIndex = 0;

  public SlideshowScreen(Display display) {
    super(display);
    fullScreen = true;
    setBodySpacing(1);
    imageView = new ImageView(this, null, false);
    addBodyItem(imageView);
    setBodyIndex(0);
  }

  public void onTimer(int id) {
    if (id == 1005) {
      if (frames == null || frames.size() <= 0) {
        return;
      }
      // Wraps to the first frame once the last has been shown, so three frames play in the order
      // 0, 1, 2, 0.
      if (frameIndex > frames.size() - 1) {
        frameIndex = 0;
      }
      Image image1 = (Image) frames.elementAt(frameIndex);
      frameIndex++;
      imageView.setImage(image1);
      repaint();
    } else {
      super.onTimer(id);
    }
  }

  public final void startSlideshow(Vector images, int interval) {
    stopSlideshow();
    frames = images;
    frameIndex = 0;
    timer = new Timer();
    // interval is the first delay and the period in milliseconds; Timer rejects values of zero or
    // less.
    timer.schedule(new DelayedTask(this, 1005), interval, interval);
  }

  public final void stopSlideshow() {
    if (timer != null) {
      // An exception from cancel is logged, and the field is cleared either way.
      try {
        timer.cancel();
      } catch (Throwable throwable) {
        AppUtils.logThrowable(throwable);
      }
      timer = null;
    }
  }

  public final void setImage(Image image1) {
    imageView.setImage(image1);
  }

}
