/*
 * Draws an editable horizon over the image: a translucent line at m_horizonY and red square
 * handles whose heights are stored as offsets from it, so moving the line carries every handle
 * along. A click on empty area or on the line adds a handle, a click on a handle removes it,
 * dragging a handle changes its offset and dragging the line moves the horizon. calculatePath
 * sorts the handles, draws a red polyline through them edge to edge and builds a linear
 * interpolator that getShiftData samples per pixel column.
 */
package org.daltenia.horizon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

public class FXImageOverlay extends Pane {
	
	/*
	 * Recording of shift in pixels around the horizon line
	 */
	class ShiftPoint extends Pane implements Comparable<ShiftPoint>
	{
		ShiftInfo i_shiftInfo;
		public ShiftPoint (ShiftInfo si)
		{
			i_shiftInfo = si;
			setStyle("-fx-background-color:#FF0000");
			// Drag and release are consumed, so the overlay's handler never sees them and cannot
			// add a point on top of this one.
			addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {
				
				boolean i_dragHappened = false;
				@Override
				public void handle(MouseEvent event) {
					if (event.getEventType()==MouseEvent.MOUSE_PRESSED)
					{
						i_dragHappened = false;
					}
					if (event.getEventType()==MouseEvent.MOUSE_DRAGGED)
					{
						event.consume();
						i_dragHappened = true;
						double y = event.getY();
						// The event y is relative to this point's own pane, whose top edge lies half
						// a square above the point's centre.
						y = m_horizonY + i_shiftInfo.getY() - ShiftPoint.this.getHeight()/2 + y;
						i_shiftInfo.m_y = y - m_horizonY;
						// Only this square moves during the drag; path and interpolator are
						// rebuilt on release.
						layoutShiftPoint(ShiftPoint.this);
					}
					if (event.getEventType()==MouseEvent.MOUSE_RELEASED)
					{
						System.out.println("Reacting in shift point");
						event.consume();
						if (i_dragHappened==false)
						{
							removeShiftPoint(ShiftPoint.this);
						}
						else
						{
							calculatePath();
							requestLayout();
						}
					}
					
				}
			});
		}

