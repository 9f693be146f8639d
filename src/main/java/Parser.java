/*
 * Recursive-descent parser that turns a token stream into a tree the rest of the program can
 * evaluate. parse() reads the first token and runs the match_ method for its start symbol. Each
 * match_ method uses push and pop to nest a Vector tagged with an Integer symbol code, and calls
 * match to append tokens to it. After the end of input is confirmed, trim walks the raw tree:
 * trim_main removes each tag and dispatches to a per-symbol trim_ method, operator tokens become
 * Function objects and numbers become Doubles, and simplifyConstants folds any node whose
 * arguments are all constant. Subclasses supply tokens through nextToken, and the result is
 * cached, so an instance parses once.
 */
import java.util.Hashtable;
import java.util.Vector;

public abstract class Parser
{
    /**
     * Lookahead token. match compares it with the expected type and then advances; readNext swaps
     * a null from nextToken for the EOF sentinel, so after the first read it is never null.
     */
    private Token current;
    /**
     * Ancestors of elem. push saves the enclosing vector here and pop restores it, so the stack is
     * empty again after the outermost pop. It is set to null once a parse finishes.
     */
    private Vector stack = new Vector();
    /**
     * Vector for the grammar symbol being matched. Index 0 holds its Integer symbol code; the rest
     * are matched tokens and child vectors in input order.
     */
    private Vector elem;
    /**
     * Result of the first parse. Later calls to parse or parseStatement return it unchanged,
     * whatever start symbol they request.
     */
    private Object tree;

    // Our symbols. We don't need many.
    public static final int EXPR = 21;
    /**
     * Symbol codes start at 21, above the token type numbers used here (up to 20), so pretty and
     * print can name either kind from one switch.
     */
    public static final int FACTOR = 22;
    public static final int VALUE = 23;
    public static final int ARGS = 24;
    public static final int VALUE2 = 25;
    public static final int STMT = 26;
    public static final int USERFUNC = 27;

    // The input must not contain this number else
    // we'll have a problem...
    private static final int EOF = -1;
    /**
     * Shared token used in place of a null from nextToken. Its type is EOF, so the final
     * match(EOF, false) in parse succeeds only at the end of input.
     */
    private static Token eof_sentinel = new Token(EOF);

    private FunctionTable functions;
    /**
     * vars is not read while parsing; trim_userfunc passes it to each UserFunction it builds.
     */
    private Hashtable vars;

    public Parser(FunctionTable functions, Hashtable vars)
    {
        this.functions = functions;
        this.vars = vars;
    }

    // Parse the input using the grammar:
    //   expression: factor (+|- expression)
    //   factor: value (*|/ factor
    //   value: NUMBER | IDENTIFER | FUNCTION ( args) | LPAREN expression RPAREN
    //   args: (NUMBER (, NUMBER)* )
    //
    // Build up a tree with trim_xxx. Add a Vector containing numerical
    // that identifies the token type at index 0. When building from children, use 'swap' to move
    // computed children into place.
    //
    // Any time that a Vector is built and the first element is a non-constant Function, don't optimize
    // into a Double.
    public Object parse() throws Exception
    {
        return parse(EXPR);
    }

    public Object parseStatement() throws Exception
    {
        return parse(STMT);
    }

    /**
     * Performs one full pass: primes the lookahead, matches the start symbol, requires end of
     * input, then trims the raw tree into its final form.
     */
    private Object parse(int start_sym) throws Exception
    {
        // The cache has to be returned here because stack is set to null further down, so push
        // could not run a second time.
        if (tree != null) {
            return tree;
        }

        // Initialize
        readNext();

        switch (start_sym)
        {
        case EXPR:
            match_expression();
            break;
        case STMT:
            match_stmt();
            break;
        }
        // Tokens left over after a complete expression or statement make this throw; e.g. input "1
        // 2" fails with Expected eof; got 2.
        match(EOF, false);

        // With balanced push and pop the stack is empty here. elem already holds the root vector,
        // because the root's push had no parent to save.
        if (stack.size() != 0) {
            elem = (Vector) stack.firstElement();
        }
        stack = null; // trash it
        tree = trim(elem);

        return tree;
    }

