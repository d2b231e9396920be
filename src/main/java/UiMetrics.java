/*
 * Supplies fixed pixel sizes for a 240 by 240 screen and its sprites, and cuts tiles.png into 56
 * separate 20 by 20 tile images.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiMetrics {
    /**
     * Each tile is drawn from the sheet at a negative offset into its own image, so only the
     * wanted cell lands inside it.
     */
    private Image[] splitTiles(Image source, int offset, int tileCount, int tileWidth, int tileHeight) {
        Image[] temp = new Image[tileCount];

        // x goes 0, -tileWidth, -2*tileWidth and so on. Java's remainder and division keep the
        // negative sign, so offsetX walks left along a row. offsetY steps up a row each time x
        // passes a full sheet width. With a 100-pixel sheet, tile 5 has x = -100, giving offsetX 0
        // and offsetY -20, the first cell of the second row.
        for (int i = 0, x = offset; i < tileCount; i++, x -= tileWidth) {
            temp[i] = Image.createImage(tileWidth, tileHeight);
            int offsetX = x % source.getWidth();
            int offsetY = (x / source.getWidth()) * tileHeight;
            temp[i].getGraphics().drawImage(source, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        }

        return temp;
    }

    public Image[] loadTileImages() throws Exception {
        Image tilesImg = Image.createImage("/tiles.png");
        // Always 56 tiles, whatever the sheet size; the sheet must hold that many 20-pixel cells.
        int tileCount = 56;
        return splitTiles(tilesImg, 0, tileCount, getTileWidth(), getTileHeight());
    }

    /**
     * Both the small and large fonts are the platform default.
     */
    public Font getSmallFont() {
        return Font.getDefaultFont();
    }

    public Font getLargeFont() {
        return Font.getDefaultFont();
    }

    public int getStepSize() {
        return 1;
    }

    public int getScreenWidth() {
        return 240;
    }

    public int getRocketWidth() {
        return 14;
    }

    public int getTurretWidth() {
        return 11;
    }

    public int getTimeDigitWidth() {
        return 12;
    }

    public int getTileWidth() {
        return 20;
    }

    public int getTileHeight() {
        return 20;
    }

    public int getViewWidthTiles() {
        return 13;
    }

    public int getViewHeightTiles() {
        return 14;
    }

    public int getPlayerWidth() {
        return 28;
    }

    public int getPlayerHeight() {
        return 26;
    }

    public int getTitleY() {
        return 37;
    }

    public int getTurretHeight() {
        return 16;
    }

    public int getDigitWidth() {
        return 8;
    }

    public int getLifeWidth() {
        return 12;
    }

    public int getRocketHeight() {
        return 63;
    }

    public int getShipHeight() {
        return 39;
    }

    public int getShipWidth() {
        return 33;
    }

    public int getFlameWidth() {
        return 34;
    }

    public int getFlameHeight() {
        return 24;
    }

    public int getJuniorWidth() {
        return 14;
    }

    public int getJuniorHeight() {
        return 15;
    }

    public int getSmallEnemyWidth() {
        return 21;
    }

    public int getSmallEnemyHeight() {
        return 18;
    }

    public int getSlotWidth() {
        return 31;
    }

    public int getSlotHeight() {
        return 29;
    }

    /**
     * The view size matches the 240-pixel screen width.
     */
    public int getViewWidth() {
        return 240;
    }

    public int getViewHeight() {
        return 240;
    }
}
