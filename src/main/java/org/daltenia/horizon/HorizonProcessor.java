/*
 * Straightens an image file with plain AWT. Each pixel column is moved up or down by its own entry
 * in an integer shift array, the pixels it uncovers are set to 0, and the result is written as a
 * PNG. The public entry loads the file, records the extreme shifts, then runs the column pass and
 * the save in that order, turning any failure into an Error. Working state lives in fields, so one
 * instance handles one image at a time.
 */
package org.daltenia.horizon;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class HorizonProcessor
{

    BufferedImage m_image;

    int           m_imageWidth;

    int           m_imageHeight;

    int[ ]        m_shiftData;

    int           m_shiftDataMaxNegative;

    int           m_shiftDataMaxPositive;

    ICallback     m_callback;

    /**
     * Demo run with a sawtooth pattern: the shifts cycle from -10 to 9 every 20 columns.
     */
    public static void main(String[] args)
    {
        int[ ] shiftData = new int[200];
        for (int i = 0; i < shiftData.length; i++)
        {
            shiftData[i] = (i % 20) - 10;
        }
        new HorizonProcessor().processImage("C:\\aaaaa\\28084.jpg", "c:\\aaaaa\\aaaaaSHIFT.png",
                shiftData, new ICallback()
                {
                    public void outputMessage(String message)
                    {
                        System.out.println(message);
                    }
                });
    }

    public void processImage(String fileName, String outFileName, int[ ] shiftData, ICallback callback)
    {
        try
        {
            m_callback = callback;
            m_callback.outputMessage("Reading image...");
            m_image = ImageIO.read(new File(fileName));
            m_shiftData = shiftData;
            // Tracks the most negative and most positive shift. Both start at 0, so [-3,5,-7]
            // gives -7 and 5, and values from an earlier call on the same instance carry over.
            for (int i = 0; i < shiftData.length; i++)
            {
                int shift = shiftData[i];
                if (shift < 0 && shift < m_shiftDataMaxNegative)
                {
                    m_shiftDataMaxNegative = shift;
                }
                else if (shift > 0 && shift > m_shiftDataMaxPositive)
                {
                    m_shiftDataMaxPositive = shift;
                }
            }
            processImage();
            saveImage(outFileName);
        }
        catch (Throwable t)
        {
            throw new Error(t);
        }
    }

    /**
     * Columns past the end of the shift array, and columns with shift 0, are left untouched. A
     * progress message is still sent for every column.
     */
    public void processImage()
    {
        m_imageWidth = m_image.getWidth(null);
        m_imageHeight = m_image.getHeight(null);
        m_callback.outputMessage("Processing image: " + m_imageWidth + " * " + m_imageHeight);
        m_callback.outputMessage("Creating buffered image...");
        m_callback.outputMessage("Image was drawn into buffered image");

        for (int col = 0; col < m_imageWidth; col++)
        {
            int shift = 0;
            m_callback.outputMessage("Processing column " + col + " (total: " + m_imageWidth + ")");
            if (col < m_shiftData.length)
            {
                shift = m_shiftData[col];
            }
            if (shift == 0)
            {
                continue;
            }
            processColumn(col, shift);
        }
    }

    public void saveImage(String fileName) throws Exception
    {
        m_callback.outputMessage("Saving " + fileName + "...");
        ImageIO.write(m_image, "png", new File(fileName));
        m_callback.outputMessage("Saving " + fileName + "... ...finished!");
    }

    /**
     * A positive shift moves the column up: with shift 3 and height 10, rows 3..9 are copied
     * top-down to 0..6, so each source row is read before it is overwritten, then rows 7..9 are
     * set to 0. A negative shift copies bottom-up: with -3, rows 6..0 go to 9..3, then rows 0..2
     * are cleared.
     */
    public void processColumn(int col, int shift)
    {
        if (shift > 0)
        {
            for (int row = shift; row < m_imageHeight; row++)
            {
                // A row outside the image is logged and skipped, and the pass continues with the
                // next pixel.
                try
                {
                    int pixel = m_image.getRGB(col, row);
                    m_image.setRGB(col, row - shift, pixel);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    System.out.println(col + "/" + row + ": " + t.toString());
                }
            }
            // The value 0 is transparent black in an ARGB image and plain black in an RGB one.
            for (int row = 1; row <= shift; row++)
            {
                try
                {
                    m_image.setRGB(col, m_imageHeight - row, 0);
                }
                catch (Throwable t)
                {
                    System.out.println(col + "//" + row);
                }
            }
        }
        else if (shift < 0)
        {
            for (int row = m_imageHeight - 1 + shift; row >= 0; row--)
            {
                try
                {
                    int pixel = m_image.getRGB(col, row);
                    m_image.setRGB(col, row - shift, pixel);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    System.out.println(col + "/" + row + ": " + t.toString());
                }
            }
            for (int row = 0; row < -shift; row++)
            {
                try
                {
                    m_image.setRGB(col, row, 0);
                }
                catch (Throwable t)
                {
                    System.out.println(col + "//" + row);
                }
            }
        }
    }

    /**
     * Receives progress text, on the thread that is doing the work.
     */
    public interface ICallback
    {
        public void outputMessage(String message);
    }
}
