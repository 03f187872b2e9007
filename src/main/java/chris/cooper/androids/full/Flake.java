/*
 * Builds and animates one sprite of a falling-particle scene: it picks and tints a bitmap, places
 * it on the canvas, moves it each frame under one of ten motion schemes and recolours it under one
 * of six colour effects. The constructor has to run generateFlakeGraphics first, because
 * initialiseFlakePhysics reads the scaled sprite size it records, and initialiseFlakeColours comes
 * last. updateFlake is then called once per frame: it advances position and colour and draws onto
 * the given canvas. The motion and colour schemes, canvas size and speeds all come from
 * Androids.currentSettings and Androids.globalCanvasSize, and every instance shares the static
 * scrollSpeed and effectMode.
 */
package chris.cooper.androids.full;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.FloatMath;

import java.util.Random;

public class Flake {

	// Variables used by the rotating physics types.
	//
	float theta;
	/**
	 * Angle step per frame for the sine-driven modes 8 to 10. It starts between 0.03 and 0.06 and
	 * is nudged by scrollSpeed each frame.
	 */
	float rotationSpeed;
	float radiusY;
	float radiusX;
	float flakeYOffset;
	float flakeXOffset;
	/**
	 * Static, so one value pushes every flake at once: it is added to horizontal speed or rotation
	 * in most motion modes.
	 */
	static float scrollSpeed;

	// Variables used by GYRO mode.
	//
	float changeY;
	float changeX;
	/**
	 * Horizontal drift used only by modes 3 and 4. Each frame it takes in scrollSpeed and then
	 * decays by 0.97, so a single push fades out over later frames.
	 */
	private float WflakeSpeedY;


	/**
	 * Paint used to draw the alpha-only sprite, so its colour is the colour the flake appears in
	 * and its alpha sets the flake's transparency.
	 */
	private Paint basePaint = new Paint();
	private Paint effectTargetPaint = new Paint();
	/**
	 * Holds the randomly chosen start colour of each colour cycle in effect mode 6.
	 */
	private Paint effectOldPaint = new Paint();
	/**
	 * Alpha-only bitmap produced by generateFlakeGraphics. The pixels shown on screen come from
	 * basePaint's colour.
	 */
	private Bitmap flakeImage;
	/**
	 * Width and height of the scaled and rotated sprite, used to place flakes fully off-screen
	 * when they wrap and to keep them inside the canvas when they bounce.
	 */
	private Point actualFlakeSize;
	private float flakeX;
	private float flakeY;
	private float flakeSpeedX;
	private float flakeSpeedY;
	private float flakeScale;
	/**
	 * Per-flake opacity between 70% and 100% of the opacity setting. It is also the alpha given to
	 * random colours and the fixed alpha in effect modes 5 and 6.
	 */
	private int baseAlpha;

	// Effect modes:
	// 0 - static (default).
	// 1 - sin alpha.
	// 2 - pos/neg sin alpha.
	// 3 - sin colour.
	// 4 - pos/neg sin colour.
	// 5 - target random sin colour.
	// 6 - target random pos/neg sin colour.
	//
	private static int effectMode = 3;
	/**
	 * Phase of the cosine that drives the colour effects. Modes 1, 3 and 5 use a full turn of 2π,
	 * and modes 2, 4 and 6 use half a turn before jumping back to zero.
	 */
	private float effectTheta;
	private float effectSpeed;
	private float effectOffset;
	/**
	 * Half the swing of the alpha cosine in modes 1 and 2. effectOffset is the centre the swing
	 * moves around.
	 */
	private float effectIntensity;
	private float effectOffsetAlpha;
	private float effectOffsetRed;
	private float effectOffsetGreen;
	private float effectOffsetBlue;
	private float effectIntensityAlpha;
	private float effectIntensityRed;
	private float effectIntensityGreen;
	private float effectIntensityBlue;
	/**
	 * Colour the cycle heads toward in modes 5 and 6. It is redrawn when effectTheta wraps.
	 */
	private int effectTargetColor;
	private int effectOldColor;

	// -----------------------------------------------------------------------------------
	// Constructor.
	// -----------------------------------------------------------------------------------
	//
	Flake(Random generator, Resources resources) {
		// Graphics must come first: initialiseFlakePhysics sizes its random ranges with
		// actualFlakeSize, which is set only by generateFlakeGraphics.
		generateFlakeGraphics(generator, resources);
		initialiseFlakePhysics(generator);
		initialiseFlakeColours(generator);
	}

