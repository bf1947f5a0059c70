package app.model;

/**
 * BaseItem with a label; nothing in this class reads the label back.
 */
public class LabeledItem extends BaseItem {
    private String label;

    public void setLabel(String label) {
        this.label = label;
    }
}
