package pl.com.solrolia.models;

import java.io.File;

/**
 * A file in the recordings lists, with its selection.
 */
public class ListFile {
    private final File file;
    private boolean selected = false;

    public ListFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