    public abstract Token nextToken() throws Exception;

    // stmt -> DEF userfunc | LET id = expression | PLOT funclist | expression
    // Note: the matching of userfunc/function will handle multiple term
    // functions without adding extra elements to 'stmt'
    private void match_stmt() throws Exception
    {
        // The STMT vector ends up as [STMT, def, USERFUNC], [STMT, plot, ARGS], [STMT, let, id, =,
        // EXPR] or [STMT, EXPR]; trim_stmt tells these apart by size once the tag is gone.
        push(STMT);

        switch (current.type) {
        case 15: // def
            match(current.type);
            match_userfunc();
            break;
        case 19: // plot
            match(current.type);
            match_funclist();
            break;
        case 18: // let
            match(current.type);
            match(1); // identifier
            match(7); // =
            match_expression();
            break;
        default:
            match_expression(); // anything
        }

        pop();
    }

    /**
     * v has already lost its tag in trim_main, so its size is 1, 2 or 4. A let becomes
     * [let_handler, name, value]; because the name is a String, simplifyConstants never folds it,
     * and the assignment happens only when the tree is evaluated.
     */
    private Object trim_stmt(Vector v) throws Exception
    {
        switch (v.size())
        {
        case 1:
            // plain expression
            return trim(v.elementAt(0));
        case 2:
            switch (((Token) v.elementAt(0)).type) {
            case 15: // def
                return trim(v.elementAt(1));
            case 19: // plot
                // The plot token stays at index 0 and the funclist vector is replaced by its
                // trimmed entries, skipping its ARGS tag, which gives [plot token, Function or
                // UserFunction, ...].
                Vector funclist = (Vector) v.elementAt(1);
                v.removeElementAt(1);
                for (int i = 1; i < funclist.size(); ++i) {
                    v.addElement(trim(funclist.elementAt(i)));
                }
                return v;
            default:
                throw new Exception();
            }
        case 4: // let
            Vector ret = new Vector();
            ret.addElement(let_handler);
            ret.addElement(((Token) v.elementAt(1)).string); // contains name of variable
            ret.addElement(trim(v.elementAt(3))); // recursions
            return ret;
        }
        return null;
    }

    // funclist -> func | func COMMA funclist
    private void match_funclist() throws Exception
    {
        push(ARGS); // ARGS -- ensure not optimized away

        // comma records whether the last entry was followed by a comma. The loop goes on only when
        // the next token could start another entry.
        boolean comma;

        do {
            switch (current.type)
            {
            case 1: // identifier
                // Known names are retagged as function tokens so the shared case below handles
                // them. Any other identifier starts an inline definition such as f(x) = x*x.
                if (functions.containsFunction(current.string)) {
                    current.type = 20;
                } else {
                    match_userfunc();
                    break;
                }
                // fall through on intentional...
            case 20: // function
            {
                // Only a one-argument overload qualifies. The token is consumed without being
                // stored, and the Function object itself goes into the list.
                Function f = functions.getFunction(current.string, 1);
                if (f == null) {
                    throw new Exception("Could not find function ``" +
                                        current.string + "'' with 1 arg");
                }
                match(current.type, false);
                elem.addElement(f);
                break;
            }
            default:
                throw new Exception("Expected func or id; got " + pretty(current));
            }

            comma = (current.type == 6);
            if (comma) {
                match(current.type, false);
            }

        } while (comma && (current.type == 20 ||
                           current.type == 1));

        // Reached when a comma is not followed by an identifier or function, e.g. plot f, followed
        // by end of input.
        if (comma) { // misuse of comma
            throw new Exception("Expected func or id; got " + pretty(current));
        }
        pop();
    }

    // func -> id LPAREN declargs RPAREN EQUAL expression
    private void match_userfunc() throws Exception
    {
        // The raw node is [USERFUNC, id, (, ARGS, ), =, EXPR], which trim_userfunc reads by
        // position once the tag is removed.
        push(USERFUNC);
        match(1); // identifier
        match(2); // (
        match_declargs();
        match(3); // )
        match(7); // =
        match_expression();
        pop();
    }