	// -----------------------------------------------------------------------------------
	// Initialise colours.
	// -----------------------------------------------------------------------------------
	//
	public void initialiseFlakeColours(Random generator) {
		// effectMode is static, so parsing it here changes the effect for every flake, not just
		// this one. A value that is not numeric throws NumberFormatException.
		effectMode = Integer.parseInt(Androids.currentSettings.getEffectMode());
		if (effectMode ==0) {
			basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
			// Scales the opacity setting by a random factor between 0.7 and 1.0. For example, an
			// opacity of 200 gives a baseAlpha between 140 and 200, truncated to an int.
			baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((generator.nextFloat() * .3f) + .7f));
			basePaint.setAlpha(baseAlpha);
		} else if (effectMode == 1) {
			basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
			baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((generator.nextFloat() * .3f) + .7f));
			// A random starting phase keeps flakes from pulsing in step.
			effectTheta = (float) (generator.nextDouble() * (2 * 3.1416f));
			effectSpeed = Androids.currentSettings.getEffectSpeed();
			// baseAlpha / 2 is integer division. With baseAlpha 170 and intensity 0.5 this gives
			// 85 × 0.5 = 42.5 and an offset of 127.5, so the alpha swings between 85 and 170 and
			// peaks at baseAlpha.
			effectIntensity = Androids.currentSettings.getEffectIntensity() * (baseAlpha / 2);
			effectOffset = baseAlpha - effectIntensity;
		} else if (effectMode == 2) {
			basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
			baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((generator.nextFloat() * .3f) + .7f));
			// The phase starts within half a turn, because in this mode updateFlake resets it to
			// zero once it passes π.
			effectTheta = (float) (generator.nextDouble() * (3.1416f));
			// Halved because only half the cycle is used before the jump, which keeps the fade
			// length close to a full cycle in mode 1.
			effectSpeed = Androids.currentSettings.getEffectSpeed() * 0.5f;
			effectIntensity = Androids.currentSettings.getEffectIntensity() * (baseAlpha / 2);
			effectOffset = baseAlpha - effectIntensity;
		} else if (effectMode == 3) {
			basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
			baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((generator.nextFloat() * .3f) + .7f));
			basePaint.setAlpha(baseAlpha);		
			effectTheta = (float) (generator.nextDouble() * (2 * 3.1416f));
			effectSpeed = Androids.currentSettings.getEffectSpeed();
			// Each channel's centre is the midpoint between the current value and 255. Alpha is
			// read after setAlpha, so it is the midpoint from baseAlpha.
			effectOffsetAlpha = (255 + Color.alpha(basePaint.getColor())) / 2;
			effectOffsetRed = (255 + Color.red(basePaint.getColor())) / 2;
			effectOffsetGreen = (255 + Color.green(basePaint.getColor())) / 2;
			effectOffsetBlue = (255 + Color.blue(basePaint.getColor())) / 2;
			// With intensity 1 the cosine swings each channel from its own value up to about 255.
			// For red 100, the offset is (255+100)/2 = 177 and the intensity 77, so red moves
			// between 100 and 254.
			effectIntensityAlpha = Androids.currentSettings.getEffectIntensity() * (effectOffsetAlpha - Color.alpha(basePaint.getColor()));
			effectIntensityRed = Androids.currentSettings.getEffectIntensity() * (effectOffsetRed - Color.red(basePaint.getColor()));
			effectIntensityGreen = Androids.currentSettings.getEffectIntensity() * (effectOffsetGreen - Color.green(basePaint.getColor()));
			effectIntensityBlue = Androids.currentSettings.getEffectIntensity() * (effectOffsetBlue - Color.blue(basePaint.getColor()));	
		} else if (effectMode == 4) {
			basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
			baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((generator.nextFloat() * .3f) + .7f));
			basePaint.setAlpha(baseAlpha);		
			effectTheta = (float) (generator.nextDouble() * (3.1416f));
			effectSpeed = Androids.currentSettings.getEffectSpeed() * 0.5f;
			effectOffsetAlpha = (255 + Color.alpha(basePaint.getColor())) / 2;
			effectOffsetRed = (255 + Color.red(basePaint.getColor())) / 2;
			effectOffsetGreen = (255 + Color.green(basePaint.getColor())) / 2;
			effectOffsetBlue = (255 + Color.blue(basePaint.getColor())) / 2;
			effectIntensityAlpha = Androids.currentSettings.getEffectIntensity() * (effectOffsetAlpha - Color.alpha(basePaint.getColor()));
			effectIntensityRed = Androids.currentSettings.getEffectIntensity() * (effectOffsetRed - Color.red(basePaint.getColor()));
			effectIntensityGreen = Androids.currentSettings.getEffectIntensity() * (effectOffsetGreen - Color.green(basePaint.getColor()));
			effectIntensityBlue = Androids.currentSettings.getEffectIntensity() * (effectOffsetBlue - Color.blue(basePaint.getColor()));	
		} else if (effectMode == 5) { 
			// getRandomColourFromIntensity puts the current baseAlpha field into its result. On a
			// fresh flake that is still zero, so the setAlpha two lines down is what gives the
			// colour its real opacity.
			basePaint.setColor(getRandomColourFromIntensity(generator));
			baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((generator.nextFloat() * .3f) + .7f));
			basePaint.setAlpha(baseAlpha);
			effectTheta = (float) (generator.nextDouble() * (2 * 3.1416f));
			effectSpeed = Androids.currentSettings.getEffectSpeed();	
			effectTargetColor = getRandomColourFromIntensity(generator);
			effectTargetPaint.setColor(effectTargetColor);
			// Centre and half-swing per RGB channel, set so that the cosine moves between the
			// start colour and the target. Alpha stays at baseAlpha in this mode.
			effectOffsetRed = (Color.red(effectTargetPaint.getColor()) + Color.red(basePaint.getColor())) / 2;
			effectOffsetGreen = (Color.green(effectTargetPaint.getColor()) + Color.green(basePaint.getColor())) / 2;
			effectOffsetBlue = (Color.blue(effectTargetPaint.getColor()) + Color.blue(basePaint.getColor())) / 2;
			effectIntensityRed = effectOffsetRed - Color.red(basePaint.getColor());
			effectIntensityGreen = effectOffsetGreen - Color.green(basePaint.getColor());	
			effectIntensityBlue = effectOffsetBlue - Color.blue(basePaint.getColor());	
		} else if (effectMode == 6) { 
			// Same as mode 5, but with the half-turn phase range and halved speed used by the
			// pos/neg modes.
			basePaint.setColor(getRandomColourFromIntensity(generator));
			baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((generator.nextFloat() * .3f) + .7f));
			basePaint.setAlpha(baseAlpha);
			effectTheta = (float) (generator.nextDouble() * (3.1416f));
			effectSpeed = Androids.currentSettings.getEffectSpeed() * 0.5f;	
			effectTargetColor = getRandomColourFromIntensity(generator);
			effectTargetPaint.setColor(effectTargetColor);
			effectOffsetRed = (Color.red(effectTargetPaint.getColor()) + Color.red(basePaint.getColor())) / 2;
			effectOffsetGreen = (Color.green(effectTargetPaint.getColor()) + Color.green(basePaint.getColor())) / 2;
			effectOffsetBlue = (Color.blue(effectTargetPaint.getColor()) + Color.blue(basePaint.getColor())) / 2;
			effectIntensityRed = effectOffsetRed - Color.red(basePaint.getColor());
			effectIntensityGreen = effectOffsetGreen - Color.green(basePaint.getColor());	
			effectIntensityBlue = effectOffsetBlue - Color.blue(basePaint.getColor());
		}
	}
	
	// -----------------------------------------------------------------------------------
	// Get us a random colour.
	// -----------------------------------------------------------------------------------
	//
	private int getRandomColourFromIntensity(Random generator) {
		// The colour setting is stored as a decimal string of a packed ARGB int.
		int colourPref = Integer.parseInt(Androids.currentSettings.getFlakeColour());
		float effectIntensity = Androids.currentSettings.getEffectIntensity();
		int red = Color.red(colourPref);
		int green = Color.green(colourPref);
		int blue = Color.blue(colourPref);
		// Each channel moves up by a random part of its headroom to 255 and down by a random part
		// of its value, both scaled by intensity. For red 100 and intensity 0.5, that is up to +77
		// and down to −50, so red lands between 50 and 177. With intensity between 0 and 1 the
		// result stays within 0 to 255.
		int appropriateRed = ((int) (generator.nextFloat() * (255 - red) * effectIntensity) + red) - ((int) (generator.nextFloat() * red * effectIntensity));
		int appropriateGreen = ((int) (generator.nextFloat() * (255 - green) * effectIntensity) + green) - ((int) (generator.nextFloat() * green * effectIntensity));
		int appropriateBlue = ((int) (generator.nextFloat() * (255 - blue) * effectIntensity) + blue) - ((int) (generator.nextFloat() * blue * effectIntensity));
		// Alpha is taken from the baseAlpha field at call time, not from the colour setting.
		return Color.argb(baseAlpha, appropriateRed, appropriateGreen, appropriateBlue);
	}


	// -----------------------------------------------------------------------------------
	// Initialise the flakes physical position and speed.
	// -----------------------------------------------------------------------------------
	//
	public void initialiseFlakePhysics(Random generator) {
		// nextInt(h + 2·size) − size spreads flakes from one sprite height above the canvas to
		// just above the bottom edge, so some start partly off-screen. The x axis uses the same
		// scheme.
		flakeY = generator.nextInt(Androids.globalCanvasSize.height() + actualFlakeSize.y * 2) - actualFlakeSize.y;
		flakeX = generator.nextInt(Androids.globalCanvasSize.width() + actualFlakeSize.x * 2) - actualFlakeSize.x;
		if (Androids.currentSettings.getPhysicsType() == 1) {	// Gyro Snow.
			flakeSpeedY = 2.0f + 5.0f * generator.nextFloat();
			// Keeps three quarters of any earlier horizontal speed. On a new flake that speed is
			// still 0.
			flakeSpeedX = (flakeSpeedX * 0.75f);
		} else if (Androids.currentSettings.getPhysicsType() == 2) {	// Gyro Rain.
			flakeSpeedY = 2.0f + 5.0f * generator.nextFloat();
			flakeSpeedX = (flakeSpeedX * 0.75f);
		} else if (Androids.currentSettings.getPhysicsType() == 3) {	// Gyro Matrix.
			flakeSpeedY = 2.0f + 5.0f * generator.nextFloat();
			flakeSpeedX = (flakeSpeedX * 0.75f);
		} else if (Androids.currentSettings.getPhysicsType() == 4) {	// Gyro Anti-Matrix.
			flakeSpeedY = 2.0f + 5.0f * generator.nextFloat();
			flakeSpeedX = (flakeSpeedX * 0.75f);
		} else if (Androids.currentSettings.getPhysicsType() == 5) {	// Chaos Turbo.
			// changeY acts as constant gravity added to vertical speed each frame in updateFlake.
			changeY = 0.1f;
			// Re-places the flake fully inside the canvas, with y a multiple of 3 within the upper
			// three quarters. nextInt throws if the canvas is not wider than the sprite or is
			// under 4 pixels tall.
			flakeX = (generator.nextInt(Androids.globalCanvasSize.width() - actualFlakeSize.x));
			flakeY = ((generator.nextInt(Androids.globalCanvasSize.height() / 4)) * 3);
			flakeSpeedY = 0;
			flakeSpeedX = (generator.nextFloat() * 10.0f) - 5.0f;
		} else if (Androids.currentSettings.getPhysicsType() == 6) {	// Chaos Normal.
			// Random constant velocity from −5 to 5 on each axis. updateFlake never changes it in
			// this mode.
			flakeSpeedY = (generator.nextFloat() * 10.0f) - 5.0f;
			flakeSpeedX = (generator.nextFloat() * 10.0f) - 5.0f;
		} else if (Androids.currentSettings.getPhysicsType() == 7) {	// Shooting Stars.
			// Here changeY is subtracted each frame, so the initial upward speed of 5 to 10 slows
			// and reverses.
			changeY = 0.1f;
			flakeSpeedY = (5.0f + (generator.nextFloat() * 5.0f));
			flakeSpeedX = (generator.nextFloat() * 4.0f) - 2.0f;
		} else if (Androids.currentSettings.getPhysicsType() == 8) {	// Ferris - up and down.
			// The centre line of the vertical sine is the canvas midline, offset by half a sprite
			// so the sprite itself is centred.
			int globalOffset = (Androids.globalCanvasSize.height() - actualFlakeSize.y) / 2;
			flakeYOffset = globalOffset;
			flakeSpeedX = (generator.nextFloat() * 4.0f) - 2.0f;
			theta = (float) (generator.nextDouble() * (3.1416f * 2));
			// Amplitude is 30% of a random value up to the canvas height plus a sprite, plus 10%
			// of the midline offset. For a 800-pixel canvas and a 50-pixel sprite, that is between
			// 36 and about 291 pixels.
			radiusY = ((generator.nextInt(Androids.globalCanvasSize.height() + actualFlakeSize.y) * 0.3f) + (globalOffset * 0.1f));
			rotationSpeed = ((generator.nextFloat() * 0.03f) + 0.03f);
		} else if (Androids.currentSettings.getPhysicsType() == 9) {	// Firewall - time offset.
			int globalOffset = (Androids.globalCanvasSize.height() - actualFlakeSize.y) / 2;
			// Starting the centre line one sprite above the top means flakes begin by swinging
			// through the upper edge. updateFlake moves this centre when the flake leaves the
			// canvas.
			flakeYOffset = -actualFlakeSize.y;
			flakeSpeedX = (generator.nextFloat() * 4.0f) - 2.0f;
			theta = (float) (generator.nextDouble() * (3.1416f * 2));
			radiusY = ((generator.nextInt(Androids.globalCanvasSize.height() + actualFlakeSize.y) * 0.3f) + (globalOffset * 0.1f));
			rotationSpeed = ((generator.nextFloat() * 0.03f) + 0.03f);
		} else if (Androids.currentSettings.getPhysicsType() == 10) {	// Spirals.
			// Centres an elliptical orbit on the canvas, with independent random radii on each
			// axis.
			int globalOffsetY = (Androids.globalCanvasSize.height() - actualFlakeSize.y) / 2;
			int globalOffsetX = (Androids.globalCanvasSize.width() - actualFlakeSize.x) / 2;
			flakeYOffset = globalOffsetY;
			flakeXOffset = globalOffsetX;
			theta = (float) (generator.nextDouble() * (3.1416f * 2));
			radiusY = ((generator.nextInt(Androids.globalCanvasSize.height() + actualFlakeSize.y) * 0.3f) + (globalOffsetY * 0.1f));
			radiusX = ((generator.nextInt(Androids.globalCanvasSize.width() + actualFlakeSize.x) * 0.3f) + (globalOffsetX * 0.1f));
			rotationSpeed = ((generator.nextFloat() * 0.03f) + 0.03f);
		}
	}

	// -----------------------------------------------------------------------------------
	// Update and draw the flake.
	// -----------------------------------------------------------------------------------
	//
	public void updateFlake(Canvas canvas, Random generator, Resources resources, float gyroOffset) {
		if (Androids.currentSettings.getPhysicsType() == 1) {	// Gyro Snow.
			// Random change of up to ±0.1 per frame. It is zeroed when it would push the speed
			// above 5 or below 1, so vertical speed stays roughly within 1 to 5.
			changeY = 0.2f * generator.nextFloat() - 0.1f;
			if (flakeSpeedY > 5.0f && changeY > 0.0f) changeY = 0.0f;
			if (flakeSpeedY < 1.0f && changeY < 0.0f) changeY = 0.0f;
			flakeSpeedY += changeY;
			flakeSpeedX += (generator.nextFloat() - 0.5f) * 0.5f;
			// Random horizontal wander. Above 3 in magnitude the speed decays by 3% per frame
			// instead of being clamped.
			if (Math.abs(flakeSpeedX) > 3.0f) flakeSpeedX = flakeSpeedX * 0.97f;
			// scrollSpeed is added every frame, so a nonzero value keeps pushing the whole field
			// sideways.
			flakeSpeedX = flakeSpeedX + scrollSpeed;
			flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
			flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
			// Wrap-around: a flake leaving one edge reappears just off-screen on the opposite
			// edge, so it slides back in rather than popping into view.
			if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
			if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
			if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
			if (flakeY > Androids.globalCanvasSize.height()) flakeY = -actualFlakeSize.y;
		} else if (Androids.currentSettings.getPhysicsType() == 2) {	// Gyro Rain.
			changeY = 0.2f * generator.nextFloat() - 0.1f;
			if (flakeSpeedY > 5.0f && changeY > 0.0f) changeY = 0.0f;
			if (flakeSpeedY < 1.0f && changeY < 0.0f) changeY = 0.0f;
			flakeSpeedY += changeY;
			flakeSpeedX += (generator.nextFloat() - 0.5f) * 0.5f;
			if (Math.abs(flakeSpeedX) > 3.0f) flakeSpeedX = flakeSpeedX * 0.97f;
			flakeSpeedX = flakeSpeedX + scrollSpeed;
			// Same drift as mode 1, but y decreases, so flakes rise.
			flakeY -= flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
			flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
			if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
			if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
			if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
			if (flakeY > Androids.globalCanvasSize.height()) flakeY = -actualFlakeSize.y;
		} else if (Androids.currentSettings.getPhysicsType() == 3) {	// Gyro Matrix.
			changeY = 0.2f * generator.nextFloat() - 0.1f;
			if (flakeSpeedY > 5.0f && changeY > 0.0f) changeY = 0.0f;
			if (flakeSpeedY < 1.0f && changeY < 0.0f) changeY = 0.0f;
			flakeSpeedY += changeY;
			flakeSpeedX += (generator.nextFloat() - 0.5f) * 0.5f;
			if (Math.abs(flakeSpeedX) > 3.0f) flakeSpeedX = flakeSpeedX * 0.97f;
			// Mode 3 moves along x using the vertical speed, so scroll goes into WflakeSpeedY, not
			// flakeSpeedX.
			WflakeSpeedY = WflakeSpeedY - scrollSpeed;
			WflakeSpeedY = WflakeSpeedY * 0.97f;
			// The main speed now drives leftward motion, and the wander speed drives half-rate
			// vertical drift.
			flakeX -= flakeSpeedY * Androids.currentSettings.getFlakeSpeed() + WflakeSpeedY;
			flakeY += flakeSpeedX * Androids.currentSettings.getFlakeSpeed() * 0.5f;
			if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
			if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
			if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
			if (flakeY > Androids.globalCanvasSize.height()) flakeY = -actualFlakeSize.y;
		} else if (Androids.currentSettings.getPhysicsType() == 4) {	// Gyro Anti-Matrix.
			changeY = 0.2f * generator.nextFloat() - 0.1f;
			if (flakeSpeedY > 5.0f && changeY > 0.0f) changeY = 0.0f;
			if (flakeSpeedY < 1.0f && changeY < 0.0f) changeY = 0.0f;
			flakeSpeedY += changeY;
			flakeSpeedX += (generator.nextFloat() - 0.5f) * 0.5f;
			if (Math.abs(flakeSpeedX) > 3.0f) flakeSpeedX = flakeSpeedX * 0.97f;
			WflakeSpeedY = WflakeSpeedY + scrollSpeed;
			WflakeSpeedY = WflakeSpeedY * 0.97f;
			// Mirror of mode 3: flakes move right, and scroll is added rather than subtracted.
			flakeX += flakeSpeedY * Androids.currentSettings.getFlakeSpeed() + WflakeSpeedY;
			flakeY += flakeSpeedX * Androids.currentSettings.getFlakeSpeed() * 0.5f;
			if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
			if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
			if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
			if (flakeY > Androids.globalCanvasSize.height()) flakeY = -actualFlakeSize.y;
		} else if (Androids.currentSettings.getPhysicsType() == 5) {	// Chaos Turbo.
			// Gravity from changeY, plus scroll at 97% strength, with no wrap. Flakes bounce
			// inside the canvas instead.
			flakeSpeedY += changeY;
			flakeSpeedX += scrollSpeed * 0.97f;
			flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
			flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
			if (flakeX > Androids.globalCanvasSize.width() - actualFlakeSize.x) { 
				// Side bounces reverse the speed and keep a random 40% to 90% of it, and the
				// position is clamped to the wall so the flake cannot stick outside.
				flakeSpeedX = -flakeSpeedX * ((generator.nextFloat() * 0.5f) + 0.4f);
				flakeX = Androids.globalCanvasSize.width() - actualFlakeSize.x;
			}
			if (flakeX < 0) { 
				flakeSpeedX = -flakeSpeedX * ((generator.nextFloat() * 0.5f) + 0.4f);
				flakeX = 0;
			}
			if (flakeY > Androids.globalCanvasSize.height() - actualFlakeSize.y) {
				flakeY = Androids.globalCanvasSize.height() - actualFlakeSize.y;
				// Floor and ceiling bounces reverse vertical speed with no loss, so only side
				// walls take energy out.
				flakeSpeedY = -flakeSpeedY;
			}
			if (flakeY < 0) {
				flakeY = 0;
				flakeSpeedY = -flakeSpeedY;
			}
		} else if (Androids.currentSettings.getPhysicsType() == 6) {	// Chaos Normal.
			flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
			flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
			if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
			if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
			if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
			if (flakeY > Androids.globalCanvasSize.height()) flakeY = -actualFlakeSize.y;
		} else if (Androids.currentSettings.getPhysicsType() == 7) {	// Shooting Stars.
			// Vertical speed falls by 0.1 each frame and, since y decreases by it, the flake
			// rises, slows, then falls.
			flakeSpeedY -= changeY;
			// Once falling faster than half the speed setting, it gets a fresh upward kick. Only
			// the random 0 to 5 part is scaled by the speed setting; the base 10 is not.
			if (flakeSpeedY < -0.5f * Androids.currentSettings.getFlakeSpeed()) flakeSpeedY = 10.0f + (generator.nextFloat() * 5.0f) * Androids.currentSettings.getFlakeSpeed();
			flakeSpeedX += (generator.nextFloat() - 0.5f) * 0.5f;
			if (Math.abs(flakeSpeedX) > 3.0f) flakeSpeedX = flakeSpeedX * 0.97f;
			flakeSpeedX =  flakeSpeedX + scrollSpeed;
			flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
			flakeY -= flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
			if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
			if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
			if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
			if (flakeY > Androids.globalCanvasSize.height()) flakeY = -actualFlakeSize.y;
		} else if (Androids.currentSettings.getPhysicsType() == 8) {	// Ferris wheel.
			// Scroll nudges the angular speed. Above 0.05 times the speed setting it decays by 4%
			// per frame, so nudges fade back.
			rotationSpeed = rotationSpeed + (0.005f * scrollSpeed);
			if (Math.abs(rotationSpeed) > 0.05f * Androids.currentSettings.getFlakeSpeed()) rotationSpeed = rotationSpeed * 0.96f;
			theta = theta + (rotationSpeed * Androids.currentSettings.getFlakeSpeed());
			flakeSpeedX += (generator.nextFloat() - 0.5f) * 0.5f;
			if (Math.abs(flakeSpeedX) > 3.0f) flakeSpeedX = flakeSpeedX * 0.97f;
			flakeSpeedX =  flakeSpeedX + scrollSpeed;
			flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
			// y is set directly from the sine, not integrated, so the flake bobs up and down
			// around the midline while x drifts and wraps.
			flakeY = flakeYOffset + (FloatMath.sin(theta) * radiusY);
			if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
			if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
		} else if (Androids.currentSettings.getPhysicsType() == 9) {	// Firewall.
			rotationSpeed = rotationSpeed + (0.005f * scrollSpeed);
			if (Math.abs(rotationSpeed) > 0.05f * Androids.currentSettings.getFlakeSpeed()) rotationSpeed = rotationSpeed * 0.96f;
			theta = theta + (rotationSpeed * Androids.currentSettings.getFlakeSpeed());
			flakeSpeedX += (generator.nextFloat() - 0.5f) * 0.5f;
			if (Math.abs(flakeSpeedX) > 3.0f) flakeSpeedX = flakeSpeedX * 0.97f;
			flakeSpeedX =  flakeSpeedX + scrollSpeed;
			flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
			flakeY = flakeYOffset + (FloatMath.sin(theta) * radiusY);
			if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
			if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
			// When the swing leaves the canvas, the centre line jumps to the opposite edge, so the
			// flake re-enters from there. y itself is recomputed next frame.
			if (flakeY < -actualFlakeSize.y) flakeYOffset = Androids.globalCanvasSize.height();
			if (flakeY > Androids.globalCanvasSize.height()) flakeYOffset = -actualFlakeSize.y;
		} else if (Androids.currentSettings.getPhysicsType() == 10) {	// Spirals.
			rotationSpeed = rotationSpeed + (0.005f * scrollSpeed);
			if (Math.abs(rotationSpeed) > 0.05f * Androids.currentSettings.getFlakeSpeed()) rotationSpeed = rotationSpeed * 0.96f;
			theta = theta + (rotationSpeed * Androids.currentSettings.getFlakeSpeed());
			// Sine on x and cosine on y trace an ellipse around the canvas centre. Rotation speed
			// sets how fast it turns, and no wrap is needed.
			flakeX = flakeXOffset + (FloatMath.sin(theta) * radiusX);
			flakeY = flakeYOffset + (FloatMath.cos(theta) * radiusY);
		} 
		
		// Draw the flake and any special effects.
		//
		if (effectMode ==1) {
			// Alpha follows the cosine around effectOffset. With the mode 1 numbers, it runs
			// between about 85 and 170.
			effectTheta += effectSpeed;
			basePaint.setAlpha((int) ((FloatMath.cos(effectTheta) * effectIntensity) + effectOffset));
		} else if (effectMode ==2) {
			effectTheta += effectSpeed;
			// Once past π the phase jumps to 0, so alpha sweeps from peak to trough and snaps
			// back, giving a one-way fade rather than a pulse.
			if (effectTheta > 3.1416f) effectTheta = 0;
			basePaint.setAlpha((int) ((FloatMath.cos(effectTheta) * effectIntensity) + effectOffset));
		} else if (effectMode ==3) {
			effectTheta += effectSpeed;
			// All four channels share one cosine, so the colour and alpha move together between
			// the base colour and the whitened midpoint.
			basePaint.setColor(Color.argb(
					(int) ((FloatMath.cos(effectTheta) * effectIntensityAlpha) + effectOffsetAlpha), 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityRed) + effectOffsetRed), 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityGreen) + effectOffsetGreen), 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityBlue) + effectOffsetBlue)));
		} else if (effectMode ==4) {
			effectTheta += effectSpeed;
			if (effectTheta > 3.1416f) effectTheta = 0;
			basePaint.setColor(Color.argb(
					(int) ((FloatMath.cos(effectTheta) * effectIntensityAlpha) + effectOffsetAlpha), 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityRed) + effectOffsetRed), 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityGreen) + effectOffsetGreen), 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityBlue) + effectOffsetBlue)));
		} else if (effectMode ==5) {
			effectTheta += effectSpeed;
			// At the end of each full turn, a new target is picked. The base paint's current
			// colour, which at phase 2π sits near the old start, becomes the new start. Because
			// the intensity here is measured from the target, cosine 1 gives the start and cosine
			// −1 gives the target.
			if (effectTheta > (2 * 3.1416f)) {
				effectTheta = 0;
				effectTargetColor = getRandomColourFromIntensity(generator);
				effectTargetPaint.setColor(effectTargetColor);
				effectOffsetRed = (float) (Color.red(basePaint.getColor()) + Color.red(effectTargetPaint.getColor())) / 2 ;
				effectOffsetGreen = (float)  (Color.green(basePaint.getColor()) + Color.green(effectTargetPaint.getColor())) / 2;
				effectOffsetBlue = (float) (Color.blue(basePaint.getColor()) + Color.blue(effectTargetPaint.getColor())) / 2;
				effectIntensityRed = effectOffsetRed - Color.red(effectTargetPaint.getColor());
				effectIntensityGreen = effectOffsetGreen - Color.green(effectTargetPaint.getColor());	
				effectIntensityBlue = effectOffsetBlue - Color.blue(effectTargetPaint.getColor());	
			}	
			// Alpha stays fixed at baseAlpha. Only RGB follows the cosine.
			basePaint.setColor(Color.argb(baseAlpha, 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityRed) + effectOffsetRed), 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityGreen) + effectOffsetGreen), 
					(int) ((FloatMath.cos(effectTheta) * effectIntensityBlue) + effectOffsetBlue)));
		} else if (effectMode ==6) {
			effectTheta += effectSpeed;
			// Each half-turn picks both a new start and a new target, so the colour sweeps from
			// start to target and then jumps to an unrelated pair.
			if (effectTheta > 3.1416f) {	
				effectTheta = 0;
				effectTargetColor = getRandomColourFromIntensity(generator);
				effectTargetPaint.setColor(effectTargetColor);
				effectOldColor = getRandomColourFromIntensity(generator);
				effectOldPaint.setColor(effectOldColor);
				effectOffsetRed = (float) (Color.red(effectOldPaint.getColor()) + Color.red(effectTargetPaint.getColor())) / 2 ;
				effectOffsetGreen = (float)  (Color.green(effectOldPaint.getColor()) + Color.green(effectTargetPaint.getColor())) / 2;
				effectOffsetBlue = (float) (Color.blue(effectOldPaint.getColor()) + Color.blue(effectTargetPaint.getColor())) / 2;
				effectIntensityRed = effectOffsetRed - Color.red(effectTargetPaint.getColor());
				effectIntensityGreen = effectOffsetGreen - Color.green(effectTargetPaint.getColor());	
				effectIntensityBlue = effectOffsetBlue - Color.blue(effectTargetPaint.getColor());	
			}
			basePaint.setColor(Color.argb(baseAlpha, 
				(int) ((FloatMath.cos(effectTheta) * effectIntensityRed) + effectOffsetRed), 
				(int) ((FloatMath.cos(effectTheta) * effectIntensityGreen) + effectOffsetGreen), 
				(int) ((FloatMath.cos(effectTheta) * effectIntensityBlue) + effectOffsetBlue)));
		}
		// gyroOffset shifts only the drawn position and is never stored, so the physics above
		// ignore it.
		canvas.drawBitmap(flakeImage, flakeX + gyroOffset, flakeY, basePaint);
	}

	// -----------------------------------------------------------------------------------
	// Regenerate the flake's graphics. This allows them to change their size.
	// -----------------------------------------------------------------------------------
	//
	public void generateFlakeGraphics(Random generator, Resources resources) {
		boolean rotate = true;
		// Scale is (minimum + random 0 to 0.5) × maximum × 0.5. With a minimum of 0.5 and a
		// maximum of 2, that gives a scale between 0.5 and 1.0.
		flakeScale = (Androids.currentSettings.getMinSize() + (generator.nextFloat() * 0.5f)) * Androids.currentSettings.getMaxSize() * 0.5f;
		// The shape setting may hold several selected types. If none can be parsed, type "1" is
		// used.
		String[] shape_types = ListPreferenceMultiSelect.parseStoredValue(Androids.currentSettings.getSnowType());
		if (shape_types == null) {
			shape_types = new String[] {"1"};
		}
		// Decoded up front so flakeImageTemp holds a bitmap before the switches replace it.
		Bitmap flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.android06);

		// Each flake picks one of the selected types with equal chance, then one image within that
		// type.
		String type = shape_types[generator.nextInt(shape_types.length)];
		if (type.equals("1")) {
			rotate = false;
			switch (generator.nextInt(6)) {
			case 0:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.android01);
			break;
			case 1:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.android02);
			break;
			case 2:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.android03);
			break;
			case 3:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.android04);
			break;
			case 4:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.android05);
			break;
			case 5:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.android06);
			break;
			}
		} else if (type.equals("2")) {
			// Seven cases over four images, so star05, star06 and star08 are each twice as likely
			// as star01.
			switch (generator.nextInt(7)) {
			case 0:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.star05);
			break;
			case 1:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.star06);
			break;
			case 2:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.star08);
			break;
			case 3:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.star01);
			break;
			case 4:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.star05);
			break;
			case 5:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.star06);
			break;
			case 6:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.star08);
			break;
			}
		} else if (type.equals("3")) {				
			// planet01 fills two of five cases and is the only planet left unrotated.
			switch (generator.nextInt(5)) {
			case 0:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.planet01);
			rotate = false;
			break;
			case 1:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.planet02);
			break;
			case 2:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.planet03);
			break;
			case 3:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.planet04);
			break;
			case 4:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.planet01);
			rotate = false;
			break;
			}
		} else {
			// Ship.
			switch (generator.nextInt(6)) {
			case 0:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.ship01);
			break;
			case 1:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.ship02);
			break;
			case 2:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.ship04);
			break;
			case 3:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.ship05);
			break;
			case 4:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.ship06);
			break;
			case 5:  flakeImageTemp = BitmapFactory.decodeResource(resources, R.drawable.ship07);
			break;
			}
		}

		// Scaling is applied first and rotation second, about the centre of the unscaled bitmap.
		// createBitmap grows the output to hold the rotated corners, with filtering for smooth
		// edges.
		Matrix matrix = new Matrix();					
		matrix.postScale(flakeScale, flakeScale);
		// The android images and planet01 stay upright. Every other image is turned by a random
		// whole degree from 0 to 359.
		if (rotate) matrix.postRotate(generator.nextInt(360), flakeImageTemp.getWidth() * 0.5f, flakeImageTemp.getHeight() * 0.5f);
		flakeImage = Bitmap.createBitmap(flakeImageTemp, 0, 0, flakeImageTemp.getWidth(), flakeImageTemp.getHeight(), matrix, true);
		flakeImageTemp.recycle();
		// Size is read from the scaled and rotated bitmap. Later wrapping and bouncing use these
		// dimensions.
		actualFlakeSize = new Point(flakeImage.getWidth(), flakeImage.getHeight());
		Bitmap transformed = flakeImage;
		// extractAlpha keeps only the shape's alpha. When drawn, the pixels take basePaint's
		// colour, which is what lets the colour effects tint the sprite. The full-colour bitmap is
		// then recycled.
		flakeImage = flakeImage.extractAlpha();
		transformed.recycle();
	}
}
