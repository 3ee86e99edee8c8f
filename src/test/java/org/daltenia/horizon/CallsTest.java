/*
 * Tests the entry points that other code calls, each working on files in a temporary directory
 * that is fresh for every test. The four calls are a column-shifting pass from one PNG file to
 * another, saving a JavaFX image, text and byte file reads and writes whose last flag decides
 * whether a failure throws, and a spline through three points. Source pictures come from
 * FxTest.writePicture. Its color(x, y) differs for every pixel of these small pictures, so a pixel
 * read back shows which column and row it came from.
 */
package org.daltenia.horizon;

import static org.daltenia.horizon.FxTest.color;
import static org.daltenia.horizon.FxTest.writePicture;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calls that other code uses: HorizonProcessor, HorizonImageSaver, FileUtil and
 * BFSplineInterpolator.
 */
class CallsTest
{
    @TempDir
    Path m_dir;

    /**
     * Every file name is resolved inside the JUnit temporary directory, so no two tests share a
     * file.
     */
    String path(String name)
    {
        return m_dir.resolve(name).toString();
    }

    @Test
    void horizonProcessorShiftsColumnsFileToFile() throws Exception
    {
        writePicture(new File(path("in.png")), 3, 4);
        // The shift array has two entries for a three-column picture. The lambda drops the
        // progress messages.
        new HorizonProcessor().processImage(path("in.png"), path("out.png"), new int[] { 1, -1 },
                message -> {});

        BufferedImage bi = ImageIO.read(new File(path("out.png")));
        // column 0 up by one, column 1 down by one, column 2 has no shift; freed rows are cleared
        assertEquals(color(0, 1), bi.getRGB(0, 0));
        // Masking with 0xFFFFFF compares only the colour, so a cleared row passes whether its
        // alpha is zero or full.
        assertEquals(0, bi.getRGB(0, 3) & 0xFFFFFF);
        // Column 1 moved down by one, so source row 0 now sits at row 1 and row 0 is empty.
        assertEquals(color(1, 0), bi.getRGB(1, 1));
        assertEquals(0, bi.getRGB(1, 0) & 0xFFFFFF);
        assertEquals(color(2, 3), bi.getRGB(2, 3));
    }

    @Test
    void horizonImageSaverWritesPngWhateverTheEnding() throws Exception
    {
        FxTest.startToolkit();
        WritableImage image = new WritableImage(2, 2);
        image.getPixelWriter().setArgb(1, 1, 0xFF123456);
        // The name ends in .jpg, but the checks below expect PNG bytes and an exact ARGB value,
        // which a lossy format would not keep.
        HorizonImageSaver.saveImage(image, path("picture.jpg"), message -> {});

        // A PNG file starts with one byte and then the letters "PNG", so bytes 1 to 3 name the
        // format.
        byte[] bytes = FileUtil.readFile(path("picture.jpg"), true);
        assertEquals("PNG", new String(bytes, 1, 3, "US-ASCII"));
        assertEquals(0xFF123456, ImageIO.read(new File(path("picture.jpg"))).getRGB(1, 1));
    }

    @Test
    void fileUtilRoundTripsTextAndReportsMissingFiles()
    {
        FileUtil.writeUTF8File(path("a.txt"), "Höhe", true);
        assertEquals("Höhe", FileUtil.readUTF8File(path("a.txt"), true));
        // "Höhe" has four characters, and ö takes two bytes in UTF-8, so the file holds 5 bytes.
        assertEquals(5, FileUtil.readFile(path("a.txt"), true).length);
        FileUtil.writeTextFile(path("b.txt"), "Höhe", "ISO-8859-1", true);
        // In ISO-8859-1 every character is one byte, so the same text needs only 4.
        assertEquals(4, FileUtil.readFile(path("b.txt"), true).length);
        assertEquals("Höhe", FileUtil.readTextFile(path("b.txt"), "ISO-8859-1", true));

        // With the flag false, a missing file reads as an empty string or an empty array. With it
        // true, the same reads throw an Error, as the next lines check.
        assertEquals("", FileUtil.readUTF8File(path("missing.txt"), false));
        assertEquals(0, FileUtil.readFile(path("missing.txt"), false).length);
        assertThrows(Error.class, () -> FileUtil.readUTF8File(path("missing.txt"), true));
        // Writing into a directory that does not exist fails; the directory is not created.
        assertThrows(Error.class, () -> FileUtil.writeUTF8File(path("no/such/dir.txt"), "x", true));
    }

    @Test
    void splineInterpolatorFollowsItsPoints()
    {
        BFSplineInterpolator spline = new BFSplineInterpolator(new double[] { 0, 0.5, 1 },
                new double[] { 0, 0.8, 1 });
        // The spline passes through (0.5, 0.8), so fraction 0.5 lands 0.8 of the way from 0 to 10,
        // which is 8.
        assertEquals(8.0, spline.interpolate(0.0, 10.0, 0.5), 1e-9);
    }
}
