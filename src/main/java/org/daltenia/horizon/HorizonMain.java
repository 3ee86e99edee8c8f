/*
 * JavaFX entry point: launch starts the toolkit and calls start, which places an FXTool at the
 * root of a 1000 by 600 window styled by a classpath stylesheet.
 */
package org.daltenia.horizon;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class HorizonMain extends Application
{
    public static void main(String[] args)
    {
        launch(args);
    }

    public static void initArgs(String[] args)
    {
    }

    public void start(Stage primaryStage)
    {
        try
        {
            FXTool fxe = new FXTool();
            Scene scene = new Scene(fxe);
            // If the stylesheet is missing, getResource returns null and the resulting exception
            // is caught below and only printed, so no window appears.
            scene.getStylesheets().add(
                    this.getClass().getResource("/org/daltenia/horizon/mystyle.css").toExternalForm());
            primaryStage.setTitle("Panorama Horizon Straightener");
            primaryStage.setScene(scene);
            primaryStage.setWidth(1000);
            primaryStage.setHeight(600);
            primaryStage.show();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
