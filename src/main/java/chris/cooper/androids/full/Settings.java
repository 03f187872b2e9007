/*
 * Holds wallpaper drawing settings loaded from SharedPreferences. Most int setters store a scaled
 * or offset value rather than the raw preference, so getters return the converted figures and a
 * setter followed by its getter does not round-trip. init reads every key with a default, passes
 * each through its setter, fixes the minimum size and then remaps one background value. Until init
 * runs, fields keep Java defaults: null strings, zero numbers and false.
 */
package chris.cooper.androids.full;

import android.content.SharedPreferences;

public class Settings {
    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    private String preset;
    private String snowType;
    private int amountOfFlakes;
    private float minSize;
    private float maxSize;
    private int physicsType;
    private float flakeSpeed;
    private String flakeColour;
    private int opacity;
    private String effectMode;
    private float effectSpeed;
    private float effectIntensity;
    private String backgroundPattern;
    private String backgroundColour;
    private boolean windSpeed;
    private float scrollSpeed;

    public int getUpdateSpeed() {
        return updateSpeed;
    }

    // Converts a refresh rate into a frame delay in milliseconds; 0 falls back to 59.
    public void setUpdateSpeed(int updateSpeed) {
        // Integer division truncates, so 59 gives 1000/59 = 16.9, stored as 16. A negative rate
        // gives a negative delay.
        this.updateSpeed = 1000 / (updateSpeed == 0 ? 59 : updateSpeed);
    }

    private int updateSpeed;

    public void setSnowType(String snowType) {
        this.snowType = snowType;
    }

    public String getSnowType() {
        return snowType;
    }

    public void setAmountOfFlakes(int amountOfFlakes) {
        // Stores one more than the preference, so the default 88 becomes 89.
        this.amountOfFlakes = amountOfFlakes + 1;
    }

    public int getAmountOfFlakes() {
        return amountOfFlakes;
    }


    public void setMinSize(int minSize) {
        // Percent to fraction: 25 becomes 0.25.
        this.minSize = minSize * 0.01f;
    }

    public float getMinSize() {
        return minSize;
    }

    public void setMaxSize(int maxSize) {
        // Adds 20 before scaling, so the default 75 gives 0.95 and 0 gives 0.2, keeping the
        // maximum above zero.
        this.maxSize = (maxSize + 20) * 0.01f;
    }

    public float getMaxSize() {
        return maxSize;
    }

    public void setPhysicsType(String physicsType) {
        // Integer.valueOf throws NumberFormatException unless the string is a decimal integer.
        this.physicsType = Integer.valueOf(physicsType);
    }

    public int getPhysicsType() {
        return physicsType;
    }

    public void setFlakeSpeed(int flakeSpeed) {
        this.flakeSpeed = flakeSpeed * 0.01f;
    }

    public float getFlakeSpeed() {
        return flakeSpeed;
    }

    public void setFlakeColour(String flakeColour) {
        this.flakeColour = flakeColour;
    }

    public String getFlakeColour() {
        return flakeColour;
    }

    public void setOpacity(int opacity) {
        // Scales toward the 0–255 alpha range. The default 80 gives 81 × 2.55 = 206.55, truncated
        // to 206, and 99 gives 255.
        this.opacity = (int) ((opacity + 1.0f) * 2.55f);
    }

    public int getOpacity() {
        return opacity;
    }

    public void setEffectMode(String effectMode) {
        this.effectMode = effectMode;
    }

    public String getEffectMode() {
        return effectMode;
    }

    public void setEffectSpeed(float effectSpeed) {
        // Squares the fraction, so the default 75 gives 0.5625, and low settings fall off faster
        // than linear.
        this.effectSpeed = (float) Math.pow(effectSpeed * 0.01d, 2.0);
    }

    public float getEffectSpeed() {
        return this.effectSpeed;
    }

    public void setEffectIntensity(int effectIntensity) {
        // Percent to fraction: the default 75 gives 0.75.
        this.effectIntensity = effectIntensity * 0.01f;
    }

    public float getEffectIntensity() {
        return this.effectIntensity;
    }

    public void setBackgroundPattern(String backgroundPattern) {
        this.backgroundPattern = backgroundPattern;
    }

    public String getBackgroundPattern() {
        return backgroundPattern;
    }

    public void setBackgroundColour(String backgroundColour) {
        this.backgroundColour = backgroundColour;
    }

    public String getBackgroundColour() {
        return backgroundColour;
    }

    public void setWindSpeed(boolean windSpeed) {
        this.windSpeed = windSpeed;
    }

    public boolean getWindSpeed() {
        return this.windSpeed;
    }

    public void setScrollSpeed(int scrollSpeed) {
        // Fraction times 48: the default 75 gives 36.
        this.scrollSpeed = scrollSpeed * 0.01f * 48;
    }

    public float getScrollSpeed() {
        return this.scrollSpeed;
    }

    public void init(SharedPreferences sharedPreferences) {
        // Each key must be read with the type it was saved as; SharedPreferences throws
        // ClassCastException on a mismatch.
        setPreset(sharedPreferences.getString("presetPref", "1"));
        setBackgroundPattern(sharedPreferences.getString("backgroundPatternTypePref", "4"));
        setBackgroundColour(sharedPreferences.getString("backgroundColourPref3", "-11992877"));
        setSnowType(sharedPreferences.getString("snowflakesTypePref", "1"));
        setFlakeColour(sharedPreferences.getString("flakesColourPref3", "-198657"));
        setOpacity(sharedPreferences.getInt("flakesAlphaPref", 80));
        setAmountOfFlakes(sharedPreferences.getInt("amountOfFlakesPref", 88));
        setMaxSize(sharedPreferences.getInt("sizeOfFlakesPref", 75));
        setPhysicsType(sharedPreferences.getString("physicsTypePref", "1"));
        setFlakeSpeed(sharedPreferences.getInt("speedOfFlakesPref", 100));
        setEffectMode(sharedPreferences.getString("sparkleTypePref", "0"));
        setEffectSpeed(sharedPreferences.getInt("sparkleSpeedPref", 75));
        setEffectIntensity(sharedPreferences.getInt("sparkleIntensityPref", 75));
        setWindSpeed(sharedPreferences.getBoolean("otherScrollSpeedPref2", true));
        setScrollSpeed(sharedPreferences.getInt("scrollSpeedPref", 75));
        setUpdateSpeed(sharedPreferences.getInt("otherRefreshRatePref", 59));

        // The minimum size comes from no preference and is always 0.25 after init.
        setMinSize(25);

        // Runs after the pattern is loaded, so a stored "0" (a saved pick) is read as "12", the picked image.
        if (backgroundPattern.equals("0")) {
            backgroundPattern = "12";
        }
    }
}
