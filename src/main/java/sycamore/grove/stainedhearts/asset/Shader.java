/*
 * Holds the source text of one shader together with a kind character, filled either from a binary
 * stream or from text. The text form is a "type" line, where vertex gives 'V' and any other word
 * gives 'F', followed by the source lines.
 */
package sycamore.grove.stainedhearts.asset;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/** contains the code for either a single vertex or
 *  fragment shader.
 */
public class Shader extends Asset {

    StringTokenizer tokenizer;
    StringBuilder builder;
    String line;
    public char type; // 'V', 'F', or 'N' when unset
    public String source;
    char[] chars;

    public Shader () {
        typeName = "Shader";
        source = new String();
        type = 'N';
    }

    /**
     * Binary layout is the kind as one char, an int count, and then that many chars. A count of
     * zero gives an empty source. The kind is stored without being checked.
     */
    public void readBinary(DataInputStream input) throws IOException {
        type = input.readChar();
        chars = new char[input.readInt()];
        for (int index = 0; index < chars.length; ++ index) {
            chars[index] = input.readChar();
        }
        source = new String (chars);
    }

    /**
     * Every line after the type line is joined with a '\n' after each one, so the source ends with
     * a newline. Closing the BufferedReader in the finally block also closes the given stream.
     */
    public void parseText(InputStream input)  {

        InputStreamReader readerStream = new InputStreamReader(input);
        BufferedReader buff = new BufferedReader(readerStream);

        try {
            line = buff.readLine();
            if (line.startsWith("type ")) {
                tokenizer = new StringTokenizer(line);
                tokenizer.nextToken();
                if (tokenizer.nextToken().equals("vertex")) {
                    type = 'V';
                }
                else {
                    type = 'F';
                }
                builder = new StringBuilder();
                while ((line = buff.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
                source = builder.toString();
            }
            else {
                Log.d(logTag, "Shader: create - error!");
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try { buff.close(); } catch (IOException ex) { ex.printStackTrace(); }
        }
    }

}
