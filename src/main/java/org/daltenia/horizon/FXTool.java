/*
 * Builds the straightener's main window: a title bar with open, convert and save buttons, a
 * central image editor, and a footer showing the current file path. Long tasks run while a
 * translucent shader overlay covers the window, and background threads reach the scene only
 * through Platform.runLater, which adds, updates and removes the overlay and swaps editors.
 * Opening keeps the full-size original and edits a shrunk copy. Each conversion straightens that
 * copy and adds its shift data to a running total. Saving passes the original, that total and a
 * ".converted.png" name derived from the source path to HorizonProcessorFX.straightenImage.
 */
package org.daltenia.horizon;

import java.io.File;
import java.io.FileInputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

public class FXTool extends Pane
{

    /**
     * Dark placeholder that fills the editor area before any image has been loaded.
     */
    class EmptyPane extends Pane
    {
        public EmptyPane()
        {
            setStyle("-fx-background-color: #404040");
        }
    }

    /**
     * Semi-transparent overlay with a wait cursor, shown over the whole tool during long tasks.
     * Its progress bar is never given a value, so it keeps the default indeterminate animation.
     */
    class ShaderPane extends Pane
    {
        Label  i_headline = new Label();

        Label  i_message = new Label();

        ProgressBar i_progressBar = new ProgressBar();

        public ShaderPane()
        {
            setStyle("-fx-background-color: #00000080");
            setCursor(Cursor.WAIT);
            i_headline.setStyle("-fx-text-fill: #FFFFFF;" +
                    "-fx-font-size:25" );
            i_message.setStyle("-fx-text-fill: #FFFFFF;" +
                    "-fx-font-size:15" );
            getChildren().add(i_headline);
            getChildren().add(i_message);
            getChildren().add(i_progressBar);
        }

        /**
         * Stacks the texts along the bottom edge: the headline starts 100 px above it, the message
         * 50 px and the 200 px wide bar 15 px. At a height of 600 they sit at y 500, 550 and 585.
         */
        protected void layoutChildren()
        {
            double width = getWidth();
            double height = getHeight();
            i_headline.resizeRelocate(10,height-100,width-20,40);
            i_message.resizeRelocate(10,height-50,width-20,20);
            i_progressBar.resizeRelocate(10,height-15,200,10);
        }

        public void setHeadline(String s)
        {
            i_headline.setText(s);
        }

        public void setMessage(String s)
        {
            i_message.setText(s);
        }

    }
    
