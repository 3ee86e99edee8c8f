/*
 * Fits a piecewise-linear function through the samples once, at construction, and curve evaluates
 * it; Commons Math needs strictly increasing x and at least two points.
 */
package org.daltenia.horizon;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class BFInterpolator extends LinearInterpolator {
	
	PolynomialSplineFunction f;
	
	public BFInterpolator(double[] x,double[] y)
	{
		f = interpolate(x, y);
	}
	
	public double curve(double x)
	{
		return f.value(x);
	}

}
