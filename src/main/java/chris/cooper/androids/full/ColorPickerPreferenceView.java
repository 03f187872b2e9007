/*
 * Contract for a view that reports a chosen colour and can be disabled.
 */
package chris.cooper.androids.full;

public interface ColorPickerPreferenceView {
	
    public int getColor();

    public void setEnabled(boolean isEnabled);
}
