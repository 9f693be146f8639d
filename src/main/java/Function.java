/**
 * Named numeric function; the table keys it by name and argument count.
 */
public interface Function {
    public String getName();
    public int getArgCount();
    public double call(Object[] args) throws Exception;
}
