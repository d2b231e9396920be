import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图
 */
public class TileMap {
    /**
     * 地图的数据
     */
    private byte[] tiles;

    private int mapWidth;
    private int mapHeight;

    /**
     * 背景图
     */
    private Image[] viewBuffer;

    /**
     * Tile coordinate of the buffered window's top-left corner at the last drawMap. A value of -1
     * means nothing is buffered.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * When true, scroll is clamped to the map. When false, a negative scroll wraps around the map
     * size.
     */
    private boolean clampX = true;
    private boolean clampY = true;

    /**
     * 所有瓦片的图像
     */
    private Image[] tileImages;
    private Graphics bufferGraphics;

    /**
     * 瓦片的宽度
     */
    private int tileWidth;

    /**
     * 瓦片的高度
     */
    private int tileHeight;

    /**
     * 可视屏幕展示的瓦片宽度
     */
    private int viewWidthTiles;

    /**
     * 可是屏幕展示的瓦片高度
     */
    private int viewHeightTiles;

    /**
     * After this call, setTileImages and load must run again before drawMap or setTile.
     */
    public void release() {
        tiles = null;
        tileImages = null;
        bufferGraphics = null;
        viewBuffer = null;
    }

    /**
     * Every tile is assumed to be the size of img[0]. For example, 12×12 view tiles of 20 px give
     * a 240×240 buffer.
     */
    public void setTileImages(Image[] img, int viewWidthTiles, int viewHeightTiles) {
        int w = viewWidthTiles * img[0].getWidth();
        int h = viewHeightTiles * img[0].getHeight();
        // The buffer is recreated only when its size changes, so an unchanged buffer keeps its old
        // pixels until the next full redraw.
        if (viewBuffer == null || viewBuffer[0].getWidth() != w || viewBuffer[0].getHeight() != h) {
            viewBuffer = new Image[1];
            viewBuffer[0] = Image.createImage(w, h);
            bufferGraphics = viewBuffer[0].getGraphics();// 背景用到的图片
        }
        tileImages = img;
        tileWidth = img[0].getWidth();
        tileHeight = img[0].getHeight();
        this.viewWidthTiles = viewWidthTiles;
        this.viewHeightTiles = viewHeightTiles;
    }

