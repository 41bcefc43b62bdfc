/*
 * Loads an animation made of MeshData frames, along with its playback settings, from either a
 * tagged binary stream or a line-based text format. Both readers hand each finished frame to
 * addFrame, which stages it in frameList. Each reader ends by calling finishLoad, which runs build
 * to move the staged frames into the frames array, finish each one and drop the list. After build
 * has run, addFrame ignores new frames, so every frame must be added before finishLoad. The
 * tokenizer, current line, current frame and value array are instance fields, so one instance
 * cannot parse two inputs at the same time.
 */
package sycamore.grove.stainedhearts.asset;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import sycamore.grove.stainedhearts.mesh.MeshData;

/** contains all the data for describing animations, one or many, for any one object.
 *
 */
public class MotionPotion extends Asset {

    /**
     * Stays null until build runs with at least one staged frame; after that it holds the frames
     * in the order they were added.
     */
    public MeshData[] frames;
    /**
     * In parseText, mode is 0 for loop, 1 for once and 2 for multi, and loopCount is 1 for once or
     * the given count for multi. This class only sets activeIndex and cycles to zero or copies
     * them.
     */
    public int activeIndex, mode, active, loopCount, cycles;

    /**
     * addFrame sets this when it accepts a frame. build does nothing while it is false, so a load
     * that adds no frames leaves frames null.
     */
    public boolean hasFrames;
    /**
     * built makes build run only once and turns addFrame into a no-op afterwards. finishLoad sets
     * loaded even when there were no frames.
     */
    boolean built, loaded;
    public long elapsedTime;
    /**
     * Staging list for frames before build; build sets it to null, and the built flag keeps
     * addFrame from touching it after that.
     */
    ArrayList<MeshData> frameList = new ArrayList<>();

    /**
     * Scratch state reused by readBinary and parseText. values gets a new array for each op line,
     * so an array handed to a MeshData is not overwritten by a later line.
     */
    MeshData currentFrame;
    int index, frameIndex, tag, frameCount;
    String line;
    StringTokenizer tokenizer;
    float[] values;

    /**
     * A new instance has no frames, is neither built nor loaded, and starts in mode 0 (loop) at
     * position zero.
     */
    public MotionPotion () {
        typeName = "MotionPotion";
        hasFrames = false;
        built = false;
        loaded = false;
        activeIndex = 0;
        elapsedTime = 0;
        mode = 0;
        active = 0;
        loopCount = 0;
        cycles = 0;
    }

    /**
     * Copies the playback state and the frames array reference, so both instances share the same
     * MeshData objects. Frames staged in the source's frameList are not carried over; the copy
     * starts with an empty list of its own.
     */
    public MotionPotion (MotionPotion toCopy) {
        frames = toCopy.frames;
        frameCount = toCopy.frameCount;
        activeIndex = toCopy.activeIndex;
        hasFrames = toCopy.hasFrames;
        built = toCopy.built;
        loaded = toCopy.loaded;
        active = toCopy.active;
        mode = toCopy.mode;
        loopCount = toCopy.loopCount;
        cycles = toCopy.cycles;
        elapsedTime = toCopy.elapsedTime;
    }

    /**
     * Runs at most once, and only after a frame has been added. It copies the staged frames in
     * order and calls finish on each. For example, three added frames give frames of length 3,
     * with frames[0] being the first one added.
     */
    public void build() {
        if (!built && hasFrames) {
            frames = new MeshData[frameList.size()];
            for (frameIndex = 0; frameIndex < frameList.size(); ++frameIndex) {
                frames[frameIndex] = frameList.get(frameIndex);
                frames[frameIndex].finish();
            }
            // Frees the staging list; because built is now true, addFrame never reaches the null
            // list.
            frameList = null;
            built = true;
        }
    }

