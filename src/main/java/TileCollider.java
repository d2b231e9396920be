/**
 * Clips a box's fixed-point move against a tile map that wraps in both directions. setMap supplies
 * tile indices, map size, tile size and a per-tile flag table, and setShift sets the fixed-point
 * shift. moveWithFlags clips the horizontal step first, then the vertical step using the already
 * clipped x, and stores the allowed deltas for getResultX and getResultY. A nonzero flag blocks a
 * move unless its pass bit for that direction is set: 0x2 right, 0x4 left, 0x8 down and 0x10 up.
 * The return value and isHitHorizontal report which axis was stopped; setMap is needed before any
 * move.
 */
public class TileCollider
{
  private int resultX;
  private int resultY;
  private byte[] tiles;
  private int cols;
  private int rows;
  private int tileWidth;
  private int tileHeight;
  private byte[] flags;
  private int shift = 0;
  private int shiftMask = -1;
  private boolean hitX = false;
  private boolean hitY = false;
  
  public void clear()
  {
    this.tiles = null;
  }
  
  public void setMap(byte[] tiles, int cols, int rows, int tileWidth, int tileHeight, byte[] flags)
  {
    this.tiles = tiles;
    this.cols = cols;
    this.rows = rows;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.flags = flags;
  }
  
  public int getResultX()
  {
    return this.resultX;
  }
  
  public int getResultY()
  {
    return this.resultY;
  }
  
  public void setShift(int shift)
  {
    this.shift = shift;
    this.shiftMask = (-1 << shift);
  }
  
  public boolean isHitHorizontal()
  {
    return this.hitX;
  }
  
  public byte[] getFlags()
  {
    return this.flags;
  }
  
  public boolean move(int x, int y, int width, int height, int dx, int dy)
  {
    return moveWithFlags(x, y, width, height, dx, dy, this.flags);
  }
  
  // Clips the movement (dx, dy) against solid tiles; positions are fixed point scaled by the shift.
  public boolean moveWithFlags(int x, int y, int width, int height, int dx, int dy, byte[] tileFlags)
  {
    int spanX = width - (1 << this.shift);
    int spanY = height - (1 << this.shift);
    this.resultX = dx;
    this.resultY = dy;
    this.hitX = false;
    this.hitY = false;
    int worldWidth = this.cols * this.tileWidth << this.shift;
    int worldHeight = this.rows * this.tileHeight << this.shift;
    // the map wraps around in both directions
    if (x < 0) {
      x = x % worldWidth + worldWidth;
    } else if (x >= worldWidth) {
      x %= worldWidth;
    }
    if (y < 0) {
      y = y % worldHeight + worldHeight;
    } else if (y >= worldHeight) {
      y %= worldHeight;
    }
    if (dx != 0)
    {
      int from = x;
      int to = x + dx;
      if (dx > 0)
      {
        from += spanX;
        to += spanX;
      }
      int fromCol = from / this.tileWidth >> this.shift;
      int toCol = to / this.tileWidth >> this.shift;
      if (fromCol != toCol)
      {
        int row = y / this.tileHeight >> this.shift;
        int lastRow = (y + spanY) / this.tileHeight >> this.shift;
        // Only the destination column is checked, even if the step skips over columns. It wraps
        // into the map when the step crosses the world's left or right edge.
        int index = (toCol + this.cols) % this.cols + row * this.cols;
        for (; row <= lastRow; row++)
        {
          byte flag = tileFlags[this.tiles[index]];
          if (flag != 0)
          {
            if ((dx > 0) && ((flag & 0x2) == 0))
            {
              this.resultX = (toCol * this.tileWidth - (spanX >> this.shift) - (x >> this.shift) - 1 << this.shift);
              this.hitX = true;
              break;
            }
            if ((dx < 0) && ((flag & 0x4) == 0))
            {
              this.resultX = (-x % (this.tileWidth << this.shift));
              this.hitX = true;
              break;
            }
          }
          if (index + this.cols < this.tiles.length) {
            index += this.cols;
          } else {
            index = (index + this.cols) % this.tiles.length;
          }
        }
      }
    }
    if (dy != 0)
    {
      int from = y;
      int to = y + dy;
      if (dy > 0)
      {
        from += spanY;
        to += spanY;
      }
      int fromRow = from / this.tileHeight >> this.shift;
      int toRow = to / this.tileHeight >> this.shift;
      if (fromRow != toRow)
      {
        int col = (x + this.resultX) / this.tileWidth >> this.shift;
        int lastCol = (x + this.resultX + spanX) / this.tileWidth >> this.shift;
        int index = col + toRow * this.cols;
        int wrappedCol = col;
        for (; col <= lastCol; col++)
        {
          if (index >= this.tiles.length) {
            index %= this.tiles.length;
          }
          byte flag = tileFlags[this.tiles[index]];
          if (flag != 0)
          {
            if ((dy > 0) && ((flag & 0x8) == 0))
            {
              this.resultY = (toRow * this.tileHeight - (spanY >> this.shift) - (y >> this.shift) - 1 << this.shift);
              this.hitY = true;
              break;
            }
            if ((dy < 0) && ((flag & 0x10) == 0))
            {
              this.resultY = (-y % (this.tileHeight << this.shift));
              this.hitY = true;
              break;
            }
          }
          wrappedCol++;
          index++;
          if (wrappedCol == this.cols)
          {
            wrappedCol = 0;
            index -= this.cols;
          }
        }
      }
    }
    return (this.hitX) || (this.hitY);
  }
}