		@Override
		public int compareTo(ShiftPoint o) {
			// Orders points by ascending x.
			return Double.compare(i_shiftInfo.getX(), o.i_shiftInfo.getX());
		}
	}
	
	/*
	 * Horizon line to move horizon
	 */
	class HorizontLine extends Line
	{
		public HorizontLine ()
		{
			setStroke(Color.rgb(255, 255, 0, 0.3));
			setStrokeWidth(3);
			setCursor(Cursor.V_RESIZE);
			// A release without a drag is not consumed, so it bubbles to the overlay, which adds a
			// point there.
			addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent> ()
					{
						boolean i_dragHappened = false;
		
							@Override
							public void handle(MouseEvent event) {
								if (event.getEventType()==MouseEvent.MOUSE_PRESSED)
								{
									i_dragHappened = false;
								}
								if (event.getEventType()==MouseEvent.MOUSE_DRAGGED)
								{
									i_dragHappened = true;
									m_horizonY = event.getY();
									calculatePath();
									requestLayout();
									event.consume();
								}
								if( i_dragHappened )
									if (event.getEventType()==MouseEvent.MOUSE_RELEASED)
									{
										m_horizonY = event.getY();
										calculatePath();
										requestLayout();
										event.consume();
									}
									
							}
					}
			);
		}
	}
	
	/**
	 * x in overlay pixels; y is a signed offset from m_horizonY, negative above the line.
	 */
	class ShiftInfo
	{
		double m_x;
		double m_y;
		
		public ShiftInfo (double x, double y)
		{
			m_x = x;
			m_y = y;
		}
		
		public double getX()
		{
			return m_x;
		}
		
		public double getY()
		{
			return m_y;
		}
	}
	
	/**
	 * Holds the ShiftInfo of each entry in m_shiftPoints; both lists change together.
	 */
	List<ShiftInfo> m_shiftInfos = new ArrayList<ShiftInfo>();
	List<ShiftPoint> m_shiftPoints = new ArrayList<ShiftPoint>();
	double m_horizonY = 100;
	HorizontLine m_horizontLine;
	Path m_path;
	BFInterpolator m_pathInterpolator;
	double m_imageWidth;
	double m_imageHeight;
	/**
	 * The editor's zoom, used to divide stroke widths and handle sizes.
	 */
	double m_outsideScale = 1.0;
	
	public FXImageOverlay(double imageWidth, double imageHeight, PersistentData pd) {
		super();
		
		m_imageWidth = imageWidth;
		m_imageHeight = imageHeight;
		
		m_horizontLine = new HorizontLine();
		getChildren().add(m_horizontLine);
		
		m_path = new Path();
		m_path.setStroke(Color.RED);
		m_path.setStrokeWidth(0.5);
		getChildren().add(m_path);
		
		// Adds a point only when a press is released with no drag between; drags here stay
		// unconsumed so the editor pans.
		addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {
			
			boolean i_dragHappened = false;
			@Override
			public void handle(MouseEvent event) {
				if (event.getEventType()==MouseEvent.MOUSE_PRESSED)
				{
					i_dragHappened = false;
				}
				if (event.getEventType()==MouseEvent.MOUSE_DRAGGED)
				{
					i_dragHappened = true;
				}
				if (i_dragHappened==false)
				{
					if (event.getEventType()==MouseEvent.MOUSE_RELEASED)
					{
						System.out.println("Adding new shift point");
						addNewShiftPoint(event.getX(), event.getY(), true);
					}
				}
				
			}
		});
		
		// Must run first: initializeShiftPoints places its points on the chosen horizon.
		applyPersistentData(pd);
		initializeShiftPoints();
		
	}
	
	public void adapteToScale(double scale)
	{
		m_outsideScale = scale;
		// Keeps on-screen thickness constant: at zoom 2 the line is 1.5 local units, shown as 3
		// pixels.
		m_horizontLine.setStrokeWidth(3 * (1/scale));
		m_path.setStrokeWidth(0.5 * (1/scale));
		requestLayout();
	}

	private void applyPersistentData (PersistentData data)
	{
		// A negative stored value means no horizon was saved, so the line starts at mid-height.
		if (data.horizonY>=0)
		{
			m_horizonY = data.horizonY;
		}
		else
		{
			m_horizonY = m_imageHeight/2;
		}				
	}
	
	public void storeToPersistentData(PersistentData data)
	{
		data.horizonY = m_horizonY;
	}
	
	public double[] getShiftData()
	{
		int widthInt = (int)Math.round(m_imageWidth);
		double[] result = new double[widthInt];
		// Until a first edit calls calculatePath, or after the last point is removed, every column
		// gets shift 0.
		if (m_pathInterpolator==null)
		{
			for (int i=0; i<widthInt; i++)
			{
				result[i] = 0.0;
			}
			return result;
		}
		
		for (int i=0; i<widthInt; i++)
		{
			double y = m_pathInterpolator.curve(i);
			y = y - m_horizonY;
			// Negated so a curve above the horizon is positive. Example: horizon 100, curve at 90
			// gives y -10, stored as 10.
			result[i]=  -y;
		}
		return result;
	}
	
	private void layoutShiftPoint (ShiftPoint sp)
	{
		// A square 10/scale units wide, so 10 screen pixels at any zoom, centred on horizon plus
		// offset.
		double spWidth = 10 * (1/m_outsideScale);
		sp.resizeRelocate(sp.i_shiftInfo.getX()-spWidth/2, sp.i_shiftInfo.getY()-spWidth/2 + m_horizonY, spWidth, spWidth);
	}

	protected void layoutChildren() {
		
		double width = getWidth();
		
		m_horizontLine.setStartX(0);
		m_horizontLine.setStartY(m_horizonY);
		m_horizontLine.setEndX(width);
		m_horizontLine.setEndY(m_horizonY);
		
		double spWidth = 10 * (1/m_outsideScale);
		for (ShiftPoint sp : m_shiftPoints)
		{
			sp.resizeRelocate(sp.i_shiftInfo.getX()-spWidth/2, sp.i_shiftInfo.getY()-spWidth/2 + m_horizonY, spWidth, spWidth);
		}
	}
	
	private void initializeShiftPoints()
	{
		// Points every 200 pixels inside the width, e.g. 200, 400 and 600 for width 700, all on
		// the horizon.
		double x = 200;
		while (x< m_imageWidth)
		{
			addNewShiftPoint(x, m_horizonY, false);
			x+= 200;
		}
	}
	
	private void addNewShiftPoint(double x, double y, boolean withPathCalculation)
	{
		// Replacing a point with exactly the same x keeps x values distinct for the interpolator.
		removeShiftPoint(x);
		ShiftInfo si = new ShiftInfo(x, y - m_horizonY);
		ShiftPoint sp = new ShiftPoint(si);
		m_shiftPoints.add(sp);
		m_shiftInfos.add(si);
		getChildren().add(sp);
		if (withPathCalculation)
			calculatePath();
	}

	private void removeShiftPoint(double x)
	{
		for (ShiftPoint sp : m_shiftPoints)
		{
			if (sp.i_shiftInfo.getX() == x)
			{
				m_shiftPoints.remove(sp);
				m_shiftInfos.remove(sp.i_shiftInfo);
				getChildren().remove(sp);
				// Returning right away stops the loop before it touches the modified list again.
				return;
			}
		}
	}
	
	private void removeShiftPoint(ShiftPoint sp)
	{
		m_shiftPoints.remove(sp);
		m_shiftInfos.remove(sp.i_shiftInfo);
		getChildren().remove(sp);
		calculatePath();
	}
	
	private void calculatePath()
	{
		m_path.getElements().clear();
		if (m_shiftPoints.size()==0)
		{
			m_pathInterpolator = null;
			return;
		}
		// Gives the interpolator increasing x and the polyline left-to-right order.
		Collections.sort(m_shiftPoints);
		double[] xs = new double[m_shiftPoints.size()+2];
		double[] ys = new double[m_shiftPoints.size()+2];
		// Edge points at 0 and the image width repeat the heights of the outermost points, so the
		// curve stays flat to both edges. Example: points at 200 and 400 in width 1000 give xs {0,
		// 200, 400, 1000}. A point less than a pixel from an edge moves that edge point a pixel
		// beyond it, as x must strictly increase.
		xs[0] = Math.min(0, m_shiftPoints.get(0).i_shiftInfo.getX() - 1);
		ys[0] = m_shiftPoints.get(0).i_shiftInfo.getY() + m_horizonY;
		xs[xs.length-1] = Math.max(m_imageWidth, m_shiftPoints.get(m_shiftPoints.size()-1).i_shiftInfo.getX() + 1);
		ys[xs.length-1] = m_shiftPoints.get(m_shiftPoints.size()-1).i_shiftInfo.getY() + m_horizonY;
		int counter = 0;
		for (ShiftPoint sp : m_shiftPoints)
		{
			counter++;
			xs[counter] = sp.i_shiftInfo.getX();
			ys[counter] = m_horizonY + sp.i_shiftInfo.getY();
		}
		
		m_pathInterpolator = new BFInterpolator(xs, ys);
		
		// The drawn line runs from x 0 to the image width at the outermost heights, matching the
		// flat curve edges.
		m_path.getElements().add(new MoveTo(0,m_shiftPoints.get(0).i_shiftInfo.getY() + m_horizonY));
		for( ShiftPoint sp : m_shiftPoints)
		{
			ShiftInfo si = sp.i_shiftInfo;
			m_path.getElements().add(new LineTo(si.getX(), m_horizonY + si.getY()));
		}
		m_path.getElements().add(new LineTo(m_imageWidth, (m_shiftPoints.get(m_shiftPoints.size()-1)).i_shiftInfo.getY() + m_horizonY));
	}

}