    private Object trim_userfunc(Vector v) throws Exception
    {
        // 0: id
        // 1: LPAREN
        // 2: ARGS
        // 3: RPAREN
        // 4: EQUAL
        // 5: EXPR

        String id = ((Token) v.elementAt(0)).string;
        Vector decls = (Vector) v.elementAt(2);
        // The body is trimmed before the UserFunction is built, so a constant part such as 2*3 is
        // already folded to 6.0.
        Object body = trim(v.elementAt(5));

        // decls keeps its ARGS tag at index 0, so an empty parameter list gives a zero-length
        // array, and f(x, y) gives {"x", "y"}.
        String[] args = new String[decls.size() - 1];
        for (int i = 0; i < args.length; i++) {
            // skip the symbolic token name
            args[i] = ((Token) decls.elementAt(i + 1)).string;
        }

        // Returned as an object rather than a Vector, so trim does not try to fold it.
        return new UserFunction(id, args, body, vars);
    }

    // declargs -> id (COMMA id)*
    private void match_declargs() throws Exception
    {
        // Only identifiers are stored; commas are consumed with addToElem false. The list is
        // [ARGS, id, id, ...] and is empty when the next token is not an identifier.
        push(ARGS);
        if (current.type == 1) {
            match(current.type);

            while (current.type == 6) {
                match(current.type, false);
                match(1);
            }
        }
        pop();
    }

    // expression: factor (+|- expression)*
    // Trim to factor (+|- factor)*...
    //   expression trims to (+|- factor expression) or factor
    private void match_expression() throws Exception
    {
        // exprnum counts operators. With one operator elem is already [EXPR, factor, op, factor],
        // so regrouping is needed only from two on.
        int exprnum = 0;
        push(EXPR);
        match_factor();
        while (current.type == 5) { // + or -
            match(current.type);
            match_factor();
            ++exprnum;
        }
        if (exprnum > 1) {
            operator_fixup(new Integer(EXPR));
        }
        pop();
    }

    /**
     * Shared by factor and value2. After operator_fixup the tag-stripped vector holds one child or
     * exactly three (left, operator, right); any other size returns null.
     */
    private Object trim_expression(Vector v) throws Exception
    {
        switch (v.size())
        {
        case 1:
            // factor
            return trim(v.elementAt(0));
        case 3:
            // move operator up so that we can recurse
            swap(v, 0, 1);

            // Trimming turns the operator Token into one of the Operator functions and each
            // operand into a Double, Token or nested vector; trim then folds [add_operator, 2.0,
            // 3.0] from 2 + 3 into 5.0.
            for (int i = 0; i < 3; i++) {
                trim_element(v, i);
            }
            return v;
        }
        return null;
    }

    // Changes elem to be grouped in left assoc order. expnum is the
    // number of operators encountered. assume number of terminals
    // is (2 * opnum) + 1.
    private void operator_fixup(Integer type)
    {
        // Take elements 1..elem.size() - 1 and preprend with 'type'
        Vector newVec = new Vector();
        newVec.addElement(type);

        // Homogoneous vector: first element before operator, 2nd after
        newVec.addElement(elem.elementAt(1));
        newVec.addElement(elem.elementAt(2));
        newVec.addElement(elem.elementAt(3));

        // Worked case: [EXPR, a, +, b, -, c] first gives [EXPR, a, +, b]. The loop reads - and c
        // at indices 4 and 5, since i also advances inside the body, and wraps the result as
        // [EXPR, [EXPR, a, +, b], -, c], which is (a + b) - c.
        for (int i = 4; i < elem.size(); ++i) {
            Vector newnewVec = new Vector();
            newnewVec.addElement(type);
            newnewVec.addElement(newVec);

            newnewVec.addElement(elem.elementAt(i++));
            newnewVec.addElement(elem.elementAt(i));

            // Set for the next iteration
            newVec = newnewVec;
        }
        // elem is refilled in place rather than replaced, because its parent vector already holds
        // a reference to this same object.
        elem.removeAllElements();
        for (int i = 0; i < newVec.size(); ++i) {
            elem.addElement(newVec.elementAt(i));
        }
    }

