/*
 * Runs a calculator with plotting on a MIDP device. The user types a statement, and Evaluate
 * parses it against the shared function and variable tables. tryEvaluate then registers a new
 * function, runs a context function for its effect, or queues functions to plot and shows the
 * canvas; any other statement is evaluated and its result replaces the text. Insert commands open
 * a list or number box whose choice goes in at the caret. The canvas draws through Plotter, whose
 * adapters read axis bounds from the variables and draw only during a paint.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GraphingCalcMidlet extends MIDlet {

    private FunctionTable ftbl;
    /**
     * Maps lowercase names to values for the parser and evaluator; it also holds e, pi and the
     * axis bounds xmin, xmax, ymin and ymax.
     */
    private Hashtable vars;
    private TextBox text;
    private TextBox numberToInsert;
    private Display display;
    private Canvas plotCanvas;
    /**
     * Set only for the duration of paint, so the dpy adapter draws nothing at other times.
     */
    private Graphics currentGraphics;
    /**
     * Functions queued by a plot statement; cleared when leaving the canvas with Back.
     */
    private Vector functions;
    
    private final Command insertFunc;
    private final Command insertVar;
    private final Command insertKey;
    private final Command insertNum;
    private final Command insertOp;
    
    private final Command backCmd;

    private List choice;
    private Command insertCmd;
    private CommandListener insertListener;
    private CommandListener numberInsertListener;
    
    /**
     * Reads its bounds from vars on every call rather than caching them, so a changed "xmin"
     * affects the next plot; the stored value must be a Double or the cast throws.
     */
    private class Axis implements Plotter.Window.Axis {
        String axis;
        double min;
        double max;
        
        public double getMin() { 
            return dv(vars.get(axis + "min")); 
        }
        
        public double getMax() { 
            return dv(vars.get(axis + "max")); 
        }
        
        private double dv(Object val) {
            return ((Double) val).doubleValue();
        }
        
        Axis(String axis_) { 
            axis = axis_; 
            // Seeds default bounds of -10 to 10, e.g. "xmin" maps to -10.0.
            vars.put(axis + "min", new Double(-10));
            vars.put(axis + "max", new Double(10));
        }
    }
    
    private final Axis x;
    private final Axis y;
    
    public GraphingCalcMidlet() {
        super();
        
        // ==== layout: text edit
        text = new TextBox(null, null, 1024, TextField.ANY);
        text.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable s) {
                switch (c.getCommandType()) {
                case Command.EXIT:
                    notifyDestroyed();
                    break;
                case Command.OK:
                    evaluate();
                    break;
                default:
                    // All insert commands share type ITEM, so they are told apart by identity with
                    // the fields assigned below.
                    if(c == insertFunc)
                        insertStringArray(ftbl.getFunctionNames());
                    else if(c == insertVar) {
                        // Snapshot of every variable name, including the axis bounds and
                        // constants.
                        String[] names = new String[vars.size()];
                        Enumeration em = vars.keys();
                        int q = 0;
                        while(em.hasMoreElements())
                            names[q++] = (String) em.nextElement();
                        insertStringArray(names);
                    }
                    else if(c == insertKey)
                        insertStringArray(keywords);
                    else if(c == insertNum) {
                        insertNumber();
                    }
                    else if(c == insertOp)
                        insertStringArray(operators);
                }
            }
        });
        
        text.addCommand(new Command("Exit", Command.EXIT, 1));
        text.addCommand(new Command("Evaluate", Command.OK, 1));
        text.addCommand(insertFunc = new Command("Insert function", Command.ITEM, 1));
        text.addCommand(insertVar = new Command("Insert variable", Command.ITEM, 1));
        text.addCommand(insertKey = new Command("Insert keyword", Command.ITEM, 1));
        text.addCommand(insertOp = new Command("Insert operator", Command.ITEM, 1));
        text.addCommand(insertNum = new Command("Insert number", Command.ITEM, 1));
        
        // ==== logical part of 'text'-layout
        
        ftbl = new FunctionTable();
        vars = new Hashtable();
        
        // The Axis constructor writes into vars, so vars must exist before these lines.
        x = new Axis("x");
        y = new Axis("y");
        vars.put("e", new Double(Math.E));
        vars.put("pi", new Double(Math.PI));
        
        // plotCanvas
        functions = new Vector();
        // Paint clears to black, draws the axes in white, then draws each queued function in a
        // colour that cycles by index, so the fourth function reuses red.
        plotCanvas = new Canvas() {
            public void paint(Graphics g) {
                currentGraphics = g;
                Plotter p = new Plotter(wnd, dpy);
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                p.drawAxis(3);
                
                for(int i = 0; i < functions.size(); i++) {
                    // Entries are cast to Function, so plot statements must queue Function
                    // objects.
                    Function f = (Function) functions.elementAt(i);
                    g.setColor(colors[i % colors.length]);
                    try {
                        p.plot(f);
                    } catch(Exception e) {
                        // A function that fails is reported once and left out of the plot.
                        functions.removeElementAt(i);
                        alert(e.getMessage(), AlertType.ERROR);
                        // Stops the loop, so functions after the failing one are skipped for this
                        // paint.
                        break;
                    }
                }
                
                currentGraphics = null;
            }
        };
        
        plotCanvas.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable s) {
                if(c.getCommandType() == Command.BACK) {
                    display.setCurrent(text);
                    // The queue is emptied so the next plot statement starts fresh.
                    functions.removeAllElements();
                }
            }
        });
        
        plotCanvas.addCommand(backCmd = new Command("Back", Command.BACK, 1));
    }
    
    /**
     * One Insert command of type OK is made on first use and shared by both pickers.
     */
    private Command getInsertCmd() {
        if(insertCmd == null)
            insertCmd = new Command("Insert", Command.OK, 1);
        return insertCmd;
    }
    
    private abstract class Inserter implements CommandListener {
        public abstract String get();
        public abstract void clear();
        
        /**
         * OK inserts get() at the caret; any other command, such as Back, only returns to the
         * editor. clear() runs last because get() reads the picker.
         */
        public void commandAction(Command c, Displayable s) {
            if(c.getCommandType() == Command.OK)
                text.insert(get(), text.getCaretPosition());
            display.setCurrent(text);
            clear();
        }
    }
    
    /**
     * A new list is built each time, but one listener is reused because get() reads the choice
     * field when the user selects.
     */
    private void insertStringArray(String[] arr) {
        choice = new List(null, List.IMPLICIT, arr, null);
        choice.addCommand(backCmd);
        
        // Selecting an item fires the Insert command, whose OK type makes the Inserter insert the
        // item.
        choice.setSelectCommand(getInsertCmd());
        
        if(insertListener == null) {
            insertListener = new Inserter() {
                public String get() {
                    return choice.getString(choice.getSelectedIndex());
                }
                public void clear() {
                    choice = null;
                }
            };
        }
        
        choice.setCommandListener(insertListener);
        display.setCurrent(choice);
    }
    
    private void insertNumber() {
        numberToInsert = new TextBox("Input number", null, 1024, TextField.ANY);
        // Starts in digit input mode; TextField.ANY still accepts other characters.
        numberToInsert.setInitialInputMode("IS_LATIN_DIGITS");
        numberToInsert.addCommand(backCmd);
        numberToInsert.addCommand(getInsertCmd());
        
        if(numberInsertListener == null) {
            numberInsertListener = new Inserter() {
                public String get() {
                    return numberToInsert.getString();
                }
                public void clear() {
                    numberToInsert = null;
                }
            };
        }
        
        numberToInsert.setCommandListener(numberInsertListener);
        display.setCurrent(numberToInsert);
    }
    
    private static final int[] colors = { 0xff0000, 0x00ff00, 0x0000ff };
    private static final String[] keywords = { "plot", "def", "let", "cond", "switch", "default" };
    private static final String[] operators = { ",", "(", ")", "{", "}", "+", "-", "*", "/", "^", "." };
    
    /**
     * Returns true when the statement was handled here and false when the caller should evaluate
     * it as an expression. A Function result is added to the table, replacing one with the same
     * name and argument count.
     */
    private boolean tryEvaluate(Object obj) throws Exception {
        if(obj instanceof Function) {
            Function f = (Function) obj;
            alert("Added " + f.getName() + " to list of functions", AlertType.INFO);
            ftbl.add(f);
            return true;
        }
        if(obj instanceof Vector) {
            Vector v = (Vector) obj;
            Object head = v.elementAt(0);
            if(head instanceof FunctionWithContext) {
                // The result is discarded and the call runs only for its effect; the message shows
                // the printed call followed by " OK".
                Expression.evaluate(v, vars);
                alert(Expression.toString(v) + " OK", AlertType.INFO);
                return true;
            }
            // plot statement: remaining elements are the functions to draw
            if((head instanceof Token) && (((Token) head).type == 19)) {
                for(int i = 1; i < v.size(); i++)
                    functions.addElement(v.elementAt(i));
                display.setCurrent(plotCanvas);
                return true;
            }
        }
        return false;
    }

    
    private void evaluate() {
        try {
            // Parse and evaluation errors alike end in the catch below and show the exception
            // message in an alert.
            Object tree = ParserTokenizer.parseStatement(text.getString(), ftbl, vars);
            if(!tryEvaluate(tree)) {
                Object out = Expression.evaluate(tree, vars);
                text.setString(out.toString());
                // Showing the editor again makes the host redraw it with the result.
                display.setCurrent(text);
            }
        } catch(Exception e) {
            alert(e.getMessage(), AlertType.ERROR);
        }
    }
    
    /**
     * Errors get the title "Error" and other kinds get none. The alert stays until dismissed, then
     * the screen that was current returns.
     */
    private void alert(String s, AlertType alertType) {
        String title;
        if(alertType == AlertType.ERROR) title = "Error"; else title = null;
        Alert a = new Alert(title, s, null, alertType);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a, display.getCurrent());
    }
    
    
    public void startApp() {
        // The Display is only taken here, so commands that use display work only after startApp.
        display = Display.getDisplay(this);
        display.setCurrent(text);
    }

    /**
     * Nothing is done on pause or destroy.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }
    
    /**
     * Gives Plotter the two axes, whose bounds come from vars.
     */
    private final Plotter.Window wnd = new Plotter.Window() {
        public Axis getX() { return x; }
        public Axis getY() { return y; }
    };
    
    /**
     * Reports the canvas size in pixels and forwards drawing to currentGraphics while it is set.
     */
    private final Plotter.Display dpy = new Plotter.Display() {
        public int getPixelHeight() {
            return plotCanvas.getHeight();
        }

        public int getPixelWidth() {
            return plotCanvas.getWidth();
        }

        public void putLine(int x, int y, int x1, int y1) {
            if(currentGraphics != null)
                currentGraphics.drawLine(x, y, x1, y1);
        }

        public void putPixel(int x, int y) {
            // A zero-length line marks a single pixel.
            if(currentGraphics != null)
                currentGraphics.drawLine(x, y, x, y);
        }
    };
}
