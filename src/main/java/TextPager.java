import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 自动换行的分页文本框
 */
public class TextPager
{
    private int wrapWidth;
    private int viewHeight;
    private Font font;
    private int lineCount = 0;
    /**
     * Starts with room for 50 wrapped lines; wrapText doubles it when it is full.
     */
    private String[] lines = new String[50];

    private int topLine = 0;
    private int linesPerPage = 2;

    public TextPager(Font font, int wrapWidth, int viewHeight)
    {
        this.font = font;
        this.wrapWidth = wrapWidth;
        this.viewHeight = viewHeight;
        // Only whole lines count. For example, a 100 px view with a 13 px font gives 7 lines, and
        // the 9 px left over is never drawn.
        this.linesPerPage = this.viewHeight / font.getHeight();
    }

    /**
     * 是否可以向下拉动屏幕
     */
    public boolean canScrollDown()
    {
        // This both tests and acts. A true result means topLine has already moved down one page.
        // Only wrapText moves it back to the top.
        if (topLine + linesPerPage < lineCount)
        {
            // scroll down
            topLine += linesPerPage;
            return true;
        }
        return false;
    }

    /**
     * Breaks text into lines no wider than wrapWidth, splitting at spaces. A word too wide for a
     * line is cut one character at a time. The view always returns to the first page.
     */
    public void wrapText(String text)
    {
        lineCount = 0;
        topLine = 0;

        // spacePos is the last space at which the current line still fitted, and stays -1 until
        // one is found. searchPos is where the next indexOf starts looking.
        int spacePos = -1;
        int lineStart = 0;
        int searchPos = 0;
        while (lineStart < text.length())
        {
            if (lineCount == lines.length)
            {
                String[] grown = new String[lineCount * 2];
                System.arraycopy(lines, 0, grown, 0, lineCount);
                lines = grown;
            }

            // find next space past searchPos
            int newSpacePos = text.indexOf(' ', searchPos);
            boolean lengthOK = true;
            if (newSpacePos == -1)
            {
                // no new spaces, pretend it's the end of the text
                newSpacePos = text.length();
            }

            // check string length up to newSpacePos
            String line = text.substring(lineStart, newSpacePos);
            int len = font.stringWidth(line);
            // Reaching the end of the text also forces a flush, even when the rest fits, so the
            // last piece is always emitted.
            if (len > wrapWidth || newSpacePos == text.length())
            {
                lengthOK = false;
            }

            if (lengthOK)
            {
                // keep trying to add new spaces
                spacePos = newSpacePos;
                // The line still fits up to this space, so remember the space as a break point and
                // look further on.
                searchPos = newSpacePos + 1;
            }
            else
            {
                // add line to lines array
                if (spacePos != -1)
                {
                    // split at previous space if possible
                    if ((newSpacePos == text.length()) && (len <= wrapWidth))
                    {
                        // special case: last line
                        spacePos = text.length();
                    }

                    // The remembered break lies at or before this line's start, so the line's
                    // first word alone is too wide and gets truncated.
                    if (lineStart >= spacePos)
                    {
                        // split by truncating, if possible
                        while (font.stringWidth(line) > wrapWidth)
                        {
                            // Drops one trailing character per pass and measures the whole prefix
                            // again, until the prefix fits.
                            line = text.substring(lineStart, --newSpacePos);
                        }

                        // Setting this one below the cut means lineStart = spacePos + 1 resumes at
                        // the first dropped character. Keeping "abcd" from 0 gives newSpacePos 4
                        // and spacePos 3, so the next line starts at 4.
                        spacePos = newSpacePos - 1;
                    }
                    else
                    {
                        // Break at the last space that fitted. The space itself is skipped,
                        // because the next line starts at spacePos + 1.
                        line = text.substring(lineStart, spacePos);
                    }
                    lines[lineCount++] = line;

                    // start looking from here next time
                    lineStart = spacePos + 1;
                    searchPos = lineStart;
                }
                else
                {
                    // split by truncating, if possible
                    if (len > wrapWidth)
                    {
                        // This branch runs only while spacePos is still -1, which means no
                        // space-bounded prefix has fitted yet.
                        line = text;
                        while (font.stringWidth(line) > wrapWidth)
                        {
                            line = text.substring(lineStart, --newSpacePos);
                        }

                        // As above, the cut piece is a line and the next one starts at the first
                        // dropped character.
                        spacePos = newSpacePos - 1;
                        lines[lineCount++] = line;
                        lineStart = spacePos + 1;
                        searchPos = lineStart;
                    }
                    else
                    {
                        // No break was found and the rest fits, so the whole text becomes one
                        // line. Moving lineStart to the end ends the loop.
                        lines[lineCount++] = text;
                        lineStart = text.length();
                    }
                }
            }
        }

        // set remaining lines empty
        for (int i = lineCount; i < lines.length; i++)
        {
            // Clears the entries left over from earlier text, so everything from lineCount onward
            // is null.
            lines[i] = null;
        }
    }

    /**
     * Draws at most linesPerPage lines, starting at topLine and spaced one font height apart. The
     * arrow sits just below the view, with its 5 px width ending at the right wrap edge.
     */
    public void paint(Graphics g, int x, int y)
    {
        int screenY = y;
        g.setFont(font);

        // scroll arrow
        if (topLine + linesPerPage < lineCount)
        {
            // scroll down
            drawScrollArrow(g, x + wrapWidth - 5, screenY + viewHeight + 1, true);
        }
        else
        {
            g.setColor(0xFFFFFF);
        }

        // draw lines
        g.setColor(0xFFFFFF);
        for (int i = topLine; i < lineCount && (i - topLine) < linesPerPage; i++)
        {
            g.drawString(this.lines[i], x, screenY, Graphics.LEFT | Graphics.TOP);
            screenY += font.getHeight();
        }
    }

    /**
     * Draws a down-pointing triangle 5 px wide and 3 px tall, with rows of 5, 3 and 1 px and the
     * tip at (x+2, y+2). It is grey when disabled.
     */
    public static void drawScrollArrow(Graphics g, int x, int y, boolean enabled)
    {
        if (enabled)
        {
            g.setColor(0xFFFFFF);
        }
        else
        {
            g.setColor(0x404040);
        }

        g.fillRect(x + 2, y + 2, 1, 1);
        g.fillRect(x + 1, y + 1, 3, 1);
        g.fillRect(x + 0, y + 0, 5, 1);
    }
}