    // factor: value (*|/ factor)*
    private void match_factor() throws Exception
    {
        int exprnum = 0;
        push(FACTOR);
        match_value2();
        // Same shape as match_expression one level down, so * and / bind tighter than + and -, and
        // runs of them group to the left.
        while (current.type == 4) { // * or /
            match(4);
            match_value2();
            ++exprnum;
        }
        if (exprnum > 1) {
            operator_fixup(new Integer(FACTOR));
        }
        pop();
    }

    private Object trim_factor(Vector v) throws Exception
    {
        return trim_expression(v);
    }

    // value2: value (^ value2)*
    private void match_value2() throws Exception
    {
        int exprnum = 0;
        // Runs of ^ are regrouped by operator_fixup as well, so 2^3^2 is read as (2^3)^2.
        push(VALUE2);
        match_value();
        while (current.type == 17) { // power
            match(17);
            match_value();
            ++exprnum;
        }
        if (exprnum > 1) {
            operator_fixup(new Integer(VALUE2));
        }
        pop();
    }

    // value: NUMBER | IDENTIFIER | LPAREN expression RPAREN
    private void match_value() throws Exception
    {
        // The size of the tag-stripped VALUE vector tells trim_value the form: 1 for a number or
        // plain identifier, 2 for a sign, 3 for parentheses, 4 for a call or cond, 5 for switch.
        push(VALUE);
        switch (current.type)
        {
        case 0: // number
            match(current.type);
            break;
        case 1: // identifier
            // The token itself is retagged to 20, so later stages see a function token, not an
            // identifier.
            if (functions.containsFunction(current.string)) {
                current.type = 20;
            } else {
                match(current.type);
                break;
            }
            // fall through on purpose
        case 20: // function
            match(current.type);
            match(2);
            match_args();
            match(3);
            break;
        case 2: // (
            match(current.type);
            match_expression();
            match(3);
            break;
        case 5: // +/-
            match(current.type);
            // A sign applies to a whole value2, so -2^2 is read as -(2^2).
            match_value2();
            break;
        case 13: // switch
            match(current.type);
            match_expression(); // switch argument
            // Braces are stored, so switch yields [switch, EXPR, {, ARGS, }] and cond yields
            // [cond, {, ARGS, }]; the cond form shares the four-element layout of a call.
            match(9);
            match_switchargs();
            match(10);
            break;
        case 14: // cond
            match(current.type);
            match(9);
            match_switchargs();
            match(10);
            break;
        default:
            throw new Exception("expected " + pretty(0) + ", " +
                                pretty(1) + ", " +
                                pretty(20) + "," +
                                pretty(14) + ", or " +
                                pretty(13) +
                                "; got " + pretty(current));
        }
        pop();
    }

    private Object trim_value(Vector args) throws Exception
    {
        switch (args.size())
        {
        case 1:
            // number | identifier
            return trim(args.elementAt(0));
        case 2:
            // unary operator
            Token s = (Token) args.elementAt(0);
            Object value = trim(args.elementAt(1));

            if (s.string.equals("+")) {
                return value;
            } else if (s.string.equals("-")) {
                // -3 folds to -3.0 here. A non-constant operand such as x becomes [mul_operator,
                // -1.0, x] instead.
                if (value instanceof Double) {
                    return new Double(-1.0 * ((Double) value).doubleValue());
                } else {
                    Vector mulVec = new Vector(3);
                    mulVec.addElement(mul_operator);
                    mulVec.addElement(new Double(-1));
                    mulVec.addElement(value);
                    return mulVec;
                }
            } else {
                throw new Exception();
            }
        case 3: // LPAREN EXPR RPAREN
            return trim(args.elementAt(1));
        case 4:
        {
            // FUNCTION LPAREN ARGS RPAREN
            Vector fargs = (Vector) args.elementAt(2);

            Token ftok = (Token) args.elementAt(0);
            Object v = null;
            switch (ftok.type) {
            case 20: // function
            {
                // fargs still carries its ARGS tag at index 0, so size()-1 is the argument count
                // used to pick the overload. That slot is then overwritten with the callee, giving
                // [callee, arg1, ...].
                Function f = functions.getFunction(ftok.string, fargs.size()-1);
                if (f == null) {
                    throw new Exception("Wrong number of args for " + ftok.string);
                }
                v = f;
                break;
            }
            case 14: // cond
                // cond's pairs sit in the same ARGS vector, so the node becomes [cond_handler, c1,
                // v1, ..., default, vd].
                v = cond_handler;
                break;
            default:
                throw new Exception();
            }

            fargs.setElementAt(v, 0);
            for (int i = 1; i < fargs.size(); i++) {
                trim_element(fargs, i);
            }
            return fargs;
        }
        case 5:
        {
            // SWITCH EXPRESSION LBRACE SWITCHARGS RBRACE
            Vector switchargs = (Vector) args.elementAt(3);
            // The subject goes at index 1, ahead of the case pairs, as switch_handler expects. The
            // default token passes through trim unchanged and is recognised at evaluation by
            // isDefaultToken.
            Vector newargs = new Vector();
            newargs.addElement(switch_handler);
            newargs.addElement(trim(args.elementAt(1))); // first arg is expression
            for (int i = 1; i < switchargs.size(); ++i) {
                // subsequent args are SWITCHARGSs
                newargs.addElement(trim(switchargs.elementAt(i)));
            }
            return newargs;
        }
        }
        throw new Exception();
    }

