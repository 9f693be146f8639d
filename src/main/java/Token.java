/**
 * One lexical token: its type code and its text as written. The codes are 0 number,
 * 1 identifier, 2 (, 3 ), 4 * or /, 5 + or -, 6 comma, 7 =, 8 :, 9 {, 10 }, 11 <, 12 >,
 * 13 switch, 14 cond, 15 def, 16 default, 17 ^, 18 let, 19 plot; Parser turns an identifier that
 * names a function into 20.
 */
public class Token {
    /**
     * One of the codes listed above. 20 is only ever set by Parser.
     */
    public int type;
    /**
     * Null when the token was built with the type alone.
     */
    public String string;
    
    public Token(int type) {
        this.type = type;
    }
    
    public Token(int type, String string) {
        this.type = type;
        this.string = string;
    }
}