    public byte[] getTiles() {
        return tiles;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    /**
     * 重置背景地图
     */
    public void resetScroll() {
        // With clampX set, a -1 forces a full buffer redraw on the next drawMap. Otherwise a redraw
        // happens only when the jump from -1 exceeds one tile.
        lastTileX = -1;
        lastTileY = -1;
    }

    /**
     * 设置点X，Y位置的地图数据
     */
    public void setTile(int x, int y, byte val) {
        // The buffer is a ring, so a tile inside the buffered window is repainted at cell (x mod
        // viewWidthTiles, y mod viewHeightTiles). With 12 view tiles, x 30 maps to column 6, which
        // is pixel 120 for 20 px tiles.
        tiles[x + y * mapWidth] = val;
        if (x >= lastTileX && x < lastTileX + viewWidthTiles && y >= lastTileY &&
                y < lastTileY + viewHeightTiles) {
            Graphics g = bufferGraphics;
            int screenX = (x % viewWidthTiles) * tileWidth;
            int screenY = (y % viewHeightTiles) * tileHeight;
            g.drawImage(tileImages[val], screenX, screenY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 地图滚动
     *
     * @param viewportWidth  可是区域宽度
     * @param viewportHeight 可视区域高度
     * @param scrollX        X轴滚动的值
     * @param scrollY        Y轴滚动的值
     */
    public void drawMap(Graphics g, int sx, int sy, int viewportWidth, int viewportHeight, int scrollX, int scrollY) {
        if (clampX) {
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX >= mapWidth * tileWidth - viewportWidth) {
                scrollX = mapWidth * tileWidth - viewportWidth;
            }
        } else {
            if (scrollX < 0) {
                // Java % keeps the sign. With a 400 px map, -30 becomes 370. An exact multiple
                // such as -400 becomes 400, not 0.
                scrollX = (scrollX % (mapWidth * tileWidth)) + mapWidth * tileWidth;
            }
        }

        if (clampY) {
            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY >= mapHeight * tileHeight - viewportHeight) {
                scrollY = mapHeight * tileHeight - viewportHeight;
            }
        } else {
            if (scrollY < 0) {
                scrollY = (scrollY % (mapHeight * tileHeight)) + mapHeight * tileHeight;
            }
        }

        // Splits the scroll into whole tiles and a pixel offset. For example, 47 with 20 px tiles
        // gives tile 2 and offset 7.
        int newTileX = scrollX / tileWidth;
        int newTileY = scrollY / tileHeight;
        int newTilePixelX = scrollX % tileWidth;
        int newTilePixelY = scrollY % tileHeight;
        int dx = newTileX - lastTileX;
        int dy = newTileY - lastTileY;

        // The whole buffer is rebuilt when it is empty (clampX only) or after a jump of more than
        // one tile on either axis. A one-tile step patches a single column and/or row.
        if (lastTileX == -1 && clampX || dx > 1 || dx < -1 || dy > 1 || dy < -1) {
            // draw everything

            Graphics g2 = bufferGraphics;
            // Base top left position of the screen on the game tiles
            int baseLayerLeftG = scrollX - newTilePixelX;
            int baseLayerTopG = scrollY - newTilePixelY;

            // This equals mapX * tileWidth, so the subtractions below land on buffer column 0 or
            // row 0.
            int baseLayerLeft = baseLayerLeftG % viewBuffer[0].getWidth();
            int baseLayerTop = baseLayerTopG % viewBuffer[0].getHeight();

            // The window's top-left tile sits at ring cell (mapX, mapY), so the window is drawn in
            // four blocks. With 12 view tiles and newTileX 14: mapX is 2 and fw1 is 10, tiles
            // 14..23 go to columns 2..11, and tiles 24..25 go to columns 0..1.
            int mapX = newTileX % viewWidthTiles;
            int mapY = newTileY % viewHeightTiles;
            int fw1 = viewWidthTiles - mapX;
            int fh1 = viewHeightTiles - mapY;
            drawTileBlock(g2, baseLayerLeft, baseLayerTop,
                    newTileX, newTileY, fw1, fh1);

            // Rows after the first fh1 wrap around to the top of the buffer.
            drawTileBlock(g2, baseLayerLeft, baseLayerTop - mapY * tileHeight,
                    newTileX, newTileY + fh1, fw1, mapY);

            // Columns after the first fw1 wrap around to the left edge of the buffer.
            drawTileBlock(g2, baseLayerLeft - mapX * tileWidth, baseLayerTop,
                    newTileX + fw1, newTileY, mapX, fh1);

            drawTileBlock(g2, baseLayerLeft - mapX * tileWidth,
                    baseLayerTop - mapY * tileHeight,
                    newTileX + fw1, newTileY + fh1, mapX, mapY);

        } else if (dx != 0 || dy != 0) {
            // special case: only draw what's missing
            Graphics g2 = bufferGraphics;

            int fromTileX = 0;
            int fromTileY = 0;
            int vertTileX = -1;
            int horzTileY = -1;

            if (newTileX < lastTileX) {
                // need to draw tiles from right
                // no change to right hand side
                // but update left hand side too
                fromTileX = tileWidth;
                vertTileX = 0; // scroll right, new tiles on the left
            } else if (newTileX > lastTileX) {
                // need to draw tiles from left
                // no change to left hand side
                // but update right hand side too
                fromTileX = -tileWidth; // scroll left, new tiles on the right
                vertTileX = viewWidthTiles - 1;
            }

            if (newTileY < lastTileY) {
                // need to draw tiles from bottom
                // no change to bottom
                // but update top too
                fromTileY = tileHeight;
                horzTileY = 0; // scroll down, new tiles on the top
            } else if (newTileY > lastTileY) {
                // need to draw tiles from top
                // no change to top
                // but update bottom too
                fromTileY = -tileHeight; // scroll up, new tiles on the bottom
                horzTileY = viewHeightTiles - 1;
            }

            // draw vertical column of tiles
            if (vertTileX != -1) {
                // The new view column, wrapped to the map width.
                int mapTileX = (newTileX + vertTileX) % mapWidth;
                int baseVertG = (scrollX - newTilePixelX) +
                        vertTileX * tileWidth;
                int baseHorG = (scrollY - newTilePixelY);

                // Pixel position of that column inside the ring buffer.
                int baseVert = baseVertG % viewBuffer[0].getWidth();
                int baseHor = baseHorG % viewBuffer[0].getHeight();

                int tileIndex = mapTileX + newTileY * mapWidth;

                int tilesToDraw = viewHeightTiles;
                int lastTiles = 0;
                // tilesToDraw is the number of rows left before the map's bottom edge. After that
                // row, tileIndex wraps to row 0.
                if (newTileY + tilesToDraw > mapHeight) {
                    tilesToDraw = mapHeight - newTileY;
                    lastTiles = viewHeightTiles - tilesToDraw;
                }

                for (int i = 0; i < viewHeightTiles; i++) {
                    // Only with clampY cleared is the index wrapped over the whole array.
                    if (!clampY) {
                        tileIndex = tileIndex % tiles.length;
                    }
                    byte tile = tiles[tileIndex];
                    g2.drawImage(tileImages[tile],
                            baseVert, baseHor,
                            Graphics.LEFT | Graphics.TOP);

                    tileIndex += mapWidth;
                    baseHor += tileHeight;
                    // Vertical wrap of the ring buffer.
                    if (baseHor >= viewBuffer[0].getHeight()) {
                        baseHor = 0;
                    }

                    if (i == tilesToDraw - 1) {
                        // continue from the top row of the map
                        tileIndex = tileIndex % mapWidth;
                    }
                }
            }

            // draw horizontal row of tiles
            if (horzTileY != -1) {
                int mapTileY = (newTileY + horzTileY) % mapHeight;
                int baseVertG = (scrollX - newTilePixelX);
                int baseHorG = (scrollY - newTilePixelY) + horzTileY * tileHeight;

                int baseVert = baseVertG % viewBuffer[0].getWidth();
                int baseHor = baseHorG % viewBuffer[0].getHeight();

                // Unlike the column case, newTileX is not wrapped here.
                int tileIndex = newTileX + mapTileY * mapWidth;

                int tilesToDraw = viewWidthTiles;
                int lastTiles = 0;
                // tilesToDraw is the number of columns left before the map's right edge. After
                // that, the index returns to the start of the row.
                if (newTileX + tilesToDraw > mapWidth) {
                    tilesToDraw = mapWidth - newTileX;
                    lastTiles = viewWidthTiles - tilesToDraw;
                }

                for (int i = 0; i < viewWidthTiles; i++) {
                    if (!clampX) {
                        tileIndex = tileIndex % tiles.length;
                    }
                    byte tile = tiles[tileIndex];
                    g2.drawImage(tileImages[tile],
                            baseVert, baseHor,
                            Graphics.LEFT | Graphics.TOP);

                    tileIndex++;
                    baseVert += tileWidth;
                    // Horizontal wrap of the ring buffer.
                    if (baseVert >= viewBuffer[0].getWidth()) {
                        baseVert = 0;
                    }

                    if (i == tilesToDraw - 1) {
                        // continue from the left edge of the same row
                        tileIndex -= mapWidth;
                    }
                }
            }
        }

        // Stored for the next call's delta and for setTile's window test.
        lastTileX = newTileX;
        lastTileY = newTileY;

        int baseLayerLeftG = scrollX - newTilePixelX;
        int baseLayerTopG = scrollY - newTilePixelY;

        int baseLayerLeft = baseLayerLeftG % viewBuffer[0].getWidth();
        int baseLayerTop = baseLayerTopG % viewBuffer[0].getHeight();

        // Buffer pixel baseLayerLeft appears at sx - newTilePixelX. The three further copies,
        // offset by the buffer's width and height, fill in the parts that wrap around the ring
        // seams.
        g.drawImage(viewBuffer[0], sx - newTilePixelX - baseLayerLeft, sy - newTilePixelY - baseLayerTop,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(viewBuffer[0], sx - newTilePixelX - baseLayerLeft, sy - newTilePixelY - baseLayerTop +
                        viewBuffer[0].getHeight(),
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(viewBuffer[0], sx - newTilePixelX - baseLayerLeft + viewBuffer[0].getWidth(), sy - newTilePixelY -
                        baseLayerTop,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(viewBuffer[0], sx - newTilePixelX - baseLayerLeft + viewBuffer[0].getWidth(), sy - newTilePixelY -
                        baseLayerTop + viewBuffer[0].getHeight(),
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 根据地图数据绘制到图片上,超出地图边界的部分不绘制
     *
     * @param g     Graphics
     * @param sx    绘制偏移坐标X
     * @param sy    绘制偏移坐标Y
     * @param tileX 瓦片的X轴，索引
     * @param tileY 瓦片的Y轴，索引
     * @param w     绘制的瓦片列数
     * @param h     绘制的瓦片行数
     */
    private void drawTileBlock(Graphics g, int sx, int sy, int tileX, int tileY, int w, int h) {
        // Clips the block to the map. Cells past the edge keep whatever the buffer already held.
        while (tileX + w > mapWidth) {
            w--;
        }
        while (tileY + h > mapHeight) {
            h--;
        }
        int y = sy;
        int index = tileX + tileY * mapWidth;
        for (int j = 0; j < h; j++) {
            int x = sx;
            int tmpIndex = index;
            for (int i = 0; i < w; i++) {
                g.drawImage(tileImages[tiles[tmpIndex]], x, y, Graphics.LEFT | Graphics.TOP);
                x += tileWidth;
                tmpIndex = tmpIndex + 1;
            }
            y += tileHeight;
            index += mapWidth;
        }
    }

    public void load(DataInputStream is) throws Exception {
        // The data is two shorts for width and height, then a packing byte, then big-endian ints.
        // Each int holds 8 tiles of 4 bits, or 4 tiles of 8 bits when the packing byte is 8.
        mapWidth = is.readShort();
        mapHeight = is.readShort();
        byte packingType = is.readByte();
        // The array is reused when its size matches, and every entry is overwritten below.
        if (tiles == null || tiles.length != mapWidth * mapHeight) {
            tiles = new byte[mapWidth * mapHeight];
        }
        int tilesPerInt = 8;
        int bpp = 4;
        int mask = 0x0f;
        if (packingType == 8) {
            tilesPerInt = 4;
            bpp = 8;
            mask = 0xff;
        }

        int curPos = 0;
        while (curPos < (mapWidth * mapHeight)) {
            int packed = is.readInt();
            for (int i = 0; i < tilesPerInt; i++) {
                // Padding in the last int is read and ignored.
                if (curPos < tiles.length) {
                    // The first tile comes from the high bits. With 4 bpp, 0x12345678 yields 1, 2,
                    // …, 8. The byte cast turns 8-bit values above 127 into negative bytes.
                    tiles[curPos] = (byte) ((packed >> (32 - ((i + 1) * bpp))) & mask);
                    curPos++;
                }
            }
        }
        // New map data makes the buffered window stale.
        resetScroll();
    }
}