    private Object trim_value2(Vector v) throws Exception
    {
        return trim_expression(v);
    }

    // switchargs -> [expression COLON expression]... default COLON expression
    // Note: the "default" case must be last in the list else it is
    // a syntax error
    private void match_switchargs() throws Exception
    {
        // Colons are not stored but the default token is, so pairs keep their positions: [ARGS,
        // c1, v1, ..., default, vd]. Reaching end of input without default fails inside
        // match_expression.
        push(ARGS);
        while (current.type != 16) { // default
            match_expression();
            match(8, false); // :
            match_expression();
        }
        // while loop ends only once on "default"
        match(16);
        match(8, false);
        match_expression();
        pop();
    }

    // args -> expression (COMMA expression)*
    private void match_args() throws Exception
    {
        // An immediate ) gives an empty [ARGS], i.e. a call with zero arguments; commas are not
        // stored.
        push(ARGS);
        if (current.type != 3) {
            match_expression();
            while (current.type == 6) {
                match(current.type, false);
                match_expression();
            }
        }
        pop();
    }

    /**
     * Strips the symbol tag from a raw vector in place before dispatching, so each node is trimmed
     * once. Operator tokens become Functions and number tokens become Doubles; other tokens, such
     * as identifiers and default, are returned as they are.
     */
    private Object trim_main(Object node) throws Exception
    {
        if (node == null) {
            return node; // linetype returns nothing
        } else if (node instanceof Vector) {
            Vector v = (Vector) node;
            int type = ((Integer) v.elementAt(0)).intValue();
            v.removeElementAt(0); // processed
            switch (type)
            {
            case EXPR:
                return trim_expression(v);
            case FACTOR:
                return trim_factor(v);
            case VALUE:
                return trim_value(v);
            case VALUE2:
                return trim_value2(v);
            case USERFUNC:
                return trim_userfunc(v);
            case STMT:
                return trim_stmt(v);
            }
        } else if (node instanceof Token) {
            Token tkn = (Token) node;
            switch (tkn.type)
            {
            case 4: // * or /
            case 5: // + or -
                if (tkn.string.equals("+")) {
                    return add_operator;
                } else if (tkn.string.equals("-")) {
                    return sub_operator;
                } else if (tkn.string.equals("*")) {
                    return mul_operator;
                } else if (tkn.string.equals("/")) {
                    return div_operator;
                } else {
                    throw new Exception();
                }
            case 17: // power
                // ^ maps to the table's two-argument pow rather than to an Operator.
                return functions.getFunction("pow", 2);
            case 0: // number
            {
                double arg;
                try {
                    // A 0x or 0X prefix is read as a base-16 integer, e.g. 0x1F gives 31.0.
                    // Anything else goes to Double.parseDouble, e.g. 2.5e3 gives 2500.0. Either
                    // failure is rethrown with the offending text.
                    if (tkn.string.length() >= 2 &&
                        tkn.string.charAt(0) == '0' &&
                        (tkn.string.charAt(1) == 'x' ||
                         tkn.string.charAt(1) == 'X'))
                    {
                        arg = Integer.parseInt(tkn.string.substring(2), 16);
                    } else {
                        arg = Double.parseDouble(tkn.string);
                    }
                } catch(NumberFormatException e) {
                    throw new Exception(tkn.string + " is not a number");
                }
                return new Double(arg);
            }
            default:
                // EQUALS, COMMA, LPAREN, RPAREN, IDENTIFIER, FUNCTION
                return tkn;
            }
        }
        return node;
    }

