/*
 * Runs statements through the whole calculator, from text to value: arithmetic, let, cond and
 * switch, error messages, functions made with def, and plot statements. JUnit makes a new instance
 * for each test, so each test starts with an empty function table and a variable table holding
 * only pi, and its lets and defs do not reach other tests.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * Statements run as GraphingCalcMidlet.evaluate runs them: parsed by ParserTokenizer, then a
 * definition is added to the table, a context call is evaluated for its effect, and anything else
 * is evaluated for its value.
 */
public class CalculatorTest {

    private final FunctionTable ftbl = new FunctionTable();
    private final Hashtable vars = new Hashtable();

    public CalculatorTest() {
        // Seeded here so that "PI" can read it in any case, and so that a parameter named pi can
        // be shown to hide it without changing it.
        vars.put("pi", new Double(Math.PI));
    }

    private Object parse(String statement) throws Exception {
        return ParserTokenizer.parseStatement(statement, ftbl, vars);
    }

    private String run(String statement) throws Exception {
        // The checks run in this order: a definition comes back as a Function and is added to the
        // table; a tree led by a FunctionWithContext, such as let, is evaluated only for its
        // effect and reported as its own text plus " OK"; anything else gives its value.
        Object tree = parse(statement);
        if (tree instanceof Function) {
            ftbl.add((Function) tree);
            return "Added " + ((Function) tree).getName() + " to list of functions";
        }
        if (tree instanceof Vector && ((Vector) tree).elementAt(0) instanceof FunctionWithContext) {
            String shown = Expression.toString(tree) + " OK";
            Expression.evaluate(tree, vars);
            return shown;
        }
        return Expression.evaluate(tree, vars).toString();
    }

    /**
     * fail throws, so the final return is only there to satisfy the compiler.
     */
    private String error(String statement) {
        try {
            run(statement);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail(statement + " was accepted");
        return null;
    }

    @Test
    public void evaluatesExpressions() throws Exception {
        assertEquals("7.0", run("1+2*3"));
        assertEquals("-4.0", run("-(1 + 1) * 2"));
        // -3 + 31 + 0.5 = 28.5, with hex digits after 0x and a number that starts with a point.
        assertEquals("28.5", run("-3 + 0x1F + .5"));
        // max(2, 4) = 4, and PI / pi = 1 because names match in any case.
        assertEquals("4.0", run("max(2, sqrt(16)) * PI / pi"));

        vars.put("x", new Double(3));
        Expression e = new Expression("1 + x * 2", ftbl, vars);
        assertEquals(new Double(7), e.evaluate());
        assertEquals("1.0 + (x * 2.0)", e.toString());
    }

    @Test
    public void letStoresAVariableReadInAnyCase() throws Exception {
        assertEquals("let a = 5.0 OK", run("let a = 5"));
        assertEquals("10.0", run("A*2"));
        run("LET B = a + 1");
        assertEquals("6.0", run("b"));
    }

    @Test
    public void condAndSwitchPickTheirCase() throws Exception {
        run("let a = 5");
        run("let z = 0");
        // a - 5 and z are both 0, so neither first case is chosen and default gives 1 + 2; switch
        // matches 5 to a for 1 + 1, while 4 against a = 5 falls to default for 1 + 20.
        assertEquals("3.0", run("1 + cond { a - 5 : 1 default : 2 }"));
        assertEquals("3.0", run("1 + cond { z : 1 default : 2 }"));
        assertEquals("2.0", run("1 + switch a { 5 : 1 default : 0 }"));
        assertEquals("21.0", run("1 + switch 4 { a : 10 default : 20 }"));
    }

    @Test
    public void mistakesAreReported() {
        assertTrue(error("2 $ 3").indexOf('$') >= 0);
        // The parser stops after 1 and reports the leftover token.
        assertEquals("Expected eof; got 2", error("1 2"));
        assertEquals("1.5.2 is not a number", error("1.5.2"));
        assertEquals("Could not get ``foo''", error("foo + 1"));
        assertEquals("Wrong number of args for sin", error("sin(1, 2)"));
    }

    @Test
    public void defAddsAFunctionThatLaterStatementsCall() throws Exception {
        assertEquals("Added f to list of functions", run("def f(x, y) = x * y + 1"));
        // The name was written in lower case, so this passes only if the table matches names in
        // any case.
        assertTrue(ftbl.containsFunction("F"));
        assertEquals("13.0", run("f(3, 4)"));
        assertEquals("Added k to list of functions", run("def k() = 4"));
        assertEquals("4.0", run("k()"));
    }

    @Test
    public void userFunctionReadsGlobalsAtCallTime() throws Exception {
        run("let a = 1");
        run("def g(x) = x^2 + a");
        run("def h(x) = g(x)");
        run("def r() = h(3)");
        // r() = h(3) = g(3) = 9 + 1. After a becomes 2 both give 11, even through two calls,
        // because a is read at each call.
        assertEquals("10.0", run("r()"));
        run("let a = 2");
        assertEquals("11.0", run("g(3)"));
        assertEquals("11.0", run("r()"));
    }

    @Test
    public void parameterHidesAVariableWithoutChangingIt() throws Exception {
        run("def f(pi) = pi * 2");
        // f(1) = 1 * 2 binds pi only in the call's copy of the table.
        assertEquals("2.0", run("f(1)"));
        assertEquals(String.valueOf(Math.PI), run("pi"));
    }

    @Test
    public void plotStatementHoldsItsFunctions() throws Exception {
        Vector plot = (Vector) parse("plot sin, h(x) = x/2");
        // Element 0 is the plot keyword token, and the functions follow in order.
        assertEquals(19, ((Token) plot.elementAt(0)).type);
        assertSame(ftbl.getFunction("sin", 1), plot.elementAt(1));
        Function h = (Function) plot.elementAt(2);
        assertTrue(h instanceof UserFunction);
        // An inline definition works as a one-argument function: h(6) = 6 / 2.
        assertEquals(3.0, h.call(new Object[] { new Double(6) }), 0);
        assertEquals("Expected func or id; got eof", error("plot sin,"));
    }
}
