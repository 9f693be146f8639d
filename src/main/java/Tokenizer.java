/**
 * Turns characters, fed one at a time, into Tokens handed to output in order. A number or an
 * identifier is only complete when the next character, or end(), arrives.
 */
public abstract class Tokenizer {

    private static final String SINGLES = "()*/+-,=:{}<>^";
    /**
     * SINGLE_TYPES[i] is the type of SINGLES.charAt(i), so both must keep the same length and
     * order.
     */
    private static final int[] SINGLE_TYPES = { 2, 3, 4, 4, 5, 5, 6, 7, 8, 9, 10, 11, 12, 17 };
    private static final String[] KEYWORDS = { "switch", "cond", "def", "default", "let", "plot" };
    /**
     * KEYWORD_TYPES[i] is the type of KEYWORDS[i], paired by position.
     */
    private static final int[] KEYWORD_TYPES = { 13, 14, 15, 16, 18, 19 };
    
    private StringBuffer text = new StringBuffer();
    // The type of the token in text: 0 number, 1 identifier, -1 none.
    private int kind = -1;
    
    public abstract void output(Token tkn) throws Exception;
    
    public void input(char c) throws Exception {
        // A character that continues the pending token is appended. Identifiers may hold digits
        // after the first letter, so "x2" is one token but "2x" is a number then an identifier.
        if(kind == 0 ? isNumberPart(c) : kind == 1 && (isLetter(c) || isDigit(c))) {
            text.append(c);
            return;
        }
        // Any other character first hands on the pending token, so tokens reach output in input
        // order.
        end();
        // A leading point starts a number, as in ".5".
        if(isDigit(c) || c == '.')
            kind = 0;
        else if(isLetter(c))
            kind = 1;
        else {
            int i = SINGLES.indexOf(c);
            if(i >= 0)
                output(new Token(SINGLE_TYPES[i], String.valueOf(c)));
            else if(c != ' ' && c != '\t' && c != '\n' && c != '\r')
                throw new Exception("Unexpected character ``" + c + "''");
            return;
        }
        text.append(c);
    }
    
    /**
     * Hands on the token still being read, if any.
     */
    public void end() throws Exception {
        if(kind == -1)
            return;
        String s = text.toString();
        int type = kind;
        if(kind == 1) {
            // Keywords are known whatever their case; the text stays as written.
            for(int i = 0; i < KEYWORDS.length; i++)
                if(KEYWORDS[i].equals(s.toLowerCase()))
                    type = KEYWORD_TYPES[i];
        }
        // State is cleared before output, so if output throws the same text is not handed on
        // again.
        text.setLength(0);
        kind = -1;
        output(new Token(type, s));
    }
    
    /**
     * A run of digits and points stays one token, so Parser can report "1.5.2" as not a number;
     * "0x" or "0X" starts hex digits.
     */
    private boolean isNumberPart(char c) {
        // After "0x", only hex digits continue the token, so a point ends it.
        if(text.length() >= 2 && (text.charAt(1) == 'x' || text.charAt(1) == 'X'))
            return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
        // x continues the number only right after a lone leading 0, so "10x" is 10 then the
        // identifier x.
        if((c == 'x' || c == 'X') && text.length() == 1 && text.charAt(0) == '0')
            return true;
        return isDigit(c) || c == '.';
    }
    
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
    
    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