    /**
     * Binary arithmetic callee. getArgCount reports two, and toString renders infix in
     * parentheses, e.g. add_operator with {"a", "b"} prints (a + b).
     */
    private abstract static class Operator
        implements Function, Expression.ArgPrinter
    {
        public int getArgCount() {
            return 2;
        }
        public String toString(String[] args) {
            StringBuffer buf = new StringBuffer();
            buf.append("(");
            buf.append(args[0]);
            buf.append(" ");
            buf.append(getName());
            buf.append(" ");
            buf.append(args[1]);
            buf.append(")");
            return buf.toString();
        }
    }

    private static final Function add_operator = new Operator() {
        public String getName() {
            return "+";
        }
        // Both arguments are cast to Double, so they must arrive as already evaluated numbers.
        public double call(Object[] args) throws Exception {
            return ((Double) args[0]).doubleValue() +
                ((Double) args[1]).doubleValue();
        }
    };

    private static final Function sub_operator = new Operator() {
        public String getName() {
            return "-";
        }
        public double call(Object[] args) throws Exception {
            return ((Double) args[0]).doubleValue() -
                ((Double) args[1]).doubleValue();
        }
    };

    private static final Function mul_operator = new Operator() {
        public String getName() {
            return "*";
        }
        public double call(Object[] args) throws Exception {
            return ((Double) args[0]).doubleValue() *
                ((Double) args[1]).doubleValue();
        }
    };

    private static final Function div_operator = new Operator() {
        public String getName() {
            return "/";
        }
        public double call(Object[] args) throws Exception {
            // Division by zero follows double arithmetic and yields infinity or NaN rather than an
            // exception.
            return ((Double) args[0]).doubleValue() /
                ((Double) args[1]).doubleValue();
        }
    };

    /**
     * Pairs context-aware calling with custom printing for the cond, switch and let constructs
     * below.
     */
    private interface Handler extends FunctionWithContext, Expression.ArgPrinter {}

    private static final FunctionWithContext cond_handler = new Handler() {
        // Conditions are evaluated in order, and only the first nonzero one has its value
        // evaluated; e.g. {x, 10, default, 20} with x = 0 returns 20. If nothing matches, it
        // throws.
        public double call(Hashtable vars, Object[] args) throws Exception {
            for (int i = 0; i < args.length; i+=2) {
                // even args are the conditions
                // odd are the values

                // -- the "default" token always matches; any other Token is a variable
                Object arg = args[i];
                Object val;
                if (isDefaultToken(arg)) {
                    val = new Double(1);
                } else {
                    val = Expression.evaluate(arg, vars);
                }

                if (((Double) val).doubleValue() != 0) {
                    val = Expression.evaluate(args[i+1], vars);
                    return ((Double) val).doubleValue();
                }
            }
            // Fall through: no value found
            throw new Exception("No value found");
        }

        public String toString(String[] args) {
            StringBuffer ret = new StringBuffer();
            ret.append("cond { ");
            for (int i = 0; i < args.length; i+=2) {
                ret.append(args[i]);
                ret.append(" : ");
                ret.append(args[i+1]);
                ret.append(' ');
            }
            ret.append('}');
            return ret.toString();
        }
    };

