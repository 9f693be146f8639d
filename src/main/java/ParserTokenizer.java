/*
 * Connects a character-driven Tokenizer to a Parser that pulls tokens on demand. The Tokenizer
 * appends each token it emits to a singly linked queue. The Parser's nextToken feeds characters
 * from the reader into the Tokenizer one at a time until a token is queued or the input ends. At
 * the end of input the scanner is told to finish, the reader is closed and cleared, and null is
 * returned from then on, which Parser turns into its EOF token. Each static entry point builds a
 * fresh instance per call.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public class ParserTokenizer
{
    private Tokenizer scanner;

    private Reader stream;

    private static class Node
    {
        public Token token;
        public Node next;

        public Node(Token token)
        {
            this.token = token;
            next = null;
        }
    }

    /**
     * Tokens emitted but not yet handed to the parser: head is taken first, and tail receives new
     * ones.
     */
    private Node head;
    private Node tail;

    private Parser setup(Reader stream, FunctionTable functions, Hashtable vars) throws Exception
    {
        this.stream = stream;

        scanner = new Tokenizer() {
                public void output(Token tkn) throws Exception
                {
                    Node node = new Node(tkn);

                    if (tail != null) {
                        // Java evaluates the tail.next target before the assignment on its right,
                        // so the old tail links to the node and then tail moves to it.
                        tail.next = tail = node;
                    } else {
                        head = tail = node;
                    }
                }
            };

        return new Parser(functions, vars) {
                public Token nextToken() throws Exception
                {
                    if (ParserTokenizer.this.stream == null) {
                        return null;
                    }
                    // One character may emit zero or several tokens, so reading stops as soon as
                    // one is queued; any extra tokens are served by later calls.
                    while (head == null) {
                        int c = ParserTokenizer.this.stream.read();

                        if (c == -1) {
                            // EOF
                            scanner.end();

                            ParserTokenizer.this.stream.close();
                            ParserTokenizer.this.stream = null;
                            scanner = null;

                            break;
                        }
                        scanner.input((char) c);
                    }

                    Node node = head;
                    if (node != null) {
                        head = head.next;
                        // When the last queued node is taken, tail.next is null, so both ends
                        // become null and the next output starts a new list.
                        if (node == tail) {
                            tail = tail.next;
                        }
                        return node.token;
                    }
                    return null;
                }
            };
    }

    public static Object parseExpression(Reader reader,
                                         FunctionTable functions,
                                         Hashtable vars)
        throws Exception
    {
        ParserTokenizer pt = new ParserTokenizer();
        return pt.setup(reader, functions, vars).parse();
    }

    public static Object parseExpression(String str,
                                         FunctionTable functions,
                                         Hashtable vars)
        throws Exception
    {
        // Wraps the string in the nested StringReader class below, not java.io.StringReader.
        return ParserTokenizer.parseExpression(new StringReader(str),
                                               functions, vars);
    }

    public static Object parseStatement(Reader reader,
                                        FunctionTable functions,
                                        Hashtable vars)
        throws Exception
    {
        ParserTokenizer pt = new ParserTokenizer();
        return pt.setup(reader, functions, vars).parseStatement();
    }

    public static Object parseStatement(String str,
                                        FunctionTable functions,
                                        Hashtable vars)
        throws Exception
    {
        return ParserTokenizer.parseStatement(new StringReader(str),
                                              functions, vars);
    }

    public static class StringReader extends Reader
    {
        private boolean open = true;
        private String str;
        private int where;

        public StringReader(String str)
        {
            this.str = str;
        }

        public void close() throws IOException
        {
            open = false;
        }

        public int read(char[] array, int offset, int length)
            throws IOException
        {
            if (!open) {
                throw new IOException("Stream is already closed");
            }

            int i = 0;
            while (where < str.length() && i < length) {
                array[offset + i] = str.charAt(where);
                ++where;
                ++i;
            }
            // Returns the number of chars copied, 0 when length is 0, and -1 only once the string
            // is used up; e.g. "ab" read with length 5 gives 2, then -1.
            return i == 0 ? (length == 0 ? 0 : -1) : i;
        }
    }
}
