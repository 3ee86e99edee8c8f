/*
 * Drives the horizon editor with mouse and scroll events fired on the FX thread, then checks the
 * shift points, the shift value of each column and the view's scale and translation. Each test
 * opens a new 500x100 picture through FXTool's open thread. Its editor starts with points at x 200
 * and 400 on the horizon at 50, so every shift is 0. A point's y in its shift info is the mouse y
 * minus the horizon (a click at 40 gives -10). getShiftData returns the opposite sign, one value
 * per column (10 for that click).
 */
package org.daltenia.horizon;

import static org.daltenia.horizon.FxTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Marking the horizon with the mouse, in the editor that FXTool builds for a 500x100 picture
 * (horizon at 50).
 */
class FXImageEditorTest
{
    @TempDir
    Path m_dir;

    /**
     * Runs the open thread to its end and returns the editor it built, so the tests start from the
     * state a user sees after opening a file.
     */
    FXImageEditor openEditor() throws Exception
    {
        String file = writePicture(m_dir.resolve("pano.png").toFile(), 500, 100).getAbsolutePath();
        FXTool tool = showTool();
        runThread(tool, tool.new OpenFileThread(file));
        return tool.m_editor;
    }

    /**
     * target receives the events while coords gives the node whose coordinates x and y are in, so
     * a point or the line can be dragged using overlay positions. The first drag event sits at the
     * start point, so the move runs from x0, y0 to x1, y1.
     */
    static void drag(Node target, Node coords, double x0, double y0, double x1, double y1)
    {
        mouse(target, MouseEvent.MOUSE_PRESSED, coords, x0, y0);
        mouse(target, MouseEvent.MOUSE_DRAGGED, coords, x0, y0);
        mouse(target, MouseEvent.MOUSE_DRAGGED, coords, x1, y1);
        mouse(target, MouseEvent.MOUSE_RELEASED, coords, x1, y1);
    }

    /**
     * The x of each point in list order; the tests expect this list sorted in ascending order.
     */
    static List<Double> xs(FXImageOverlay overlay)
    {
        return overlay.m_shiftPoints.stream().map(sp -> sp.i_shiftInfo.getX()).collect(Collectors.toList());
    }

    static FXImageOverlay.ShiftPoint point(FXImageOverlay overlay, double x)
    {
        // Matches x exactly with ==, and get() throws when no point has that x.
        return overlay.m_shiftPoints.stream().filter(sp -> sp.i_shiftInfo.getX() == x).findFirst().get();
    }

