/*
 * Calls HorizonProcessorFX's static methods directly on JavaFX images held in memory and checks
 * output heights, where each column's first pixel lands, how rows blend and how a picture shrinks.
 * picture() fills every pixel with color(x, y), so a pixel read back shows its source column and
 * row. The static block loads FxTest so the toolkit is running before any WritableImage is made.
 */
package org.daltenia.horizon;

import static org.daltenia.horizon.FxTest.color;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that straightening and saving rest on.
 */
class HorizonProcessorFXTest
{
    /**
     * Drops progress messages.
     */
    static final HorizonProcessorFX.ICallback QUIET = message -> {};

    static
    {
        FxTest.startToolkit();
    }

    static WritableImage picture(int width, int height)
    {
        WritableImage image = new WritableImage(width, height);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.getPixelWriter().setArgb(x, y, color(x, y));
        return image;
    }

    /** The first row of the column that holds a pixel. */
    static int top(BufferedImage bi, int col)
    {
        int row = 0;
        // Skips rows whose alpha is zero. A column with no pixel of non-zero alpha runs past the
        // last row, and getRGB then throws.
        while ((bi.getRGB(col, row) >>> 24) == 0)
            row++;
        return row;
    }

    @Test
    void straightenImageStretchesShortShiftDataByItsFactor(@TempDir Path dir) throws Exception
    {
        // {1, 2} on 5 columns: factor 2 scales and interpolates to {2, 3, 4, 4}, the tail repeats 4
        File file = dir.resolve("out.jpg").toFile();
        // The shift array has 2 entries for 5 columns.
        HorizonProcessorFX.straightenImage(picture(5, 3), file.getPath(), new double[] { 1, 2 }, QUIET);

        BufferedImage bi = ImageIO.read(file);
        // Height 7 is the 3 rows plus the largest shift, 4.
        assertEquals(7, bi.getHeight());
        int[] shifts = { 2, 3, 4, 4, 4 };
        for (int col = 0; col < 5; col++)
        {
            assertEquals(shifts[col], top(bi, col));
            // The first pixel with non-zero alpha in each column holds that column's source row 0.
            assertEquals(color(col, 0), bi.getRGB(col, shifts[col]));
        }
    }

    @Test
    void fractionalShiftBlendsTwoRows()
    {
        WritableImage in = new WritableImage(1, 2);
        // Black above grey 200 (0xC8).
        in.getPixelWriter().setArgb(0, 0, 0xFF000000);
        in.getPixelWriter().setArgb(0, 1, 0xFFC8C8C8);

        // 0.25 takes a quarter of row 0 and three quarters of row 1 (200) into row 1
        Image out = HorizonProcessorFX.processImage(in, new double[] { 0.25 }, QUIET);
        // A shift below one row adds no row to the height.
        assertEquals(2, out.getHeight());
        assertEquals(0xFF000000, out.getPixelReader().getArgb(0, 0));
        // 0.25 × 0 + 0.75 × 200 = 150, which is 0x96 in each channel.
        assertEquals(0xFF969696, out.getPixelReader().getArgb(0, 1));
    }

    @Test
    void negativeFractionalShiftKeepsEverySourceRow()
    {
        double[] shifts = { -2.3, 0, 1 };
        // The JavaFX and Swing versions get the same shifts and must agree.
        Image fx = HorizonProcessorFX.processImage(picture(3, 5), shifts, QUIET);
        BufferedImage swing = HorizonProcessorFX.processImageSwing(picture(3, 5), shifts, QUIET);

        // floor(-2.3) = -3 and 1 span 4 rows more than the 5 of the picture
        assertEquals(9, fx.getHeight());
        assertEquals(9, swing.getHeight());
        // Column 0 has the most negative shift, so its row 0 lands at the top.
        assertEquals(color(0, 0), fx.getPixelReader().getArgb(0, 0));
        assertEquals(color(0, 0), swing.getRGB(0, 0));
        // Row 4 still has non-zero alpha, so no source row is dropped at the bottom.
        assertNotEquals(0, fx.getPixelReader().getArgb(0, 4) >>> 24);
        assertNotEquals(0, swing.getRGB(0, 4) >>> 24);
    }

    @Test
    void shrinkImageTakesTheTopLeftPixelOfEachBlock()
    {
        // With factor 2, a 5x5 picture becomes 2x2, and the fifth row and column are left out.
        Image out = HorizonProcessorFX.shrinkImage(picture(5, 5), 2, QUIET);

        assertEquals(2, out.getWidth());
        assertEquals(2, out.getHeight());
        PixelReader pr = out.getPixelReader();
        assertEquals(color(0, 0), pr.getArgb(0, 0));
        // Output pixel (1, 0) takes source (2, 0), the top-left of the second block.
        assertEquals(color(2, 0), pr.getArgb(1, 0));
        assertEquals(color(2, 2), pr.getArgb(1, 1));
    }
}
