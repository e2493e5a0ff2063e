package thistime;

import java.awt.Dimension;

class GraphicsManipulator
{
    /**
     * Calculate largest dimensions for given image to fit canvas without changing aspect ratio.
     * 
     * @param   imageWidth      image width in pixels
     * @param   imageHeight     image height in pixels
     * @param   canvasWidth     canvas width in pixels
     * @param   canvasHeight    canvas height in pixels
     * @return                  largest dimensions
     */
    static Dimension scaleToFitKeepRatio(final int imageWidth,
                                         final int imageHeight,
                                         final int canvasWidth,
                                         final int canvasHeight)
    {
        // Integer division truncates, and both image sizes must be nonzero. Example: a 400x200
        // image on a 300x300 canvas gives an unconstrained width of 600, which is at least 300, so
        // the result is 300x150.
        final int unconstrainedWidth = imageWidth * canvasHeight / imageHeight;
        final int unconstrainedHeight = imageHeight * canvasWidth / imageWidth;
        final int width;
        final int height;
        // If the full-height width overflows the canvas, width is the limit; otherwise height is.
        if(unconstrainedWidth >= canvasWidth)
        {
            width = canvasWidth;
            height = unconstrainedHeight;
        }
        else
        {
            width = unconstrainedWidth;
            height = canvasHeight;
        }
        
        return new Dimension(width,height);
    } // scaleToFitKeepRatio
    
} // GraphicsManipulator

// end of file
