/*
 * Numeric function that receives the variable table along with its arguments.
 */
import java.util.Hashtable;

public interface FunctionWithContext {
    public double call(Hashtable ctx, Object[] args) throws Exception;
}