    /**
     * Reads exactly two tagged blocks in either order: tag 401 gives active, mode and loopCount as
     * ints followed by elapsedTime as a long, and tag 402 gives a frame count followed by that
     * many MeshData records. The frames are then built through finishLoad.
     */
    public void readBinary(DataInputStream input) throws IOException {
        // The loop counts tags, not matches. An unrecognised tag still uses up one of the two
        // passes, and nothing after it is read for that pass.
        for (readIndex = 0; readIndex < 2; ++ readIndex) {
            tag = input.readInt();
            switch (tag) {
                case 401: // MotionPotion
                    active = input.readInt();
                    mode = input.readInt();
                    loopCount = input.readInt();
                    elapsedTime = input.readLong();
                    break;

                case 402: // frames
                    // A count of zero adds no frames, so unless frames were added earlier, build
                    // leaves frames null.
                    frameCount = input.readInt();
                    for (index = 0; index < frameCount; ++ index) {
                        currentFrame = new MeshData();
                        currentFrame.load(input);
                        addFrame(currentFrame);
                    }
                    break;
            }
        }
        // Builds the frames, so any frame added after this point is ignored.
        finishLoad();
    }

    /**
     * Expects a first line of exactly "motionPotion", followed by any mix of "frame" blocks,
     * "mode" lines and "active" lines. If the header is wrong, an error is logged and nothing more
     * is read, but finishLoad still runs. If an IOException occurs, it is printed and finishLoad
     * is skipped, so loaded stays false.
     */
    public void parseText(InputStream input)  {
        InputStreamReader readerStream = new InputStreamReader(input);
        BufferedReader buff = new BufferedReader(readerStream);
        try {
            line = buff.readLine();
            // For an empty stream readLine returns null, and this call throws a
            // NullPointerException that is not caught.
            if (line.equals("motionPotion")) {
                while ((line = buff.readLine()) != null) {
                    // The labels frame and case1 to case5 only mark scopes. Nothing breaks to
                    // them, so every prefix test below runs on each line in turn.
                    frame: {
                        if (line.startsWith("frame")) {
                            currentFrame = new MeshData();
                            line = buff.readLine();
                            // A frame's op lines run until the first line starting with "nxut ".
                            // If the input ends before that, readLine returns null and startsWith
                            // throws a NullPointerException.
                            while (!line.startsWith("nxut ")) {
                                tokenizer = new StringTokenizer(line);

                                case1: {
                                    // Op line layout: kind word, number, mode word, then up to two
                                    // optional numbers. These are packed as values = [kind,
                                    // number, mode, a, b], and any slot that is not read stays 0.
                                    if (line.startsWith("mc ") || line.startsWith("mn ") || line.startsWith("mp ") || line.startsWith("mt ") || line.startsWith("vis ")) {
                                        values = new float[5];
                                        // The startsWith test above allows only these five words,
                                        // so values[0] is always set to 0 to 4 here.
                                        switch (tokenizer.nextToken()) {
                                            case "mp":
                                                values[0] = 0;
                                                break;
                                            case "mn":
                                                values[0] = 1;
                                                break;
                                            case "mt":
                                                values[0] = 2;
                                                break;
                                            case "mc":
                                                values[0] = 3;
                                                break;
                                            case "vis":
                                                values[0] = 4;
                                                break;
                                        }
                                        values[1] = Float.parseFloat(tokenizer.nextToken());
                                        // Maps the mode word to 0 to 7. A word not listed leaves
                                        // 0, which is then read as rand and pulls in two extra
                                        // numbers.
                                        switch (tokenizer.nextToken()) {
                                            case "rand":
                                                values[2] = 0;
                                                break;
                                            case "fixed":
                                                values[2] = 1;
                                                break;
                                            case "true":
                                                values[2] = 2;
                                                break;
                                            case "false":
                                                values[2] = 3;
                                                break;
                                            case "pos":
                                                values[2] = 4;
                                                break;
                                            case "nor":
                                                values[2] = 5;
                                                break;
                                            case "tex":
                                                values[2] = 6;
                                                break;
                                            case "col":
                                                values[2] = 7;
                                                break;
                                        }
                                        // The first extra number is read only for kinds other than
                                        // vis with modes rand, fixed, true or false. The second is
                                        // read only for rand. For example, "mp 2 rand 0.1 0.5"
                                        // gives [0, 2, 0, 0.1, 0.5], "vis 1 true" gives [4, 1, 2,
                                        // 0, 0] and "mc 0 col" gives [3, 0, 7, 0, 0].
                                        if ((values[0] != 4) && (values[2] < 4)) {
                                            values[3] = Float.parseFloat(tokenizer.nextToken());
                                        }
                                        if (values[2] == 0) {
                                            values[4] = Float.parseFloat(tokenizer.nextToken());
                                        }
                                        currentFrame.addMeshOps(values);
                                    }
                                }
                                case2: {
                                    // Format is "vap number kind number", with kind mp, mn, mt or
                                    // mc mapped to 0 to 3. For example, "vap 1 mt 0.5" gives [1,
                                    // 2, 0.5].
                                    if (line.startsWith("vap ")) {
                                        values = new float[3];
                                        tokenizer.nextToken();
                                        values[0] = Float.parseFloat(tokenizer.nextToken());
                                        switch (tokenizer.nextToken()) {
                                            case "mp":
                                                values[1] = 0;
                                                break;
                                            case "mn":
                                                values[1] = 1;
                                                break;
                                            case "mt":
                                                values[1] = 2;
                                                break;
                                            case "mc":
                                                values[1] = 3;
                                                break;
                                        }
                                        values[2] = Float.parseFloat(tokenizer.nextToken());
                                        currentFrame.addMeshStateOps(values);
                                    }
                                    else if (line.startsWith("trans ")) {
                                        // Format is "trans axis op source [a [b]]": the axis x, y
                                        // or z maps to 0 to 2, set or add maps to 0 or 1, and
                                        // rand, fixed or move maps to 0 to 2. move reads no
                                        // numbers, fixed reads one and rand reads two. For
                                        // example, "trans y add rand 1 3" gives [1, 1, 0, 1, 3].
                                        values = new float[5];
                                        tokenizer.nextToken();
                                        switch (tokenizer.nextToken()) {
                                            case "x":
                                                values[0] = 0;
                                                break;
                                            case "y":
                                                values[0] = 1;
                                                break;
                                            case "z":
                                                values[0] = 2;
                                                break;
                                        }
                                        switch (tokenizer.nextToken()) {
                                            case "set":
                                                values[1] = 0;
                                                break;
                                            case "add":
                                                values[1] = 1;
                                                break;
                                        }
                                        switch (tokenizer.nextToken()) {
                                            case "rand":
                                                values[2] = 0;
                                                break;
                                            case "fixed":
                                                values[2] = 1;
                                                break;
                                            case "move":
                                                values[2] = 2;
                                                break;
                                        }
                                        if (values[2] != 2) {
                                            values[3] = Float.parseFloat(tokenizer.nextToken());
                                        }
                                        if (values[2] == 0) {
                                            values[4] = Float.parseFloat(tokenizer.nextToken());
                                        }
                                        currentFrame.addPositionOps(values);
                                    }
                                }
                                case3: {
                                    if (line.startsWith("rotate ")) {
                                        // Same layout as trans, with turn in place of move. For
                                        // example, "rotate z set turn" gives [2, 0, 2, 0, 0] and
                                        // reads no numbers.
                                        values = new float[5];
                                        tokenizer.nextToken();
                                        switch (tokenizer.nextToken()) {
                                            case "x":
                                                values[0] = 0;
                                                break;
                                            case "y":
                                                values[0] = 1;
                                                break;
                                            case "z":
                                                values[0] = 2;
                                                break;
                                        }
                                        switch (tokenizer.nextToken()) {
                                            case "set":
                                                values[1] = 0;
                                                break;
                                            case "add":
                                                values[1] = 1;
                                                break;
                                        }
                                        switch (tokenizer.nextToken()) {
                                            case "rand":
                                                values[2] = 0;
                                                break;
                                            case "fixed":
                                                values[2] = 1;
                                                break;
                                            case "turn":
                                                values[2] = 2;
                                                break;
                                        }
                                        if (values[2] != 2) {
                                            values[3] = Float.parseFloat(tokenizer.nextToken());
                                        }
                                        if (values[2] == 0) {
                                            values[4] = Float.parseFloat(tokenizer.nextToken());
                                        }
                                        currentFrame.addRotationOps(values);
                                    }
                                }
                                case4: {
                                    // "nxf rand v b" sets indexMode 'R' with indexValue v and
                                    // indexBase b. "nxf fixed v" sets 'F' with only indexValue.
                                    // Any other word leaves the frame's index settings unchanged.
                                    if (line.startsWith("nxf ")) {
                                        tokenizer.nextToken();
                                        switch (tokenizer.nextToken()) {
                                            case "rand":
                                                currentFrame.indexMode = 'R';
                                                currentFrame.indexValue = Integer.parseInt(tokenizer.nextToken());
                                                currentFrame.indexBase = Integer.parseInt(tokenizer.nextToken());
                                                break;
                                            case "fixed":
                                                currentFrame.indexMode = 'F';
                                                currentFrame.indexValue = Integer.parseInt(tokenizer.nextToken());
                                                break;
                                        }
                                    }
                                }
                                // A line that matches none of the prefixes is skipped without any
                                // message.
                                line = buff.readLine();
                            } // end - while
                            // The loop above exits only on a line starting with "nxut ". Its time
                            // settings are applied, and only then is the frame added. For example,
                            // "nxut rand 200 100" gives timeMode 'R', timeRange 200 and timeBase
                            // 100.
                            case5: {
                                tokenizer = new StringTokenizer(line);
                                if (line.startsWith("nxut ")) {
                                    tokenizer.nextToken();
                                    switch (tokenizer.nextToken()) {
                                        case "rand":
                                            currentFrame.timeMode = 'R';
                                            currentFrame.timeRange = Integer.parseInt(tokenizer.nextToken());
                                            currentFrame.timeBase = Integer.parseInt(tokenizer.nextToken());
                                            break;
                                        case "fixed":
                                            currentFrame.timeMode = 'F';
                                            currentFrame.timeFixed = Integer.parseInt(tokenizer.nextToken());
                                            break;
                                    }
                                    addFrame(currentFrame);
                                } else {
                                    Log.d(logTag, "MotionPotion Parse Error - No nxut!");
                                }
                            }
                        }
                    } // end - frame
                    // After a frame block, line still holds the nxut line, so these checks match
                    // only "mode" and "active" lines that appear outside frame blocks. For
                    // example, "mode multi 3" gives mode 2 and loopCount 3. "mode loop" leaves
                    // loopCount unchanged. An unknown word logs an error and keeps the previous
                    // mode.
                    if (line.startsWith("mode")) {
                        tokenizer = new StringTokenizer(line);
                        tokenizer.nextToken();
                        switch (tokenizer.nextToken()) {
                            case "loop":
                                mode = 0;
                                break;
                            case "once":
                                mode = 1;
                                break;
                            case "multi":
                                mode = 2;
                                break;
                            default:
                                Log.d(logTag, "MotionPotion: mode - error!");
                        }
                        if (mode == 1) {
                            loopCount = 1;
                        }
                        else if (mode == 2) {
                            loopCount = Integer.parseInt(tokenizer.nextToken());
                        }
                    }
                    // For example, "active 1" sets active to 1. The line needs a second token, or
                    // nextToken throws.
                    if (line.startsWith("active")) {
                        tokenizer = new StringTokenizer(line);
                        tokenizer.nextToken();
                        active = Integer.parseInt(tokenizer.nextToken());
                    }
                } // end - while
            }
            else {
                Log.d(logTag, "MotionPotion: create - error!");
            }
            // Runs for a good file and for a bad header alike, so an instance with no frames still
            // ends up loaded.
            finishLoad();
        } // end - try
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends in arrival order. Once build has run, the frame is dropped silently.
     */
    public void addFrame(MeshData newFrame) {
        if (!built) {
            frameList.add(newFrame);
            hasFrames = true;
        }
    }

    /**
     * Must come after the last addFrame, because build freezes the frame set. It sets loaded even
     * when frames is null.
     */
    public void finishLoad() {
        build();
        loaded = true;
    }

    /**
     * Rewinds the playback position only; frames, mode, loopCount and cycles are left as they are.
     */
    public void reset() {
        activeIndex = 0;
        elapsedTime = 0;
    }
}
