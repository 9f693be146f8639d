/**
 * Draws axes and function curves onto a pixel display, mapping the window's x range across the
 * columns (min at the left) and its y range down the rows (max at the top).
 */
public class Plotter {

    public interface Window {
        Axis getX();
        Axis getY();
        
        public interface Axis {
            double getMin();
            double getMax();
        }
    }
    
    public interface Display {
        int getPixelWidth();
        int getPixelHeight();
        void putLine(int x, int y, int x1, int y1);
        void putPixel(int x, int y);
    }
    
    private Window window;
    private Display display;
    
    public Plotter(Window window, Display display) {
        this.window = window;
        this.display = display;
    }
    
    /**
     * Draws each axis that lies inside the window across the display, with a mark tick pixels
     * long at every whole unit where those are at least 2 pixels apart.
     */
    public void drawAxis(int tick) {
        Window.Axis x = window.getX(), y = window.getY();
        int w = display.getPixelWidth(), h = display.getPixelHeight();
        if(y.getMin() <= 0 && 0 <= y.getMax())
            drawAxis(false, toPixel(0, y.getMax(), y.getMin(), h), x.getMin(), x.getMax(), w, tick);
        if(x.getMin() <= 0 && 0 <= x.getMax())
            drawAxis(true, toPixel(0, x.getMin(), x.getMax(), w), y.getMax(), y.getMin(), h, tick);
    }
    
    /**
     * One axis at pixel at, running from the value from at pixel 0 to the value to at the last
     * pixel; vertical swaps the two coordinates.
     */
    private void drawAxis(boolean vertical, int at, double from, double to, int pixels, int tick) {
        putLine(vertical, 0, at, pixels - 1, at);
        // This is pixels per whole unit. With 201 pixels over -10..10 it is 200 / 20 = 10. Marks
        // closer than 2 pixels would merge, so only the axis line is drawn.
        if((pixels - 1) / Math.abs(to - from) < 2)
            return;
        // Whole values from the lower bound up to the upper, in either direction. For -10..10 that
        // is 21 marks.
        for(double v = Math.ceil(Math.min(from, to)); v <= Math.max(from, to); v++) {
            int p = toPixel(v, from, to, pixels);
            // The mark is centred on the axis and is tick pixels long. Tick 3 at 100 spans
            // 99..101; tick 4 spans 98..101.
            putLine(vertical, p, at - tick / 2, p, at - tick / 2 + tick - 1);
        }
    }
    
    /**
     * a runs along the axis and b across it. A vertical axis swaps them so a becomes the row.
     */
    private void putLine(boolean vertical, int a, int b, int a1, int b1) {
        if(vertical)
            display.putLine(b, a, b1, a1);
        else
            display.putLine(a, b, a1, b1);
    }
    
    /**
     * Joins the points of f column by column; a NaN or infinite value breaks the curve, and a
     * point with no drawn neighbour is put as a pixel.
     */
    public void plot(Function f) throws Exception {
        double xmin = window.getX().getMin(), xmax = window.getX().getMax();
        double ymin = window.getY().getMin(), ymax = window.getY().getMax();
        int w = display.getPixelWidth(), h = display.getPixelHeight();
        boolean have = false, alone = false;
        int pc = 0, pr = 0;
        for(int c = 0; c < w; c++) {
            // Column 0 is xmin and column w - 1 is xmax. For -10..10 on 201 columns, each column
            // is 0.1.
            double y = f.call(new Object[] { new Double(xmin + c * (xmax - xmin) / (w - 1)) });
            if(Double.isNaN(y) || Double.isInfinite(y)) {
                // The previous point had no drawn neighbour on its left and has none on its right,
                // so it is put on its own.
                if(alone)
                    display.putPixel(pc, pr);
                have = alone = false;
                continue;
            }
            // Rows count downward, so ymax maps to row 0.
            int r = toPixel(y, ymax, ymin, h);
            if(have)
                display.putLine(pc, pr, c, r);
            // Only the first point after a break, or the very first point, is alone until a line
            // joins it.
            alone = !have;
            have = true;
            pc = c;
            pr = r;
        }
        // The last column's point may still be unjoined.
        if(alone)
            display.putPixel(pc, pr);
    }
    
    /**
     * The pixel of v where from is at pixel 0 and to at the last one; pixels far outside are held
     * to within one display size of it, so they never overflow int.
     */
    private static int toPixel(double v, double from, double to, int pixels) {
        double p = (v - from) * (pixels - 1) / (to - from);
        // Clamp to [-pixels, 2 * pixels], then round halves up. On 201 rows, 1e300 gives -201 and
        // -1e300 gives 402.
        return (int) Math.floor(Math.max(-pixels, Math.min(2 * pixels, p)) + 0.5);
    }
}
