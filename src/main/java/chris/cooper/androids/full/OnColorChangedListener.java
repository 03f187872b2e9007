package chris.cooper.androids.full;

/**
 * Listener used in color picker, captures onChange events of the colour picker.
 */
public interface OnColorChangedListener {
	/**
	 * Called with each colour the picker reports, as an int value.
	 */
	void colorChanged(int color);
}