    @Test
    void markingTheHorizonWithTheMouse() throws Exception
    {
        FXImageEditor editor = openEditor();
        FXImageOverlay overlay = editor.m_imageOverlay;
        // The two starting points lie on the horizon, so all 500 shifts are zero.
        assertEquals(List.of(200.0, 400.0), xs(overlay));
        assertArrayEquals(new double[500], editor.getShiftData());

        // a click 10 px above the horizon adds a point; the path runs flat to the left edge
        onFx(() -> { click(overlay, overlay, 100, 40); return null; });
        // The new point goes to the front of the list, keeping the list sorted by x.
        assertEquals(List.of(100.0, 200.0, 400.0), xs(overlay));
        double[] shifts = editor.getShiftData();
        // Column 0 lies left of the first point and takes that point's value of 10.
        assertEquals(10, shifts[0], 1e-9);
        // Column 150 lies halfway between 10 at x 100 and 0 at x 200, giving 5.
        assertEquals(5, shifts[150], 1e-9);
        assertEquals(0, shifts[300], 1e-9);

        // dragging the point at 200 puts its centre under the mouse
        FXImageOverlay.ShiftPoint sp = point(overlay, 200);
        // Moves the point at 200 from the horizon at 50 down to 60.
        onFx(() -> { drag(sp, overlay, 200, 50, 200, 60); return null; });
        assertEquals(10, sp.i_shiftInfo.getY(), 1e-9);
        // The square's layout y plus half its height is its centre, which must end at the mouse y.
        assertEquals(60, sp.getLayoutY() + sp.getHeight() / 2, 1e-9);
        // The point's y of 60 - 50 = 10 becomes a shift of -10 for its column.
        assertEquals(-10, editor.getShiftData()[200], 1e-9);

        // a click on the point at 400 removes it
        FXImageOverlay.ShiftPoint last = point(overlay, 400);
        // A click at the point's own position, horizon 50 plus its y of 0, lands on the square and
        // removes the point.
        onFx(() -> { click(last, overlay, 400, 50); return null; });
        assertEquals(List.of(100.0, 200.0), xs(overlay));
        // The removed point's square is taken off the overlay as well as out of the list.
        assertFalse(overlay.getChildren().contains(last));

        // dragging the yellow line moves the horizon
        onFx(() -> { drag(overlay.m_horizontLine, overlay, 300, 50, 300, 70); return null; });
        // A 20 px drag of the line moves the horizon from 50 to 70, and the points keep their x.
        assertEquals(70, overlay.m_horizonY, 1e-9);
        assertEquals(List.of(100.0, 200.0), xs(overlay));

        // the wheel zooms by 1.1 and keeps the picture's point under the cursor
        Point2D cursor = onFx(() -> overlay.localToScene(250, 30));
        Point2D after = onFx(() -> {
            // Arguments after the six modifier flags: deltaX 0, deltaY 40, totalDeltaX 0,
            // totalDeltaY 40. This is one scroll step.
            editor.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, cursor.getX(), cursor.getY(), 0, 0,
                    false, false, false, false, false, false, 0, 40, 0, 40,
                    ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE,
                    0, 0, null));
            return overlay.sceneToLocal(cursor);
        });
        assertEquals(1.1, overlay.getScaleX(), 1e-9);
        // The same scene position still maps to (250, 30), so the translation was adjusted to hold
        // the point under the cursor.
        assertEquals(250, after.getX(), 1e-6);
        assertEquals(30, after.getY(), 1e-6);

        // dragging elsewhere pans
        double tx = overlay.getTranslateX();
        double ty = overlay.getTranslateY();
        // Coordinates here are in the editor's space, so a move of 10 right and 5 down shifts the
        // overlay's translation by the same amounts.
        onFx(() -> { drag(overlay, editor, 20, 20, 30, 25); return null; });
        assertEquals(tx + 10, overlay.getTranslateX(), 1e-9);
        assertEquals(ty + 5, overlay.getTranslateY(), 1e-9);
        assertEquals(List.of(100.0, 200.0), xs(overlay));
    }

    @Test
    void aReplacedPointLeavesNoSquareBehind() throws Exception
    {
        FXImageOverlay overlay = openEditor().m_imageOverlay;
        onFx(() -> {
            // The two clicks share x 100: the second replaces the first point, ending with y 30 -
            // 50 = -20.
            click(overlay, overlay, 100, 60);
            click(overlay, overlay, 100, 30);
            return null;
        });

        List<Node> squares = overlay.getChildren().filtered(n -> n instanceof FXImageOverlay.ShiftPoint);
        // Three squares remain, at 100, 200 and 400, so the replaced point's square was removed
        // from the children.
        assertEquals(3, squares.size());
        assertTrue(squares.containsAll(overlay.m_shiftPoints));
        assertEquals(-20, point(overlay, 100).i_shiftInfo.getY(), 1e-9);
    }

    @Test
    void pointsOnTheEdgesOrCloseTogetherAndRemovingThemAll() throws Exception
    {
        FXImageEditor editor = openEditor();
        FXImageOverlay overlay = editor.m_imageOverlay;
        onFx(() -> {
            // Points on both picture edges and one a quarter pixel left of 200 are all kept as
            // separate points.
            click(overlay, overlay, 0, 40);
            click(overlay, overlay, 500, 60);
            click(overlay, overlay, 199.75, 40);
            return null;
        });
        assertEquals(List.of(0.0, 199.75, 200.0, 400.0, 500.0), xs(overlay));
        double[] shifts = editor.getShiftData();
        assertEquals(10, shifts[0], 1e-9);
        // The point at 500 has shift 50 - 60 = -10 and the point at 400 has 0, so column 499,
        // 99/100 of the way along, gets -9.9.
        assertEquals(-9.9, shifts[499], 1e-9);

        // with the last point gone the curve is gone too
        onFx(() -> {
            // Iterates over a copy because each click removes a point from m_shiftPoints. Each
            // click lands at 50 plus the point's y, where its square sits.
            for (FXImageOverlay.ShiftPoint sp : List.copyOf(overlay.m_shiftPoints))
                click(sp, overlay, sp.i_shiftInfo.getX(), 50 + sp.i_shiftInfo.getY());
            return null;
        });
        assertEquals(List.of(), xs(overlay));
        // With no points left, every column's shift is zero again.
        assertArrayEquals(new double[500], editor.getShiftData());
    }
}