    /**
     * Waits 100 ms, ignoring any interruption, then queues the runnable on the FX thread, so it
     * runs in a later pulse after the requesting handler has returned.
     */
    class ShaderStarter extends Thread
    {
        Runnable i_r;
        public ShaderStarter(Runnable r)
        {
            i_r = r;
        }
        public void run()
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Throwable t)
            {
                
            }
            Platform.runLater(i_r);
        }
    }

    /**
     * Runs convertImage off the FX thread. That method touches the scene only through
     * Platform.runLater.
     */
    class ConverterThread extends Thread
    {
        public void run()
        {
            convertImage();
        }
    }

    /**
     * Carries the chosen path to openFile, which decodes and shrinks the image on this background
     * thread.
     */
    class OpenFileThread extends Thread
    {
        String i_fileName;
        public OpenFileThread(String fileName)
        {
            i_fileName = fileName;            
        }
        public void run()
        {
            openFile(i_fileName);
        }
    }

    /**
     * Keeps the full-size save off the FX thread; the save queues its own overlay and dialogs.
     */
    class SaveConvertedImageThread extends Thread
    {
        public void run()
        {
            saveConvertedImage();
        }
    }
    Label              m_lblTitle           = new Label("Panorama Horizon Straightener");

    Button             m_btnOpen            = new Button("Open image...");

    Button             m_btnConvert         = new Button("Execute straightening");

    Button             m_btnSave            = new Button("Save");

    Line               m_lineSeparatorTop   = new Line();

    Line               m_lineSeparatorBottom = new Line();

    Label              m_lblFooter          = new Label("");
    
    EmptyPane          m_emptyPane          = new EmptyPane();
    
    /**
     * Current editor. It is null until the first image loads and is replaced on every open and
     * after every conversion.
     */
    FXImageEditor      m_editor;
    
    String             m_fileName;
    
    ShaderPane         m_shaderPane;

    /**
     * Shrunk working image shown in the editor. Each conversion replaces it with the straightened
     * result, so successive conversions build on each other.
     */
    Image              m_image;
    /**
     * Full-size image as decoded from the file. It is not modified here and is only handed to the
     * save step.
     */
    Image              m_originalImage;
    /**
     * Element-wise sum of every shift array applied since the last open, or null right after
     * opening. The save step applies it in one pass to the original.
     */
    double [ ] m_accumShiftData = null;
    /**
     * Editor state captured before a conversion and given to the next editor, so the user's
     * settings carry over when the editor is swapped. It is reset on each open.
     */
    PersistentData     m_persistentData = null;
    
    public FXTool()
    {
        getStyleClass().add("cc_panedark");
        m_lblTitle.getStyleClass().add("cc_title");
        m_btnOpen.getStyleClass().add("cc_button");
        m_btnConvert.getStyleClass().add("cc_button");
        m_btnSave.getStyleClass().add("cc_button");
        m_lblFooter.getStyleClass().add("cc_footer");
        getChildren().add(m_lblTitle);
        getChildren().add(m_btnOpen);
        getChildren().add(m_btnConvert);
        getChildren().add(m_btnSave);
        getChildren().add(m_lineSeparatorTop);
        getChildren().add(m_lineSeparatorBottom);
        getChildren().add(m_lblFooter);

        // lines
        m_lineSeparatorTop.setStroke(Color.WHITE);
        m_lineSeparatorBottom.setStroke(Color.WHITE);
        
        // open button
        m_btnOpen.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>()
            {
                public void handle(ActionEvent e)
                {
                    // openImage is queued onto the FX thread because the file chooser needs it;
                    // loading then moves to its own thread.
                    executeWithShader(new Runnable()
                    { public void run() {openImage(); }},
                    "Opening image...",
                    "");
                }
            }
        );
        
        // convert button
        m_btnConvert.setDisable(true);
        // Convert stays disabled until openFile enables it. The runnable only starts
        // ConverterThread, so the conversion itself runs off the FX thread while the overlay
        // shows.
        m_btnConvert.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>()
            {
            public void handle(ActionEvent e)
            {
                executeWithShader(new Runnable()
                { public void run() {new ConverterThread().start(); }},
                "Creating straightened image...",
                "");
            }
            }
        );
        
        // save button
        m_btnSave.setDisable(true);
        // Save is enabled only after a conversion. No overlay is shown here; the save thread
        // queues its own.
        m_btnSave.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>()
            {
            public void handle(ActionEvent e)
            {
                new SaveConvertedImageThread().start();
            }
            }
        );
        
        

        // Added last so it is drawn above the other children in its area; an editor added later is
        // drawn on top of it.
        getChildren().add(m_emptyPane);
        
    }
    
    protected void layoutChildren()
    {
        double btnHeight = m_btnOpen.prefHeight(0);
        double lblTitleHeight = m_lblTitle.prefHeight(0);
        // Centres the buttons vertically against the taller title. A 40 px title and a 26 px
        // button give btnY 7, so the buttons sit at y 12.
        double btnY = (lblTitleHeight-btnHeight)/2.0;
        
        // footer
        double lblFooterHeight = m_lblFooter.prefHeight(0);
    
        // title
        m_lblTitle.resizeRelocate(getWidth()-m_lblTitle.prefWidth(0)-20,5,m_lblTitle.prefWidth(0),lblTitleHeight);
        
        // buttons
        m_btnOpen.resizeRelocate(5,5+btnY,120,btnHeight);
        m_btnConvert.resizeRelocate(160,5+btnY,200,btnHeight);
        m_btnSave.resizeRelocate(365,5+btnY,120,btnHeight);
        
        // lines
        m_lineSeparatorTop.setStartX(0);
        // The separators sit 4 px below the title band and 4 px above the footer.
        m_lineSeparatorTop.setStartY(9+lblTitleHeight);
        m_lineSeparatorTop.setEndX(getWidth());
        m_lineSeparatorTop.setEndY(9+lblTitleHeight);
        m_lineSeparatorBottom.setStartX(0);
        m_lineSeparatorBottom.setStartY(getHeight()-9-lblFooterHeight);
        m_lineSeparatorBottom.setEndX(getWidth());
        m_lineSeparatorBottom.setEndY(getHeight()-9-lblFooterHeight);
        
        // editor
        if (m_editor != null)
        {
            // The editor area starts 10 px below the title height and leaves 10 px plus the footer
            // at the bottom; a 600 px pane with a 40 px title and 20 px footer gives height 530
            // from y 50. The clip is in the editor's own coordinates and keeps its content from
            // painting outside that area.
            m_editor.resizeRelocate(0,lblTitleHeight+10,getWidth(),getHeight()-lblTitleHeight-10-lblFooterHeight-10);
            m_editor.setClip(new Rectangle(0,0,getWidth(),getHeight()-lblTitleHeight-10-lblFooterHeight-10));
        }
            
        // empty pane
        if (m_emptyPane != null)
        {
            // Uses the same area and clip as the editor. The field becomes null once a second
            // image has been opened.
            m_emptyPane.resizeRelocate(0,lblTitleHeight+10,getWidth(),getHeight()-lblTitleHeight-10-lblFooterHeight-10);
            m_emptyPane.setClip(new Rectangle(0,0,getWidth(),getHeight()-lblTitleHeight-10-lblFooterHeight-10));
        }

        // shader pane if present
        if (m_shaderPane != null)
        {
            // The overlay spans the whole pane, buttons included.
            m_shaderPane.resizeRelocate(0,0,getWidth(),getHeight());
        }
        
        // footer
        m_lblFooter.resizeRelocate(0,getHeight()-5-lblFooterHeight,getWidth(),lblFooterHeight);
    }
    
    /**
     * Does nothing when no overlay is shown, so repeated removals are harmless. It edits the scene
     * graph and so belongs on the FX thread.
     */
    private void removeShaderPane()
    {
        if (m_shaderPane == null)
            return;
        getChildren().remove(m_shaderPane);
        m_shaderPane = null;
    }
    
    private void removeShaderPaneLater()
    {
        Platform.runLater(new Runnable()
            { public void run() { removeShaderPane(); }});
    }

    /**
     * An existing overlay is kept, so a second request made while one is showing leaves the first
     * headline and message in place.
     */
    private void showShaderPane(String headline, String message)
    {
        if (m_shaderPane != null)
            return;
        m_shaderPane = new ShaderPane();
        m_shaderPane.setHeadline(headline);
        m_shaderPane.setMessage(message);
        getChildren().add(m_shaderPane);
    }
    
    private void showShaderPaneLater(final String headline, final String message)
    {
        Platform.runLater(new Runnable()
            { public void run() { showShaderPane(headline, message); }});
    }

    /**
     * Blocks in a modal dialog until it is closed. Call it on the FX thread; infoLater queues it
     * from other threads.
     */
    private void info(String s)
    {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("");
            alert.setContentText(s);

            alert.showAndWait();
    }
    
    private void infoLater(final String message)
    {
        Platform.runLater(new Runnable()
            { public void run() { info(message); }});
    }

    /**
     * Logs the stack trace and shows the throwable's message in a modal dialog. The overlay is
     * removed only after the dialog closes.
     */
    private void alert(Throwable t)
    {
        t.printStackTrace();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText("Problem occurred");
        alert.setContentText(t.getMessage());

        alert.showAndWait();
        removeShaderPane();
    }
    
    private void alertLater(final Throwable t)
    {
        Platform.runLater(new Runnable()
            { public void run() { alert(t); }});
    }

    /**
     * Progress text reaches the overlay only while one exists; messages that arrive after it is
     * removed are dropped.
     */
    private void outputMessageLater(final String message)
    {
        Platform.runLater(new Runnable()
            { public void run() {  if (m_shaderPane != null) m_shaderPane.setMessage(message); }});
    }

    /**
     * Runs on ConverterThread and does nothing without an editor. It parks the editor state, reads
     * the shift data, adds it to the running total and straightens the working image. The two
     * runLater calls run in queue order, so the overlay is gone before the new editor is built.
     * Any failure shows an error dialog, which also removes the overlay.
     */
    private void convertImage()
    {
        if (m_editor == null)
            return;
        
        // convert
        try
        {
            // Must happen before the editor is replaced, so that reloadAfterConvert can give its
            // settings to the new editor.
            parkEditorData();
            double [ ] shiftData = m_editor.getShiftData();
            addToAccumShiftData(shiftData);

            m_image = HorizonProcessorFX.processImage(m_image, shiftData, new HorizonProcessorFX.ICallback()
                {
                    public void outputMessage(String message)
                        {
                        Platform.runLater(new Runnable()
                        { public void run()
                            {
                            if  (m_shaderPane != null)
                                m_shaderPane.setMessage(message);
                            }
                        });
                        }
                }
            );

            // remove shader
            Platform.runLater(new Runnable()
            { public void run()  { removeShaderPane(); }} );
            
            // reload after convert
            Platform.runLater(new Runnable()
            { public void run()  { reloadAfterConvert();}} );

        }
        catch (Throwable t)
        {
            Platform.runLater(new Runnable()
            { public void run()  {alert(t); }} );
        }
    }
    
    /**
     * Sizes the total from the first array it receives, then adds position by position; [2,-1]
     * followed by [1,1] gives [3,0]. Each later array must be no longer than the first.
     */
    private void addToAccumShiftData(double [ ] shiftData)
    {
        if (m_accumShiftData == null)
        	m_accumShiftData = new double[shiftData.length];
        for (int i=0; i<shiftData.length; i++)
            m_accumShiftData[i] += shiftData[i];
    }
    
    /**
     * Runs on the FX thread after a conversion. It replaces the editor with one on the
     * straightened image and the parked state, then enables Save.
     */
    private void reloadAfterConvert()
    {
        if (m_editor != null)
            getChildren().remove(m_editor);
        
        m_editor = new FXImageEditor(m_image,m_persistentData);
        getChildren().add(m_editor);
        m_btnSave.setDisable(false);
    }
    
    /**
     * Runs on the FX thread under the overlay. The chooser starts in the folder of the last opened
     * file; if that folder cannot be set, it keeps its default. Cancelling removes the overlay
     * here, because no thread is started to do it.
     */
    private void openImage()
    {
        FileChooser fc = new FileChooser();
        if (m_fileName != null)
        {
            try
            {
                File f = new File(m_fileName);
                fc.setInitialDirectory(f.getParentFile());
            }
            catch (Throwable t)
            {
                // keep the default initial directory
            }
        }    
        File result = fc.showOpenDialog(this.getScene().getWindow());
        if (result != null)
        {
            new OpenFileThread(result.getAbsolutePath()).start();
        }
        else
        {
            removeShaderPane();
        }
    }
    
    /**
     * The overlay is added at once; ShaderStarter then queues r on the FX thread, so r runs after
     * the overlay is in the scene.
     */
    private void executeWithShader(Runnable r, String headline, String message)
    {
        showShaderPane(headline, message);
        new ShaderStarter(r).run();
    }
        
    /**
     * Runs on OpenFileThread. The file is decoded and shrunk before any stored field changes, so a
     * failed load keeps the previous image, total and editor state. Scene changes are queued to
     * the FX thread; on failure, an error dialog and overlay removal are queued instead.
     */
    private void openFile(final String fileName)
    {
        try
        {
            // retrieve the FX image
            FileInputStream fis = new FileInputStream(new File(fileName));
            Image image = new Image(fis);
            fis.close();
            
            // prepare the image to relative small size to have a fluid manipulation
            int shrinkFactor = (int)Math.abs(image.getWidth()/5000);
            if (shrinkFactor < 1)
                shrinkFactor = 1;
            Image shrunkImage = HorizonProcessorFX.shrinkImage(image, shrinkFactor, new HorizonProcessorFX.ICallback()
                {
                    public void outputMessage(String message)
                        {
                        outputMessageLater(message);
                        }
                }
            );
            
            // only a picture that loaded replaces the previous one and its state
            m_accumShiftData = null;
            m_fileName = fileName;
            m_originalImage = image; // the unshrunk original is used when saving
            m_image = shrunkImage;
            
            // reset the editor state
            m_persistentData = new PersistentData();
            
            // recreate view
            Platform.runLater(new Runnable()
            {
                // On the first open m_editor is null, so the placeholder stays beneath the new
                // editor; later opens remove it for good.
                public void run()
                {
                 // remove old image
                    if (m_editor != null)
                    {
                        getChildren().remove(m_editor);
                        m_editor = null;
                        getChildren().remove(m_emptyPane);
                        m_emptyPane = null;
                    }

                    // set new image
                    m_editor = new FXImageEditor(m_image,m_persistentData);
                    getChildren().add(m_editor);
                    
                    // initialize buttons
                    m_btnConvert.setDisable(false);
                    // Save stays disabled until this image has been converted.
                    m_btnSave.setDisable(true);
                    
                    // remove shader
                    removeShaderPane();

                    m_lblFooter.setText(m_fileName);
                }
            });
            
        } 
        catch (Throwable t)
        {
            alertLater(t);
            removeShaderPaneLater();
        }
    }
    
    /**
     * Cuts the path at the last ".converted.", otherwise at the last dot, otherwise at its end, so
     * re-saving does not stack suffixes. With ".png", "pano.jpg" and "pano.converted.png" both
     * give "pano.converted.png", and "pano" gives "pano.converted.png".
     */
    private String createConvertedFileName(String extension)
    {
        int index = m_fileName.lastIndexOf(".converted.");
        if (index < 0)
            index = m_fileName.lastIndexOf('.');
        if (index < 0)
            index = m_fileName.length();
        return m_fileName.substring(0,index) + ".converted" + extension;
    }
    
    /**
     * Runs on SaveConvertedImageThread. The overlay is queued first and progress text is sent to
     * it. Success queues an info dialog and failure an error dialog, and overlay removal is queued
     * last in both cases.
     */
    private void saveConvertedImage()
    {
        try
        {
            showShaderPaneLater("Saving image " + createConvertedFileName(".png"),"");
            HorizonProcessorFX.straightenImage(m_originalImage, createConvertedFileName(".png"),
                    m_accumShiftData, new HorizonProcessorFX.ICallback()
            {
                public void outputMessage(String message)
                    {
                    outputMessageLater(message);
                    }
            }
            );
            infoLater("Image saved as: " + createConvertedFileName(".png"));
        }
        catch (Throwable t)
        {
            alertLater(t);
        }
        removeShaderPaneLater();
        
    }

    /**
     * Captures the current editor's state into a new PersistentData object; m_editor must be
     * non-null.
     */
    private void parkEditorData()
    {
        m_persistentData = new PersistentData();
        m_editor.storeToPersistentData(m_persistentData);
    }
        
}
