/*
 * A JavaFX Interpolator whose curve maps the animation fraction through a cubic spline fitted once
 * to the given samples, which Commons Math requires to have at least three points with strictly
 * increasing x.
 */
package org.daltenia.horizon;

import javafx.animation.Interpolator;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class BFSplineInterpolator extends Interpolator {
	    
	final PolynomialSplineFunction f;

		BFSplineInterpolator(double[] x,double[] y)
		{
			f = new SplineInterpolator().interpolate(x, y);
		}
	    protected double curve(double t) {
	        return f.value(t);
	    }

}
