/*
 * Keeps a case-insensitive registry of functions keyed by name and argument count, so one name can
 * have several arities. Names are lowercased on both add and lookup. A second table records each
 * distinct name for listing and membership checks. Every new table starts with twelve built-in
 * functions that are created once, when the class loads, and are shared by all tables.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class FunctionTable {

    /**
     * Keys are the lowercase name, "@", and the argument count, so sin taking one argument is
     * "sin@1". Adding a function with the same name and count replaces the earlier one.
     */
    private Hashtable tbl = new Hashtable();
    /**
     * Used as a set: each lowercase name maps to itself, once per name whatever its arities.
     */
    private Hashtable unique = new Hashtable();
    
    public FunctionTable() {
        // The static array is null when building the built-ins failed, and the table then starts
        // empty.
        if(standardFunctions != null) {
            for(int i = 0; i < standardFunctions.length; i++)
                add(standardFunctions[i]);
        }
    }
    
    /**
     * Returns null unless a function has that name with exactly that count: ("MAX", 2) finds max,
     * while ("max", 3) finds nothing.
     */
    public Function getFunction(String name, int argCount) {
        return (Function) tbl.get(name.toLowerCase() + "@" + argCount);
    }
    
    public void add(Function f) {
        String lowerCaseName = f.getName().toLowerCase();
        tbl.put(lowerCaseName + "@" + f.getArgCount(), f);
        unique.put(lowerCaseName, lowerCaseName);
    }
    
    public boolean containsFunction(String name) {
        return unique.get(name.toLowerCase()) != null;
    }
    
    public String[] getFunctionNames() {
        // An empty table yields null rather than an empty array; the order follows Hashtable
        // enumeration, not insertion.
        if(unique.size() == 0)
            return null;
        String[] a = new String[unique.size()];
        int q = 0;
        Enumeration em = unique.keys();
        while(em.hasMoreElements())
            a[q++] = (String) em.nextElement();
        return a;
    }
    
    /**
     * Each built-in casts its arguments to Double, so callers must pass Double objects, as
     * Expression.evaluate does; any other type throws ClassCastException. The array is sized for
     * the twelve entries below.
     */
    private static Function[] getStandardFunctions() throws Exception {
        Function[] fs = new Function[12];
        int q = 0;
        fs[q++] = new Function() {
            public String getName() { return "sin"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.sin(((Double) arg[0]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "cos"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.cos(((Double) arg[0]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "tan"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.tan(((Double) arg[0]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            // The mixed-case name is lowercased when added, so lookups match "toradians" in any
            // case.
            public String getName() { return "toRadians"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.toRadians(((Double) arg[0]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "toDegrees"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.toDegrees(((Double) arg[0]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "sqrt"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.sqrt(((Double) arg[0]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "ceil"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.ceil(((Double) arg[0]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "floor"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.floor(((Double) arg[0]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "abs"; }
            public int getArgCount() { return 1; }
            public double call(Object[] arg) {
                return Math.abs(((Double) arg[0]).doubleValue());
            }
        };
        // This and the next two entries take two arguments and are keyed with "@2".
        fs[q++] = new Function() {
            public String getName() { return "min"; }
            public int getArgCount() { return 2; }
            public double call(Object[] arg) {
                return Math.min(((Double) arg[0]).doubleValue(), ((Double) arg[1]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "max"; }
            public int getArgCount() { return 2; }
            public double call(Object[] arg) {
                return Math.max(((Double) arg[0]).doubleValue(), ((Double) arg[1]).doubleValue());
            }
        };
        fs[q++] = new Function() {
            public String getName() { return "pow"; }
            public int getArgCount() { return 2; }
            public double call(Object[] arg) {
                return Pow.pow(((Double) arg[0]).doubleValue(), ((Double) arg[1]).doubleValue());
            }
        };
        return fs;
    }
    
    private static Function[] getStdFuncs() {
        // Any exception while building becomes null, which the constructor treats as having no
        // built-ins.
        try {
            return getStandardFunctions();
        } catch(Exception e) {
            return null;
        }
    }
    
    private static final Function[] standardFunctions;
    
    static {
        // Runs once at class loading, so all tables share the same Function objects.
        standardFunctions = getStdFuncs();
    }
}