    private static final FunctionWithContext switch_handler = new Handler() {
        public double call(Hashtable vars, Object[] args) throws Exception {
            // Process the condition: the subject is evaluated once, before the cases
            Object cond = Expression.evaluate(args[0], vars);
            // Example: switch 2 { 1 : 10 2 : 20 default : 0 } arrives as {2.0, 1.0, 10.0, 2.0,
            // 20.0, default, 0.0}, and the second case matches, giving 20.
            for (int i = 1; i < args.length; i+=2) {
                // odd args are the cases
                // the following even ones are the values

                // -- the "default" token always matches; any other Token is a variable
                Object arg = args[i];
                Object val;
                if (isDefaultToken(arg)) {
                    val = cond;
                } else {
                    val = Expression.evaluate(arg, vars);
                }

                // Double.equals compares exact bit patterns, so NaN matches NaN and 0.0 does not
                // match -0.0. Because default sets val to cond, it always matches.
                if (cond.equals(val)) {
                    val = Expression.evaluate(args[i+1], vars);
                    return ((Double) val).doubleValue();
                }
            }
            // Fall through: no value found
            throw new Exception("No value found");
        }

        public String toString(String[] args) {
            StringBuffer ret = new StringBuffer();
            ret.append("switch " + args[0] + " { ");
            for (int i = 1; i < args.length; i+=2) {
                ret.append(args[i]);
                ret.append(" : ");
                ret.append(args[i+1]);
                ret.append(' ');
            }
            ret.append('}');
            return ret.toString();
        }
    };

    private static final FunctionWithContext let_handler = new Handler() {
        public double call(Hashtable vars, Object[] args) throws Exception {
            String string = (String) args[0];
            Object val = Expression.evaluate(args[1], vars);
            // Names are stored in lower case, so let X = 1 and let x = 1 set the same entry. The
            // value is also returned as the statement's result.
            vars.put(string.toLowerCase(), val);
            return ((Double) val).doubleValue();
        }

        public String toString(String[] args) {
            return "let " + args[0] + " = " + args[1];
        }
    };

    /**
     * Each trimmed node passes through here, so folding works bottom-up: children are folded
     * during their parent's trim step, before the parent itself is examined.
     */
    private Object trim(Object node) throws Exception
    {
        node = trim_main(node);

        if (node instanceof Vector) {
            node = simplifyConstants((Vector) node);
        }

        return node;
    }

    private static boolean isDefaultToken(Object node)
    {
        if (node instanceof Token) {
            return ((Token) node).type == 16; // default
        }
        return false;
    }

    /**
     * Returns vec after releasing spare capacity, since unfolded vectors are kept for evaluation.
     */
    private static Vector trimToSize(Vector vec)
    {
        vec.trimToSize();
        return vec;
    }

    // For all but the vector declaring the UserFunction case, if
    // every element (except the first one) is a Double, then
    // return a Double instead of the vector.
    private Object simplifyConstants(Vector vec) throws Exception
    {
        Object o = vec.elementAt(0);

        // A lone callee such as a zero-argument call [f] is left as it is and not called here.
        if (vec.size() == 1) {
            return trimToSize(vec);
        } else if (o instanceof UserFunction) {
            // A UserFunction callee is folded only once its body has no undefined symbols.
            if (((UserFunction) o).hasUndefinedSymbols()) {
                return trimToSize(vec);
            }
        }

        Object[] elements = new Object[vec.size() - 1];
        for (int i = 1; i < vec.size(); ++i) {
            Object element = vec.elementAt(i);
            // The default token counts as constant, so a cond or switch whose other parts are all
            // Doubles is still handed to its handler here.
            if (element instanceof Double || isDefaultToken(element)) {
                elements[i - 1] = element;
            } else {
                return trimToSize(vec);
            }
        }

        // Function is checked before FunctionWithContext; any other callee type is rejected with
        // an exception.
        if (o instanceof Function) {
            Function f = (Function) o;
            return new Double(f.call(elements));
        } else if (o instanceof FunctionWithContext) {
            // No need for a cloned table since no vars will be set
            FunctionWithContext f = (FunctionWithContext) o;
            return new Double(f.call(new Hashtable(), elements));
        } else {
            throw new Exception();
        }
    }

    // Calls the handler for index i. If return is different then make
    // the change in 'v'
    private void trim_element(Vector v, int i) throws Exception
    {
        // Writes back only when trim produced a different object, e.g. a Token turned into a
        // Double, or a child vector folded.
        Object val = v.elementAt(i);
        val = trim(val);
        if (val != v.elementAt(i)) {
            v.setElementAt(val, i);
        }
    }

    private static void swap(Vector v, int i1, int i2)
    {
        Object tmp = v.elementAt(i1);
        v.setElementAt(v.elementAt(i2), i1);
        v.setElementAt(tmp, i2);
    }

