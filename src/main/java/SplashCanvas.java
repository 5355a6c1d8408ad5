import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas {
    private Image splashImage = AppUtils.loadImage("/talko.png");

    public SplashCanvas() {
        // Full screen is set before the first paint: switching it while painting leaves the
        // display's graphics offset for the status bar on the screens that follow.
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Anchor 3 combines HCENTER and VCENTER, so the image's center lands at the screen center.
        g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
    }
}
