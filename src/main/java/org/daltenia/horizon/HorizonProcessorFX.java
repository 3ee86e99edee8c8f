/*
 * Straightens an image column by column. Each column moves vertically by its own shift, and
 * fractional shifts blend two neighbouring source pixels. The output image is tall enough for the
 * largest upward and downward moves. straightenImage stretches the shift array to the image width
 * with increaseLength, renders through the Swing path and saves a PNG; processImage renders the
 * same way into a JavaFX WritableImage. Each public render method first scans the shifts for
 * floored extremes, then a private overload sizes the canvas and calls the per-column routine.
 * Progress text goes through ICallback, and failures at method level are rethrown as Error.
 */
package org.daltenia.horizon;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

/**
 * Utility class that iterates over image and shifts areas so that the horizon
 * line is recognizable to be horizontal.
 */
public class HorizonProcessorFX 
{
    
    /**
     * Receives progress text; every public method here calls it, so it must not be null.
     */
    public static interface ICallback
    {
        public void outputMessage( String message );
        
    }
     
    /**
     * Nearest-neighbour downscale: output pixel (col,row) copies source pixel (col*by,row*by), the
     * top-left of each by-by-by block. Integer division drops leftover edge pixels, so a 1001×600
     * image with by 2 gives 500×300. A by of 0 throws, and like any failure here it surfaces as an
     * Error wrapping the cause.
     */
    public static Image shrinkImage( Image fromImage, int by, ICallback callback )
    {
        try
        {
            callback.outputMessage( "Shrinking image..." );
            int fromWidth = (int) Math.round( fromImage.getWidth() );
            int fromHeight = (int) Math.round( fromImage.getHeight() );
            int toWidth = fromWidth / by;
            int toHeight = fromHeight / by;
            WritableImage toImage = new WritableImage( toWidth, toHeight );
            
            PixelReader fromPR = fromImage.getPixelReader();
            PixelWriter toPW = toImage.getPixelWriter();
            
            for ( int col=0; col<toWidth; col++ )
            {
                // Progress is reported once per ten columns, starting with column 0.
                if ( col % 10 == 0 )
                {
                    callback.outputMessage( "Shrinking image, processing column " + col + " (total: " + toWidth + ")" );
                }
                for ( int row=0; row<toHeight; row++)
                {
                    int myCol = col * by;
                    int myRow = row * by;
                    int color = fromPR.getArgb( myCol, myRow );
                    toPW.setArgb( col, row, color );
                }
            }
            return toImage;
        }
        catch ( Throwable t )
        {
            throw new Error( t );
        }
    }
    
    /**
     * Stretches shiftData to the image width, renders it through processImageSwing and saves the
     * result as PNG to toFileName.
     */
    public static void straightenImage( Image  readImage
                                      , String toFileName
                                      , double[] shiftData
                                      , ICallback callback )
    {
        try
        {
            callback.outputMessage( "Recalculating shift information" );
            int imageWidth = (int) Math.round( readImage.getWidth() );
            int imageHeight = (int) Math.round( readImage.getHeight() );
            
            // Only the local reference changes; increaseLength either returns the same array
            // untouched or fills a new one, so the caller's array keeps its values.
            shiftData = increaseLength( shiftData, imageWidth );
            
            BufferedImage writeImage = processImageSwing( readImage, shiftData, callback );
            
            callback.outputMessage( "Writing image to file. This may take a while..." );
            // Write failures, such as an unwritable path, are wrapped in Error by the catch below.
            ImageIO.write( writeImage, "png", new File(toFileName) );
        }
        catch ( Throwable t )
        {
            throw new Error( t );
        }        
    }

