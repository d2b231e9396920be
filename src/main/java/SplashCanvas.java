/*
 * Plays a short splash on a thread that ticks every 200 ms. It shows one image centred on white,
 * swaps to a second image at tick 5, and after ten ticks drops the image and calls
 * GameMIDlet.instance.startGame. A key press or pointer release sets the static skipped flag and
 * stops the loop early, which likewise ends in startGame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SplashCanvas类重写了Canvas的paint,keyPressed,pointerReleased方法
 */
public class SplashCanvas extends Canvas implements Runnable {

    private boolean running = true;
    private int frameCount = 0;
    private Image img;
    public static boolean skipped = false;

    public SplashCanvas() {
        try {
            img = Image.createImage("/cmcc.png");
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            while (running) {
                frameCount++;
                // Tick 5 comes about a second in.
                if (frameCount == 5) {
                    try {
                        img = Image.createImage("/bbx.png");
                    } catch (IOException e) {
                    }
                }

                if (frameCount >= 10) {
                    running = false;
                    img = null;
                    System.gc();
                } else {
                    repaint();
                }
                // The loop still sleeps once after running turns false, so startGame follows up to
                // 200 ms later.
                Thread.sleep(200);
            }
            // Reached after a normal or skipped end; an interrupt or runtime exception bypasses
            // it.
            GameMIDlet.instance.startGame();
        } catch (InterruptedException e) {
        } catch (RuntimeException e) {
        }
    }

    public void paint(Graphics g) {
        try {
            int gWidth = 240;
            int gHeight = 240;

            // After a skip img is null, so this throws, the catch swallows it, and nothing is
            // drawn.
            int width = img.getWidth();
            int height = img.getHeight();

            // 全屏白色填充
            g.setColor(0xffffff);
            g.fillRect(0, 0, gWidth, gHeight);

            // 居中绘制图片
            g.drawImage(img, (gWidth - width) / 2, (gHeight - height) / 2, Graphics.TOP | Graphics.LEFT);

        } catch (RuntimeException e) {
        }
    }

    public void keyPressed(int keyCode) {
        skipped = true;
        running = false;
        img = null;
    }

    public void pointerReleased(int x, int y) {
        skipped = true;
        running = false;
        img = null;
    }
}
