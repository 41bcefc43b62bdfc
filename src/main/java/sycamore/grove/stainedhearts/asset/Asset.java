package sycamore.grove.stainedhearts.asset;

import sycamore.grove.stainedhearts.ShaderRenderer;

/** The basic data for all content.
 *
 */
public abstract class Asset {
    // these properties apply to all assets:
    public int revision; // unused
    /**
     * Only a flag; nothing shown here checks it.
     */
    public boolean logEnabled = false; // may not do anything, or write messages to LogCat
    /**
     * Used as the Log tag by the parsers; it stays "Not Set" until setLogging is called.
     */
    protected String logTag = "Not Set";
    public String label, typeName = "Suck", fileName = "undefined";
    ShaderRenderer owner;
    int slot;
    int readIndex;

    public void setOwner (ShaderRenderer newOwner) {
        owner = newOwner;
    }

    public void setLogging(boolean newState, String newTag) {
        logEnabled = newState;
        logTag = newTag;
    }

}
