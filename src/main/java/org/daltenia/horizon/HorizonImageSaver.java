/*
 * Writes a JavaFX image as a PNG: SwingFXUtils converts it to an AWT BufferedImage, ImageIO writes
 * that, and each stage is reported first through the caller's callback. Any failure, including one
 * thrown by the callback, is rethrown as an Error that wraps the cause.
 */
package org.daltenia.horizon;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

public class HorizonImageSaver
{
    public static void saveImage(Image fxImage, String fileName, ICallback callback)
    {
        try
        {
            callback.outputMessage("Creating bitmap representation... This may take a while...");
            BufferedImage bi = SwingFXUtils.fromFXImage(fxImage, null);
            callback.outputMessage("Writing image to file. This may take a while...");
            ImageIO.write(bi, "png", new File(fileName));
        }
        catch (Throwable t)
        {
            throw new Error(t);
        }
    }
    public interface ICallback
    {
        public void outputMessage(String message);
    }
}
