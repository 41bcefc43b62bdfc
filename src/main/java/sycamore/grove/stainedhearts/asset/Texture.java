/*
 * Holds image bytes with a width and height. readBinary reads a width, a height, a length and then
 * that many bytes. readRaw instead takes every byte of a stream unchanged and leaves width and
 * height at their current values.
 */
package sycamore.grove.stainedhearts.asset;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** a set of bytes, as per defined by some graphics file compression
 *  methods.
 */
public class Texture extends Asset {

    public byte[] data;
    DataInputStream stream;
    ArrayList<Byte > bytes = new ArrayList<>();
    public int[] palette;
    public int width, height;

    public Texture () {
        typeName = "Texture";
        palette = new int[1];
        width = height = 1;
    }

    /**
     * Layout is int width, int height, int byte count, and then exactly that many bytes.
     */
    public void readBinary(DataInputStream input) throws IOException {
        width = input.readInt();
        height = input.readInt();
        data = new byte[input.readInt()];
        for (int index = 0; index < data.length; ++ index ) {
            data[index] = input.readByte();
        }
    }

    /**
     * Reads the whole stream, up to its end, as undecoded bytes.
     */
    public void readRaw(InputStream file) throws IOException {
        // Reads one byte at a time into a boxed list and then copies it into data. Closing this
        // wrapper also closes the given stream.
        stream = new DataInputStream(file);
        bytes = new ArrayList<>();
        int next;
        while ((next = stream.read()) != -1) {
            bytes.add((byte) next);
        }
        data = new byte[bytes.size()];
        for (int index = 0; index < bytes.size(); ++ index) {
            data[index] = bytes.get(index);
        }
        stream.close();
    }
}
