/*
 * Holds a parsed expression tree and evaluates or prints it recursively. A Vector node has its
 * callee first and its argument subtrees after it, an identifier Token is looked up in the
 * variable table, and any other object is a literal value. Function callees get their arguments
 * evaluated first, while FunctionWithContext callees get the raw subtrees plus the table. Both
 * kinds of result are wrapped in a Double.
 */
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

public class Expression {

    private Object tree;
    /**
     * Stays null when built from a tree alone; evaluate() passes it on unchanged.
     */
    private Hashtable vars;
    
    public Expression(Object tree) {
        this.tree = tree;
    }
    
    public Expression(Reader inp, FunctionTable ftbl, Hashtable vars) throws Exception {
        this.vars = vars;
        tree = ParserTokenizer.parseExpression(inp, ftbl, vars);
    }
    
    public Expression(String inp, FunctionTable ftbl, Hashtable vars) throws Exception {
        this.vars = vars;
        tree = ParserTokenizer.parseExpression(inp, ftbl, vars);
    }
    
    public Object evaluate() throws Exception {
        return evaluate(tree, vars);
    }
    
    /**
     * Example: node [sin, identifier Token x] with x mapped to 0.0 evaluates the token to 0.0,
     * calls sin, and returns a Double of 0.0.
     */
    public static Object evaluate(Object tree, Hashtable vars) throws Exception {
        if(tree instanceof Vector) {            
            Vector v = (Vector) tree;
            Object callee = v.elementAt(0);
            Object[] params = null;
            int n = v.size() - 1;
            // A call with no arguments hands the callee null, not an empty array.
            if(n != 0)
                params= new Object[n];

            if(callee instanceof Function) {
                Function f = (Function) callee;
                for(int i = 0; i < n; i++)
                    params[i] = evaluate(v.elementAt(i + 1), vars);
                return new Double(f.call(params));
            }
            else if(callee instanceof FunctionWithContext) {
                FunctionWithContext f = (FunctionWithContext) callee;
                for(int i = 0; i < n; i++)
                    params[i] = v.elementAt(i + 1);
                return new Double(f.call(vars, params));
            }
            else
                throw new Exception();
        }
        else if(tree instanceof Token) {
            Token tk = (Token) tree;
            // only identifier tokens can be looked up as variables
            if(tk.type == 1) {
                // Names are lowercased before lookup, so table keys must be lowercase: "PI" finds
                // "pi".
                Object res = vars.get(tk.string.toLowerCase());
                if(res == null)
                    throw new Exception("Could not get ``" + tk.string + "''");
                else
                    return res;
            }
            else
                throw new Exception();
        }
        else
            return tree;
    }
    
    public String toString() {
        String s = toString(tree);
        // Drops one outer pair of parentheses, e.g. "(a+b)" becomes "a+b".
        if(s.charAt(0) == '(')
            return s.substring(1, s.length() - 1);
        else
            return s;
    }
    
    public static String toString(Object tree) {
        if(tree instanceof Vector) {
            Vector v = (Vector) tree;
            Object callee = v.elementAt(0);
            String name = null, params[] = null;
            // An ArgPrinter formats its own already printed arguments; other callees print as
            // name(arg, arg), e.g. max(1.0, 2.0).
            if(callee instanceof ArgPrinter) {
                if(v.size() == 1)
                    params = null;
                else
                    params = new String[v.size() - 1];
                
                for(int i = 0; i < params.length; i++)
                    params[i] = toString(v.elementAt(i + 1));
                return ((ArgPrinter) callee).toString(params);
            }
            else if(callee instanceof Function) {
                Function f = (Function) callee;
                name = f.getName();
            }
            else
                name = callee.toString();

            // Set after the first argument, so ", " is written only between arguments.
            boolean first = false;
            StringBuffer sb = new StringBuffer();
            sb.append(name); sb.append('(');
            for(int i = 1; i < v.size(); i++){
                if(first) sb.append(", "); else first = true;
                sb.append(toString(v.elementAt(i)));
            }
            sb.append(')');
            return sb.toString();
        }
        else if(tree instanceof Token)
            return ((Token) tree).string;
        else
            return tree.toString();
    }
    
    public interface ArgPrinter {
        String toString(String[] arg);
    }
}
