import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of banner text that slides in from the left edge to the centre of the view.
 */
public class LevelBanner {
   // how long the text takes to come in, in milliseconds
   private final int slideTime = 600;
   private Font font;
   private String text;
   private int elapsed;

   public LevelBanner(Font font) {
      this.font = font;
   }

   /**
    * Starts the new text off screen again.
    */
   public void setText(String text) {
      this.text = text;
      this.elapsed = 0;
   }

   public void update(int elapsedMs) {
      this.elapsed += elapsedMs;
      if(this.elapsed > this.slideTime) {
         this.elapsed = this.slideTime;
      }
   }

   public boolean isDone() {
      return this.elapsed >= this.slideTime;
   }

   public void skip() {
      this.elapsed = this.slideTime;
   }

   /**
    * Draws the text centred across width once it is in; before that its centre lies short of the
    * middle by the part of the way still to go, moved in whole steps of step pixels. The view is
    * square, so the text sits at width / 2 vertically too.
    */
   public void draw(Graphics g, int width, int step) {
      int travel = width / 2 + this.font.stringWidth(this.text) / 2;
      int remaining = travel * (this.slideTime - this.elapsed) / this.slideTime;
      remaining -= remaining % step;
      g.setFont(this.font);
      g.setColor(255, 255, 255);
      g.drawString(this.text, width / 2 - remaining, (width - this.font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
   }
}
