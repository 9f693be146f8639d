import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A function the user defines with def, or inline in a plot statement: its body is a parse tree
 * that is evaluated with each parameter bound to its argument.
 */
public class UserFunction implements Function {

    private String name;
    private String[] params;
    private Object body;
    /**
     * This table is read again at each call, so a variable changed by let after def is seen.
     */
    private Hashtable vars;
    
    public UserFunction(String name, String[] params, Object body, Hashtable vars) {
        this.name = name;
        this.params = params;
        this.body = body;
        this.vars = vars;
    }
    
    public String getName() {
        return name;
    }
    
    public int getArgCount() {
        return params.length;
    }
    
    /**
     * The parameters are bound in a copy of the shared table as it is now, so they hide variables
     * of the same name without changing them. args is null when there are no parameters.
     */
    public double call(Object[] args) throws Exception {
        Hashtable scope = new Hashtable();
        Enumeration em = vars.keys();
        while(em.hasMoreElements()) {
            Object key = em.nextElement();
            scope.put(key, vars.get(key));
        }
        for(int i = 0; i < params.length; i++)
            scope.put(params[i].toLowerCase(), args[i]);
        // The body must evaluate to a Double.
        return ((Double) Expression.evaluate(body, scope)).doubleValue();
    }
    
    /**
     * True when the body reads a name other than its parameters, itself or through another user
     * function, so a call must not be folded into a constant at parse time.
     */
    public boolean hasUndefinedSymbols() {
        return readsOtherNames(body);
    }
    
    private boolean readsOtherNames(Object tree) {
        if(tree instanceof Vector) {
            Vector v = (Vector) tree;
            for(int i = 0; i < v.size(); i++)
                if(readsOtherNames(v.elementAt(i)))
                    return true;
        }
        else if(tree instanceof UserFunction)
            return ((UserFunction) tree).hasUndefinedSymbols();
        else if(tree instanceof Token && ((Token) tree).type == 1) {
            // Names are compared without case.
            String s = ((Token) tree).string.toLowerCase();
            for(int i = 0; i < params.length; i++)
                if(params[i].toLowerCase().equals(s))
                    return false;
            // Any other identifier counts, even one the table holds, such as pi.
            return true;
        }
        return false;
    }
}