    /**
     * Stretches the shift data to the given length, interpolating linearly
     * between neighbouring values and scaling them by the stretch factor.
     */
    private static double[] increaseLength(double[] from, int toLength)
    {
        if ( from.length == toLength )
        {
            return from;
        }
        
        // factor is an integer, so a toLength that is not a multiple of from.length leaves
        // remainder slots for the tail loop. from must be non-empty, and should be no longer than
        // toLength.
        int factor = toLength / from.length;
        double[] result = new double[toLength];
        
        for (int i=0; i<from.length-1; i++)
        {
            // Values are multiplied by factor as well as spread over factor slots.
            double shift0 = from[i + 0]*factor;
            double shift1 = from[i + 1]*factor;
            double diff = shift1 - shift0;
            double diffPerStep = diff/factor;
            // Each interval fills factor slots linearly from shift0 up to, but not including,
            // shift1. Example: from {1, 3} with toLength 5 gives factor 2, so slots 0 and 1 become
            // 2 and 4. The tail loop then fills slots 2 to 4 with 6, so the result is {2, 4, 6, 6,
            // 6}.
            for (int j=0; j<factor; j++)
            {
                double newShift = shift0 + j*diffPerStep;
                result[ i*factor + j ] = newShift;
            }
        }
        // The scaled last value fills its own slot and every remainder slot up to toLength.
        for (int i=(from.length-1)*factor; i<toLength; i++)
        {
            result[ i ] = from[ from.length -1 ]*factor;
        }
        return result;
    }
    
    
    /**
     * Finds the floored shift extremes and renders into a TYPE_INT_ARGB BufferedImage. That image
     * is taller than the input by the sum of the largest downward and largest upward floored
     * shift.
     */
    public static BufferedImage processImageSwing(  Image readImage
                                                  , double[] shiftData
                                                  , ICallback callback )
    {
        try
        {
            callback.outputMessage( "Straightening image..." );
            // Extremes of the floored shifts, kept at or below 0 and at or above 0, so the output
            // can be grown to fit every shifted column.
            int shiftDataMaxNegative = 0;
            int shiftDataMaxPositive = 0;
            for (int i=0; i<shiftData.length; i++)
            {
                int shift = (int) Math.floor( shiftData[i] );
                // Both extremes start at 0, so an all-positive array leaves the negative extreme
                // at 0, and the reverse. Example: shifts {-1.5, 0.2, 3.7} floor to -2, 0 and 3,
                // giving -2 and 3 and so 5 extra output rows.
                if ( shift < 0 &&  shift < shiftDataMaxNegative)
                {
                    shiftDataMaxNegative = shift;
                }
                else if (shift > 0 && shift > shiftDataMaxPositive)
                {
                    shiftDataMaxPositive = shift;
                }
            }
    
            return processImageSwing( readImage, shiftData, shiftDataMaxNegative, shiftDataMaxPositive, callback );
        }
        catch ( Throwable t )
        {
            throw new Error( t );
        }
    }

	
    /**
     * JavaFX twin of the public processImageSwing: it runs the same extreme scan but returns an
     * in-memory WritableImage.
     */
    public static Image processImage(  Image readImage
                                     , double[] shiftData
                                     , ICallback callback )
    {
        try
        {
            callback.outputMessage( "Straightening image..." );
            int shiftDataMaxNegative = 0;
            int shiftDataMaxPositive = 0;
            for (int i=0; i<shiftData.length; i++)
            {
                int shift = (int) Math.floor( shiftData[i] );
                if ( shift < 0 &&  shift < shiftDataMaxNegative)
                {
                    shiftDataMaxNegative = shift;
                }
                else if (shift > 0 && shift > shiftDataMaxPositive)
                {
                    shiftDataMaxPositive = shift;
                }
            }
    
            return processImage( readImage, shiftData, shiftDataMaxNegative, shiftDataMaxPositive, callback );
        }
        catch ( Throwable t )
        {
            throw new Error( t );
        }
    }

    
    /**
     * Makes a canvas of imageHeight minus shiftDataMaxNegative plus shiftDataMaxPositive rows. It
     * then renders each column on its own with that column's shift.
     */
    private static Image processImage( Image readImage
                                     , double[] shiftData
                                     , int shiftDataMaxNegative
                                     , int shiftDataMaxPositive
                                     , ICallback callback )
    {
        int imageWidth = (int) Math.round( readImage.getWidth() );
        int imageHeight = (int) Math.round( readImage.getHeight() );
        callback.outputMessage( "Processing image: " + imageWidth + " * " + imageHeight );
        callback.outputMessage( "Creating write image..." );
        WritableImage writeImage = new WritableImage( imageWidth, imageHeight + (-1)*shiftDataMaxNegative + shiftDataMaxPositive );
        callback.outputMessage( "Creating write image... ...created!" );
        for (int col=0; col<imageWidth; col++ )
        {
            double shift = 0.0;
            if ( col % 10 == 0  )
            {
                callback.outputMessage( "Straightening column " + col + " (total: " + imageWidth + ")" );
            }
            // Columns past the end of shiftData are copied with shift 0, and entries beyond the
            // image width are ignored.
            if ( col < shiftData.length )
            {
                shift = shiftData[col];
            }
            processColumn( readImage, writeImage, col, shift, imageHeight, shiftDataMaxNegative );
        }
        
        return writeImage;
        
    }

