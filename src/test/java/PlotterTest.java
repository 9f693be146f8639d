/*
 * Checks Plotter against a display that records each line as "x,y-x1,y1" and each pixel as "x,y".
 * With 201 pixels over a span of 20, one pixel is 0.1 units, so a value v sits at column (v + 10)
 * * 10 and at row (10 - v) * 10.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * Plotter over the MIDlet's default window, -10 to 10 on both axes, on a 201 by 201 display
 * that records what is drawn.
 */
public class PlotterTest {

    private final Vector lines = new Vector();
    private final Vector pixels = new Vector();

    private final Plotter.Window.Axis range = new Plotter.Window.Axis() {
        public double getMin() { return -10; }
        public double getMax() { return 10; }
    };

    private final Plotter plotter = new Plotter(new Plotter.Window() {
        public Axis getX() { return range; }
        public Axis getY() { return range; }
    }, new Plotter.Display() {
        public int getPixelWidth() { return 201; }
        public int getPixelHeight() { return 201; }
        public void putLine(int x, int y, int x1, int y1) { lines.addElement(x + "," + y + "-" + x1 + "," + y1); }
        public void putPixel(int x, int y) { pixels.addElement(x + "," + y); }
    });

    /**
     * Column c is evaluated at x = -10 + c / 10, so (x + 10) * 10, rounded, gives c back and
     * returns values[c].
     */
    private static Function function(final double[] values) {
        return new Function() {
            public String getName() { return "t"; }
            public int getArgCount() { return 1; }
            public double call(Object[] args) {
                return values[(int) Math.round((((Double) args[0]).doubleValue() + 10) * 10)];
            }
        };
    }

    @Test
    public void axesCrossAtTheCentreWithAMarkEachUnit() {
        plotter.drawAxis(3);
        // The x axis is drawn first, at row 100. Marks are 10 pixels apart, so each axis gets 21,
        // one per unit from -10 to 10. A mark of 3 runs from one pixel before the axis to one
        // after, for example x = 9 at column 190 and y = 9 at row 10.
        assertEquals("0,100-200,100", lines.elementAt(0));
        assertTrue(lines.contains("100,0-100,200"));
        assertTrue(lines.contains("190,99-190,101"));
        assertTrue(lines.contains("99,10-101,10"));
        assertEquals(2 + 21 + 21, lines.size());
    }

    @Test
    public void plotsAParsedFunctionCornerToCorner() throws Exception {
        Vector plot = (Vector) ParserTokenizer.parseStatement("plot h(x) = x", new FunctionTable(), new Hashtable());
        plotter.plot((Function) plot.elementAt(1));
        // y = x over 201 columns gives 200 joins, from row 200 up to row 0.
        assertEquals(200, lines.size());
        assertEquals("0,200-1,199", lines.firstElement());
        assertEquals("199,1-200,0", lines.lastElement());
        assertEquals(0, pixels.size());
    }

    @Test
    public void undefinedValuesBreakTheCurve() throws Exception {
        double[] values = new double[201];
        for (int c = 0; c < 201; c++)
            values[c] = c < 100 ? Double.NaN : 0;
        // Between NaNs, this point has no drawn neighbour, so it becomes a single pixel at row (10
        // + 5) * 10 = 150.
        values[50] = -5;
        // Splits the zeros at row 100 into columns 100 to 149 and 151 to 200, which gives 49 joins
        // each.
        values[150] = Double.POSITIVE_INFINITY;
        plotter.plot(function(values));
        assertEquals(1, pixels.size());
        assertEquals("50,150", pixels.firstElement());
        assertEquals(49 + 49, lines.size());
        assertFalse(lines.contains("149,100-150,100"));
        assertFalse(lines.contains("150,100-151,100"));
    }

    @Test
    public void rowsFarOutsideStayNearTheDisplay() throws Exception {
        double[] values = new double[201];
        for (int c = 0; c < 201; c++)
            values[c] = c % 2 == 0 ? 1e300 : -1e300;
        plotter.plot(function(values));
        assertEquals("0,-201-1,402", lines.firstElement());
    }
}