    /**
     * On a mismatch it throws with both names from pretty, e.g. Expected ); got eof. With
     * addToElem false the token is consumed without being stored, which is how commas and colons
     * are dropped.
     */
    private void match(int type, boolean addToElem) throws Exception
    {
        if (current.type != type) {
            throw new Exception("Expected " + pretty(type) +
                                "; got " + pretty(current));
        }
        if (addToElem) {
            elem.addElement(current);
        }
        readNext();
    }

    private void match(int type) throws Exception
    {
        match(type, true);
    }

    private void readNext() throws Exception
    {
        current = nextToken();
        if (current == null) {
            current = eof_sentinel;
        }
    }

    private boolean isFunction(String s)
    {
        // Unused; always reports false.
        return false;
    }

    /**
     * The new vector is linked into its parent at once, so later changes to it, including
     * operator_fixup's in-place refill, show in the tree. The outermost push finds elem null and
     * saves nothing, which makes its vector the root.
     */
    private void push(int symbol)
    {
        Vector pushvec = new Vector();
        pushvec.addElement(new Integer(symbol));

        if (elem != null) {
            stack.addElement(elem);
            elem.addElement(pushvec);
        }
        elem = pushvec;
    }

    private void pop()
    {
        // valid but does nothing
        if (stack.size() >= 1) {
            // Popping the root leaves elem pointing at it, since nothing was saved for it.
            elem = (Vector) stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
        }
    }

    /**
     * Dumps a tree in nested parenthesised form: symbol codes by name, parenthesis tokens as
     * LPAREN and RPAREN, functions by getName.
     */
    private static void print(Object node)
    {
        if (node instanceof Vector) {
            Vector vec = (Vector) node;
            boolean first = true;
            System.out.print("(");
            for (int i = 0; i < vec.size(); i++) {
                Object o = vec.elementAt(i);
                if (!first) {
                    System.out.print(' ');
                } else {
                    first = false;
                }
                print(o);
            }
            System.out.print(")");
        } else if (node instanceof Integer) {
            Integer i = (Integer) node;
            System.out.print(pretty(i.intValue()));
        } else if (node instanceof Token) {
            Token tkn = (Token) node;
            if (tkn.type == 2) {
                System.out.print("LPAREN");
            } else if (tkn.type == 3) {
                System.out.print("RPAREN");
            } else {
                System.out.print(pretty(tkn));
            }
        } else if (node instanceof Function) {
            Function fcn = (Function) node;
            System.out.print(fcn.getName());
        } else {
            System.out.print(node);
        }
    }

    /**
     * Names a token type or symbol code for error messages; codes not listed give unknown.
     */
    private static String pretty(int type)
    {
        switch (type)
        {
        case EOF:
            return "eof";
        case 0:
            return "number";
        case 2:
            return "(";
        case 3:
            return ")";
        case 5:
            return "+ or -";
        case 4:
            return "* or /";
        case 7:
            return "=";
        case 1:
            return "identifier";
        case 20:
            return "function";
        case 9:
            return "{";
        case 10:
            return "}";
        case 13:
            return "switch";
        case 14:
            return "cond";
        case 6:
            return ",";
        case 8:
            return ":";
        case 16:
            return "default";
        case 15:
            return "def";
        case 18:
            return "let";
        case 11:
            return "<";
        case 12:
            return ">";
        case EXPR:
            return "expression";
        case FACTOR:
            return "factor";
        case VALUE:
            return "value";
        case ARGS:
            return "args";
        case VALUE2:
            return "value2";
        case 19:
            return "plot";
        case STMT:
            return "stmt";
        case USERFUNC:
            return "userfunc";
        default:
            return "unknown";
        }
    }

    /**
     * Prefers the token's own text and falls back to the type name when the text is null or empty;
     * a null token reads as eof.
     */
    private static String pretty(Token tkn)
    {
        if (tkn == null || tkn.type == EOF) {
            return pretty(EOF);
        } else if (tkn.string == null || tkn.string.length() == 0) {
            return pretty(tkn.type);
        } else {
            return tkn.string;
        }
    }
}
