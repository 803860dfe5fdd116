/*
 * Mutable holder for an option's label, selected flag and position. The constructor's enabled
 * argument is the value later read through isSelected and changed through setSelected.
 */
package de.weldetia.stashcat.model;

public class LabeledOption {

    private boolean enabled;
    private String label;
    private int position;

    public LabeledOption(String label, boolean enabled, int position) {
        setLabel(label);
        setSelected(enabled);
        setPosition(position);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return enabled;
    }

    public void setSelected(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