    /**
     * Same sizing and column loop as the private processImage, but it writes into a TYPE_INT_ARGB
     * BufferedImage.
     */
    private static BufferedImage processImageSwing( Image readImage
                                                  , double[] shiftData
                                                  , int shiftDataMaxNegative
                                                  , int shiftDataMaxPositive
                                                  , ICallback callback )
    {
        int imageWidth = (int) Math.round( readImage.getWidth() );
        int imageHeight = (int) Math.round( readImage.getHeight() );
        callback.outputMessage( "Processing image: " + imageWidth + " * " + imageHeight );
        callback.outputMessage( "Creating buffered image..." );
        BufferedImage writeImage = new BufferedImage( imageWidth, imageHeight + (-1)*shiftDataMaxNegative + shiftDataMaxPositive, BufferedImage.TYPE_INT_ARGB );
        callback.outputMessage( "Creating buffered image... ...created!" );
        for (int col=0; col<imageWidth; col++ )
        {
            double shift = 0.0;
            if ( col % 10 == 0  )
            {
                callback.outputMessage( "Straightening column " + col + " (total: " + imageWidth + ")" );
            }
            if ( col < shiftData.length )
            {
                shift = shiftData[col];
            }
            processColumnSwing( readImage, writeImage, col, shift, imageHeight, shiftDataMaxNegative );
        }
        
        return writeImage;
        
    }
    
    
    /**
     * Moves one column down by the floored shift and blends each output pixel from two vertically
     * adjacent source pixels. The loop starts at row -1, so the first write copies source row 0
     * unblended; the last source row serves only as the lower partner, and imageHeight pixels are
     * written. Subtracting the non-positive shiftDataMaxNegative puts the most upward-shifted
     * column at output row 0.
     */
    private static void  processColumn( Image readImage
                                     , WritableImage writeImage
                                     , int col 
                                     , double shift
                                     , int imageHeight
                                     , int shiftDataMaxNegative )
    {
        int pixelShift = (int) Math.floor( shift );
        for (int row = -1; row < imageHeight - 1; row++ )
        {
            try
            {
            int pixel2 = readImage.getPixelReader().getArgb( col, row + 1 );
            int pixel1 = pixel2;
            if ( row >= 0 )
            {
                pixel1 = readImage.getPixelReader().getArgb( col, row );
            }
            
            int a1 = getA( pixel1 );
            int r1 = getR( pixel1 );
            int g1 = getG( pixel1 );
            int b1 = getB( pixel1 );
            
            int a2 = getA( pixel2 );
            int r2 = getR( pixel2 );
            int g2 = getG( pixel2 );
            int b2 = getB( pixel2 );
            
            // The fraction weights the upper pixel. Shift 2.25 gives pixelShift 2, part1 0.25 and
            // part2 0.75, so output row r+3-shiftDataMaxNegative gets a quarter of source row r
            // and three quarters of row r+1. Fractions below 0.00001 count as zero.
            double part1 = shift - Math.floor( shift );
            if ( part1 < 0.00001 )
            {
                part1 = 0.0;
            }
            double part2 = 1.0 - part1;
            
            int a12 = (int) Math.round( a1*part1  + a2*part2 );
            int r12 = (int) Math.round( r1*part1  + r2*part2 );
            int g12 = (int) Math.round( g1*part1  + g2*part2 );
            int b12 = (int) Math.round( b1*part1  + b2*part2 );
            
            // Any non-zero blended alpha becomes fully opaque, so only pixels whose alpha blends
            // to zero stay transparent.
            if ( a12 > 0 )
            {
                a12 = 255;
            }
            int pixel12 = getARGB( a12, r12, g12, b12 );
            writeImage.getPixelWriter().setArgb( col, 1 + row + pixelShift - shiftDataMaxNegative, pixel12 );
            }
            catch ( Throwable t )
            {
                // A failing pixel is logged with its column, row, integer shift and shift, then
                // the loop moves on to the next row, so the rest of the column is still written.
                System.out.println( col + "/" + row + "/" + pixelShift + "/" + shift + ": " + t.toString() );
                t.printStackTrace();
            }
        }
    }

