/*
 * Runs FXTool's open, convert and save jobs as threads, joining each and then running a layout
 * pass on the FX thread, and checks the widgets, images and dialogs they leave behind. Dialogs are
 * read and dismissed with closeDialog, which returns the header and content joined by "|", or null
 * when none is open. Pictures are written into a temporary directory that is fresh for each test.
 */
package org.daltenia.horizon;

import static org.daltenia.horizon.FxTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's jobs, started where its buttons start them: HorizonMain, then FXTool's threads.
 */
class FXToolTest
{
    @TempDir
    Path m_dir;

    @Test
    void startShowsTheWindowStyledWithButtonsDisabled() throws Exception
    {
        FXTool tool = showTool();
        assertEquals("Panorama Horizon Straightener", ((Stage) tool.getScene().getWindow()).getTitle());
        assertTrue(tool.getScene().getWindow().isShowing());
        assertTrue(tool.getScene().getStylesheets().get(0).endsWith("/org/daltenia/horizon/mystyle.css"));
        // applyCss runs on the FX thread so that the stylesheet's text fill is set before it is
        // read.
        assertEquals(Color.WHITE, onFx(() -> {
            tool.applyCss();
            return tool.m_lblTitle.getTextFill();
        }));
        // With no picture open, only Open is enabled and no editor exists.
        assertFalse(tool.m_btnOpen.isDisable());
        assertTrue(tool.m_btnConvert.isDisable());
        assertTrue(tool.m_btnSave.isDisable());
        assertNull(tool.m_editor);
    }

    @Test
    void openShowsAWidePictureShrunkInTheEditor() throws Exception
    {
        // A 10000 px wide picture, four rows high.
        File file = writePicture(m_dir.resolve("wide.png").toFile(), 10000, 4);
        FXTool tool = showTool();
        runThread(tool, tool.new OpenFileThread(file.getAbsolutePath()));

        assertNotNull(tool.m_editor);
        // The editor shows a copy at half width, while m_originalImage keeps the full 10000 px.
        assertEquals(5000, tool.m_editor.getImageWidth());
        assertEquals(1, tool.m_editor.m_imageOverlay.m_horizonY);
        assertEquals(10000, tool.m_originalImage.getWidth());
        assertEquals(file.getAbsolutePath(), tool.m_lblFooter.getText());
        assertFalse(tool.m_btnConvert.isDisable());
        assertTrue(tool.m_btnSave.isDisable());
        // A successful open shows no dialog.
        assertNull(closeDialog());
    }

    @Test
    void openReportsAFileThatIsNoPicture() throws Exception
    {
        File file = m_dir.resolve("notes.png").toFile();
        // Text under a .png name makes the open fail: no editor is built and Convert stays
        // disabled.
        FileUtil.writeUTF8File(file.getPath(), "no picture", true);
        FXTool tool = showTool();
        runThread(tool, tool.new OpenFileThread(file.getAbsolutePath()));

        assertNull(tool.m_editor);
        assertTrue(tool.m_btnConvert.isDisable());
        assertTrue(closeDialog().startsWith("Problem occurred|"));
    }

    /**
     * Opens a 50x30 picture (horizon at 15), sets points 4 px above the horizon at x 10 and on
     * it at x 40, and straightens: columns up to 10 move down by 4, columns from 40 stay.
     */
    private FXTool openAndConvert(File file) throws Exception
    {
        writePicture(file, 50, 30);
        FXTool tool = showTool();
        runThread(tool, tool.new OpenFileThread(file.getAbsolutePath()));
        FXImageOverlay overlay = tool.m_editor.m_imageOverlay;
        onFx(() -> {
            // The clicks at y 11 and y 15 give points 4 px above the horizon at 15 and on it.
            click(overlay, overlay, 10, 11);
            click(overlay, overlay, 40, 15);
            return null;
        });
        // Converts the opened picture using the two points just set.
        runThread(tool, tool.new ConverterThread());
        return tool;
    }

    @Test
    void convertShiftsTheColumnsAndRebuildsTheEditor() throws Exception
    {
        FXTool tool = openAndConvert(m_dir.resolve("pano.png").toFile());

        // Height 34 is the 30 rows plus the 4 px that the left columns move down.
        assertEquals(34, tool.m_image.getHeight());
        assertEquals(34, tool.m_editor.getImageHeight());
        // Column 10's source row 0 now sits at row 4, while column 40 keeps it at row 0.
        assertEquals(color(10, 0), tool.m_image.getPixelReader().getArgb(10, 4));
        assertEquals(color(40, 0), tool.m_image.getPixelReader().getArgb(40, 0));
        // The rebuilt editor has its horizon at 15 again, and Save is now enabled.
        assertEquals(15, tool.m_editor.m_imageOverlay.m_horizonY);
        assertFalse(tool.m_btnSave.isDisable());
    }

    @Test
    void saveWritesTheConvertedPictureBesideTheOriginal() throws Exception
    {
        File file = m_dir.resolve("pano.png").toFile();
        FXTool tool = openAndConvert(file);
        // a file that fails to open leaves the converted picture as it was
        runThread(tool, tool.new OpenFileThread(m_dir.resolve("missing.png").toString()));
        assertTrue(closeDialog().startsWith("Problem occurred|"));
        // The save still writes the converted picture, because the failed open above left it in
        // place.
        runThread(tool, tool.new SaveConvertedImageThread());

        // The file goes beside the original, with ".converted" before the extension.
        File saved = m_dir.resolve("pano.converted.png").toFile();
        // The dialog has no header text, only the saved path.
        assertEquals("|Image saved as: " + saved.getAbsolutePath(), closeDialog());
        BufferedImage bi = ImageIO.read(saved);
        // The file on disk has the converted size and the same shifted pixels.
        assertEquals(50, bi.getWidth());
        assertEquals(34, bi.getHeight());
        assertEquals(color(10, 0), bi.getRGB(10, 4));
        assertEquals(color(40, 0), bi.getRGB(40, 0));
    }
}
