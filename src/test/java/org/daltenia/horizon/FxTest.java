package org.daltenia.horizon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

/**
 * Starts the JavaFX toolkit once (headless through Monocle, see pom.xml) and runs work on its
 * thread for the tests.
 */
class FxTest
{
    static
    {
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
        Platform.setImplicitExit(false);
    }

    /** Loading this class starts the toolkit: for tests that use nothing else from here. */
    static void startToolkit()
    {
    }

    static <T> T onFx(Callable<T> c) throws Exception
    {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try
            {
                f.complete(c.call());
            }
            catch (Throwable t)
            {
                f.completeExceptionally(t);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /** The main window as HorizonMain builds it. */
    static FXTool showTool() throws Exception
    {
        return onFx(() -> {
            Stage stage = new Stage();
            new HorizonMain().start(stage);
            return (FXTool) stage.getScene().getRoot();
        });
    }

    /** Runs one of FXTool's threads, then what it queued on the FX thread, then a layout pass. */
    static void runThread(FXTool tool, Thread t) throws Exception
    {
        t.start();
        t.join(60000);
        onFx(() -> {
            tool.layout();
            return null;
        });
    }

    /** Fires a mouse event on target at x, y in the coordinates of node. Runs on the FX thread. */
    static void mouse(Node target, EventType<MouseEvent> type, Node node, double x, double y)
    {
        Point2D p = node.localToScene(x, y);
        Event.fireEvent(target, new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    /** A press and a release at x, y in the overlay's coordinates. Runs on the FX thread. */
    static void click(Node target, FXImageOverlay overlay, double x, double y)
    {
        mouse(target, MouseEvent.MOUSE_PRESSED, overlay, x, y);
        mouse(target, MouseEvent.MOUSE_RELEASED, overlay, x, y);
    }

    /** Presses OK on the open dialog and returns its header and content, or null if none. */
    static String closeDialog() throws Exception
    {
        return onFx(() -> {
            for (Window w : Window.getWindows())
            {
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                {
                    DialogPane d = (DialogPane) w.getScene().getRoot();
                    ((Button) d.lookupButton(ButtonType.OK)).fire();
                    return d.getHeaderText() + "|" + d.getContentText();
                }
            }
            return null;
        });
    }

    /** Every pixel differs from its neighbours: red from the column, green from the row. */
    static File writePicture(File file, int width, int height) throws Exception
    {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                bi.setRGB(x, y, color(x, y));
        ImageIO.write(bi, "png", file);
        return file;
    }

    static int color(int x, int y)
    {
        return 0xFF000000 | ((x * 5) % 256) << 16 | ((y * 8) % 256) << 8 | 100;
    }
}
