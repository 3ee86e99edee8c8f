/*
 * An ImageView showing the given image, also kept in m_image.
 */
package org.daltenia.horizon;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class FXImageViewer extends ImageView {
	
	Image m_image;

	public FXImageViewer(Image image) {
		super(image);
		m_image = image;
	}

}
