/*
 * Shows an image with an editing overlay stacked on it, zoomed by the scroll wheel and panned by
 * dragging. Zoom and pan live in m_zoom, m_deltaX and m_deltaY and are pushed onto both children
 * by applyZoom and applyShift, so viewer and overlay move together. The view starts from
 * PersistentData, and storeToPersistentData writes it back along with the overlay's horizon.
 */
package org.daltenia.horizon;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

public class FXImageEditor extends Pane {
	
	FXImageViewer m_imageViewer;
	FXImageOverlay m_imageOverlay;
	
	double m_zoom = 1.0;
	
	double m_imageWidth;
	double m_imageHeight;

	public FXImageEditor(Image image, PersistentData pd) {
		super();

		setStyle("-fx-background-color: #404040");
		
		m_imageViewer = new FXImageViewer(image);
		m_imageOverlay = new FXImageOverlay(image.getWidth(), image.getHeight(), pd);
		
		m_imageWidth = image.getWidth();
		m_imageHeight = image.getHeight();
		
		getChildren().add(m_imageViewer);
		getChildren().add(m_imageOverlay);

		// Zooms by 10% per wheel step about the cursor: the overlay point under the cursor is read
		// before and after scaling, and the translation is corrected so it stays put.
		addEventHandler(ScrollEvent.SCROLL, new EventHandler<ScrollEvent>() {

			@Override
			public void handle(ScrollEvent event) {
				
				double sceneX = event.getSceneX();
				double sceneY = event.getSceneY();
				
				double localX = m_imageOverlay.sceneToLocal(sceneX, sceneY).getX();
				double localY = m_imageOverlay.sceneToLocal(sceneX, sceneY).getY();
				
				if (event.getDeltaY()>0) {
					m_zoom *= 1.1;
				}
				else {
					m_zoom /= 1.1;
				}
				
				applyZoom();
				
				double localX2 = m_imageOverlay.sceneToLocal(sceneX, sceneY).getX();
				double localY2 = m_imageOverlay.sceneToLocal(sceneX, sceneY).getY();
				
				// Scaling pivots on the node centre, so the correction is that local distance
				// times the new zoom. Example: if at zoom 1.1 the cursor maps to local x 48
				// instead of 50, m_deltaX drops by 2.2, bringing pixel 50 back under the cursor.
				m_deltaX -= m_zoom * (localX - localX2);
				m_deltaY -= m_zoom * (localY - localY2);
				
				applyShift();
			}
			
		});
		
		// A bubbling handler, so drags consumed by a shift point or the horizon line never pan the
		// image.
		addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				if (event.getEventType() == MouseEvent.MOUSE_PRESSED)
				{
					// Marks that no previous position exists, so the first drag event only records
					// one.
					m_lastDeltaStartX = Double.MIN_VALUE;
					m_lastDeltaStartY = Double.MIN_VALUE;
				}
				if (event.getEventType() == MouseEvent.MOUSE_DRAGGED)
				{
					if (m_lastDeltaStartX != Double.MIN_VALUE)
					{
						// This pane itself is untransformed, so the image moves exactly as far as
						// the mouse.
						m_deltaX += (event.getX() - m_lastDeltaStartX );
						m_deltaY += (event.getY() - m_lastDeltaStartY );
						applyShift();
					}
					m_lastDeltaStartX = event.getX();
					m_lastDeltaStartY = event.getY();
				}
				
			}
		});
		
		m_zoom = pd.zoom;
		m_deltaX = pd.translateX;
		m_deltaY = pd.translateY;
		
		applyZoom();
		applyShift();
		
	}
	
	public double[] getShiftData()
	{
		return m_imageOverlay.getShiftData();
	}
	
	public void storeToPersistentData(PersistentData data)
	{
		m_imageOverlay.storeToPersistentData(data);
		data.zoom = m_zoom;
		data.translateX = m_deltaX;
		data.translateY = m_deltaY;
	}
	
	public double getImageWidth()
	{
		return m_imageWidth;
	}
	
	public double getImageHeight()
	{
		return m_imageHeight;
	}
	
    /**
     * Children sit at the origin at natural image size; zoom and pan are added as node transforms.
     */
    protected void layoutChildren() {
        m_imageViewer.resizeRelocate(0, 0, m_imageWidth, m_imageHeight);
        m_imageOverlay.resizeRelocate(0, 0, m_imageWidth, m_imageHeight);
        
    }
    
	double m_lastDeltaStartX;
	double m_lastDeltaStartY;
	double m_deltaX = 0;
	double m_deltaY = 0;
    
    private void applyZoom()
    {
    	m_imageViewer.setScaleX(m_zoom);
    	m_imageViewer.setScaleY(m_zoom);
    	m_imageOverlay.setScaleX(m_zoom);
    	m_imageOverlay.setScaleY(m_zoom);
    	m_imageOverlay.adapteToScale(m_zoom);
    }
    
    private void applyShift()
    {
    	m_imageViewer.setTranslateX(m_deltaX);
    	m_imageViewer.setTranslateY(m_deltaY);
    	m_imageOverlay.setTranslateX(m_deltaX);
    	m_imageOverlay.setTranslateY(m_deltaY);
    }

}