    /**
     * Swing counterpart of processColumn with identical arithmetic, writing through
     * BufferedImage.setRGB.
     */
    private static void  processColumnSwing( Image readImage
                                     , BufferedImage writeImage
                                     , int col 
                                     , double shift
                                     , int imageHeight
                                     , int shiftDataMaxNegative )
    {
        int pixelShift = (int) Math.floor( shift );
        for (int row = -1; row < imageHeight - 1; row++ )
        {
            try
            {
            int pixel2 = readImage.getPixelReader().getArgb( col, row + 1 );
            int pixel1 = pixel2;
            if ( row >= 0 )
            {
                pixel1 = readImage.getPixelReader().getArgb( col, row );
            }
            
            int a1 = getA( pixel1 );
            int r1 = getR( pixel1 );
            int g1 = getG( pixel1 );
            int b1 = getB( pixel1 );
            
            int a2 = getA( pixel2 );
            int r2 = getR( pixel2 );
            int g2 = getG( pixel2 );
            int b2 = getB( pixel2 );
            
            double part1 = shift - Math.floor( shift );
            if ( part1 < 0.00001 )
            {
                part1 = 0.0;
            }
            double part2 = 1.0 - part1;
            
            int a12 = (int) Math.round( a1*part1  + a2*part2 );
            int r12 = (int) Math.round( r1*part1  + r2*part2 );
            int g12 = (int) Math.round( g1*part1  + g2*part2 );
            int b12 = (int) Math.round( b1*part1  + b2*part2 );
            
            if ( a12 > 0 )
            {
                a12 = 255;
            }
            int pixel12 = getARGB( a12, r12, g12, b12 );
            writeImage.setRGB( col, 1 + row + pixelShift - shiftDataMaxNegative, pixel12 );
            }
            catch ( Throwable t )
            {
                System.out.println( col + "/" + row + "/" + pixelShift + "/" + shift + ": " + t.toString() );
                t.printStackTrace();
            }
        }
    }

    private static int getA( int argb )
    {
        // >> binds tighter than &, so the byte is shifted down first. The mask then drops the sign
        // bits that an arithmetic shift copies in when alpha is 128 or more.
        return 0xff & argb>>24;
    }
    
    private static int getR( int argb )
    {
        return 0xff & argb>>16;
    }
    
    private static int getG( int argb )
    {
        return 0xff & argb>>8;
    }
    
    private static int getB( int argb )
    {
        return 0xff & argb;
    }
    
    private static int getARGB( int a, int r, int g, int b )
    {
        // Each component is masked to eight bits after shifting, so a value outside 0 to 255 wraps
        // instead of spilling into a neighbouring channel.
        a = (a << 24) & 0xFF000000;
        r = (r << 16) & 0x00FF0000;
        g = (g << 8)  & 0x0000FF00;
        b = b         & 0x000000FF;

        return a | r | g | b;
    }
}
