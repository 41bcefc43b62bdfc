/*
 * Holds a vertex source, a fragment source and a list of attribute names for one shader program.
 * readBinary takes three tagged blocks: 510 for attributes, 520 for vertex and 530 for fragment.
 * parseText reads an "attributes" line and "shader: vertex" or "shader: fragment" sections, each
 * ending at a "shader end" line.
 */
package sycamore.grove.stainedhearts.asset;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class Shaders extends Asset {

    StringTokenizer tokenizer;
    StringBuilder builder;
    String line;
    public String vertexSource;
    public String fragmentSource;
    /**
     * Stays null until an attributes block or line is read.
     */
    public String[] attributes;
    int attributeIndex;
    char[] chars;

    public Shaders () {
        typeName = "Shaders";
        vertexSource = new String();
        fragmentSource = new String();
    }

    /**
     * Reads exactly three tags, in any order, and a repeated tag overwrites the earlier value. An
     * unknown tag logs an error and consumes only its int, but it still uses up one of the three
     * passes. Attribute names are read with readUTF, and each source as an int count followed by
     * that many chars.
     */
    public void readBinary(DataInputStream input) throws IOException {
        for (readIndex = 0; readIndex < 3; ++ readIndex) {
            switch (input.readInt()) {
                case 510: // Attributes
                    attributes = new String[input.readInt()];
                    for (int index = 0; index < attributes.length; ++ index) {
                        attributes[index] = input.readUTF();
                    }
                    break;

                case 520: // Shader Vertex
                    chars = new char[input.readInt()];
                    for (int index = 0; index < chars.length; ++ index) {
                        chars[index] = input.readChar();
                    }
                    vertexSource = new String (chars);
                    break;

                case 530: // Shader Fragment
                    chars = new char[input.readInt()];
                    for (int index = 0; index < chars.length; ++ index) {
                        chars[index] = input.readChar();
                    }
                    fragmentSource = new String (chars);
                    break;

                default:
                    Log.d(logTag, "Shader: load - error!");
            }
        }
    }

    /**
     * For example, "attributes 2 pos uv" gives {"pos", "uv"}. If a line has fewer names than its
     * count, nextToken throws NoSuchElementException, which is not caught.
     */
    public void parseText(InputStream input)  {

        InputStreamReader readerStream = new InputStreamReader(input);
        BufferedReader buff = new BufferedReader(readerStream);

        try {
            while ((line = buff.readLine()) != null) {
                if (line.startsWith("attributes ")) {
                    tokenizer = new StringTokenizer(line);
                    tokenizer.nextToken();
                    attributes = new String[Integer.parseInt(tokenizer.nextToken())];
                    for (attributeIndex = 0; attributeIndex < attributes.length; ++ attributeIndex) {
                        attributes[attributeIndex] = tokenizer.nextToken();
                    }
                }
                else if (line.startsWith("shader: ")) {
                    // The prefix includes the space, as in "shader: vertex". The body runs up to a
                    // line exactly equal to "shader end", which is not included. If the input ends
                    // first, readLine returns null and equals throws a NullPointerException.
                    tokenizer = new StringTokenizer(line);
                    tokenizer.nextToken();
                    switch (tokenizer.nextToken()) {
                        case "fragment":
                            builder = new StringBuilder();
                            line = buff.readLine();
                            while (!(line.equals("shader end"))) {
                                builder.append(line);
                                builder.append('\n');
                                line = buff.readLine();
                            }
                            fragmentSource = builder.toString();
                            break;
                        case "vertex":
                            builder = new StringBuilder();
                            line = buff.readLine();
                            while (!(line.equals("shader end"))) {
                                builder.append(line);
                                builder.append('\n');
                                line = buff.readLine();
                            }
                            vertexSource = builder.toString();
                            break;
                        default:
                            Log.d(logTag, "Shader: create - error 1!");
                            break;
                    }
                }
                else {
                    // Any other line, including a blank one, logs an error and is skipped.
                    Log.d(logTag, "Shader: create - error 2!");
                }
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
