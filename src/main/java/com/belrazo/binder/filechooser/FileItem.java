package com.belrazo.binder.filechooser;

/**
 * One entry of an outside file source as the file browser shows it.
 */
public class FileItem {

    public enum EntryType {
        ENTRY_FILE,
        ENTRY_FOLDER,
        ENTRY_DRIVE
    }

    /**
     * The ActionEvent code posted to open an item of an outside source.
     */
    private static final int OPEN_ACTION = 172;

    public String name;
    public String path;
    public EntryType type = EntryType.ENTRY_FILE;
    public boolean folder;
    public String dateLabel;
    public long size;
    public long timestamp;
    public String mimeType;
    public boolean selectable;
    /**
     * The source's own object for the entry, handed back to the api on load, download and open.
     */
    public Object source;
    /**
     * Set once the file is on this device.
     */
    public String localPath;

    public boolean isFile() {
        return !folder;
    }

    public static int getOpenAction() {
        return OPEN_ACTION;
    }
}
