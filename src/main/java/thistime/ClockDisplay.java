package thistime;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

class ClockDisplay extends JComponent {

  /* constants and enumerated values */
  private enum Action {
    PAINT  // method paint (Graphics g)
  };

  /* images (putative constants) */
  private static final BufferedImage[] UNSCALED_IMAGES = new BufferedImage[13]; // digits 0-9, colon, "am" 12-hour label and "pm" 12-hour label
  private static final int COLON_INDEX = 10;
  private static final int AM_INDEX = 11;
  private static final int PM_INDEX = 12;
  private static int UNSCALED_DIGIT_WIDTH;
  private static int UNSCALED_DIGIT_HEIGHT;
  private static int UNSCALED_COLON_WIDTH;
  private static int UNSCALED_AM_WIDTH;
  private static int UNSCALED_AM_HEIGHT;
  private static final double SMALL_DIGIT_RATIO = 0.60; // ratio of small digits to regular digits
  private static final int PADDING = 20; // width of padding for each major element
  private final Image[] scaledImages = new Image[13];
  private final Image[] smallScaledImages = new Image[10]; // scaled-down digits for seconds value
  private int unscaledSizeHashCode = -1;
  private int scaledSizeHashCode = -1;

  static {
    try {
      // load unscaled images
      for (int i = 0; i <= 9; i++) {
        UNSCALED_IMAGES[i] = ImageIO.read(ClockDisplay.class.getResource("/thistime/resources/digit" + i + ".png"));
      }
      UNSCALED_IMAGES[COLON_INDEX] = ImageIO.read(ClockDisplay.class.getResource("/thistime/resources/colon.png"));
      UNSCALED_IMAGES[AM_INDEX] = ImageIO.read(ClockDisplay.class.getResource("/thistime/resources/am.png"));
      UNSCALED_IMAGES[PM_INDEX] = ImageIO.read(ClockDisplay.class.getResource("/thistime/resources/pm.png"));

      // extract unscaled image dimensions
      UNSCALED_DIGIT_WIDTH = UNSCALED_IMAGES[0].getWidth();
      UNSCALED_DIGIT_HEIGHT = UNSCALED_IMAGES[0].getHeight();
      UNSCALED_COLON_WIDTH = UNSCALED_IMAGES[COLON_INDEX].getWidth();
      UNSCALED_AM_WIDTH = UNSCALED_IMAGES[AM_INDEX].getWidth();
      UNSCALED_AM_HEIGHT = UNSCALED_IMAGES[AM_INDEX].getHeight();
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /** the actual clock value this display will render */
  private final ClockValue value;

  ClockDisplay(ClockValue value) {

    // save value reference
    this.value = value;
  }

  @Override
  public void paint(Graphics g) {
    synchronized (this.value) {
      doAction(Action.PAINT, g);
    }
  }

  private void doAction(final Action action, Object arg) {

    /* prepare additional arguments */
    Graphics g = null;
    switch (action) {
      case PAINT:
        g = (Graphics) arg;
        break;
    }

    /* determine parameters for rendering */
    // obtain canvas dimensions
    final int hourValueLength =      // length (i.e. number of digits) of hour value
      this.value.hour24
      ? 2
      : String.valueOf(this.value.h).length();
    final Rectangle bounds = getBounds(); // bounds of this component
    final int canvasWidth = (int) bounds.getWidth(); // width of canvas in pixels
    final int canvasHeight = (int) bounds.getHeight(); // height of canvas in pixels

    // compute required string dimensions (unscaled)
    final int unscaledTotalWidth =                                             // total width of unscaled display
      UNSCALED_COLON_WIDTH +                                                   // colon width
      (int) ((1.2 + hourValueLength + 2.0) * UNSCALED_DIGIT_WIDTH) +           // hour digits, 2 minute digits and 2 small second digits (1.2 digit widths)
      (6 + hourValueLength) * PADDING;                                         // padding around and between the elements
    final int unscaledTotalHeight = UNSCALED_DIGIT_HEIGHT + 2 * PADDING;       // total height of unscaled display

    // compute scaling ratio and obtain destination dimensions
    final Dimension scaledDimension = GraphicsManipulator.scaleToFitKeepRatio(unscaledTotalWidth, unscaledTotalHeight, canvasWidth, canvasHeight);

    // compute scaled dimensions of each element
    final int scaledTotalWidth = (int) scaledDimension.getWidth();    // total width of scaled display
    final int scaledTotalHeight = (int) scaledDimension.getHeight();  // total height of scaled display
    final int digitWidth = scaledTotalWidth * UNSCALED_DIGIT_WIDTH / unscaledTotalWidth;
    final int digitHeight = scaledTotalHeight * UNSCALED_DIGIT_HEIGHT / unscaledTotalHeight;
    final int colonWidth = scaledTotalWidth * UNSCALED_COLON_WIDTH / unscaledTotalWidth;
    final int smallDigitWidth = (int) (SMALL_DIGIT_RATIO * digitWidth);
    final int smallDigitHeight = (int) (SMALL_DIGIT_RATIO * digitHeight);
    final int padding = scaledTotalWidth * PADDING / unscaledTotalWidth;
    final Dimension scaledAmDimension = GraphicsManipulator.scaleToFitKeepRatio(UNSCALED_AM_WIDTH, UNSCALED_AM_HEIGHT,
                                                                                 2 * smallDigitWidth + padding,
                                                                                 (scaledTotalHeight - smallDigitHeight - 3 * padding));
    final int amWidth = (int) scaledAmDimension.getWidth();
    final int amHeight = (int) scaledAmDimension.getHeight();
    int offsetX = padding + (canvasWidth - scaledTotalWidth) / 2; // x-coordinate of left boundary of active area
    int offsetY = padding + (canvasHeight - scaledTotalHeight) / 2; // y-coordinate of top boundary of active area

    // regenerate scaled images if necessary
    final int newUnscaledSizeHashCode = unscaledTotalWidth * unscaledTotalHeight;
    final int newScaledSizeHashCode = scaledTotalWidth * scaledTotalHeight;
    if ((newUnscaledSizeHashCode != this.unscaledSizeHashCode) ||
        (newScaledSizeHashCode != this.scaledSizeHashCode)) {

      for (int i = 0; i <= 9; i++) {
        this.scaledImages[i] = ((digitWidth != 0) && (digitHeight != 0)) ?
                               UNSCALED_IMAGES[i].getScaledInstance(digitWidth, digitHeight, Image.SCALE_SMOOTH) :
                               UNSCALED_IMAGES[i];
        this.smallScaledImages[i] = ((smallDigitWidth != 0) && (smallDigitHeight != 0)) ?
                               UNSCALED_IMAGES[i].getScaledInstance(smallDigitWidth, smallDigitHeight, Image.SCALE_SMOOTH) :
                               UNSCALED_IMAGES[i];
      }
      this.scaledImages[COLON_INDEX] = ((colonWidth != 0) && (digitHeight != 0)) ?
                             UNSCALED_IMAGES[COLON_INDEX].getScaledInstance(colonWidth, digitHeight, Image.SCALE_SMOOTH) :
                             UNSCALED_IMAGES[COLON_INDEX];
      this.scaledImages[AM_INDEX] = ((amWidth != 0) && (amHeight != 0)) ?
                             UNSCALED_IMAGES[AM_INDEX].getScaledInstance(amWidth, amHeight, Image.SCALE_SMOOTH) :
                             UNSCALED_IMAGES[AM_INDEX];
      this.scaledImages[PM_INDEX] = ((amWidth != 0) && (amHeight != 0)) ?
                             UNSCALED_IMAGES[PM_INDEX].getScaledInstance(amWidth, amHeight, Image.SCALE_SMOOTH) :
                             UNSCALED_IMAGES[PM_INDEX];

      this.unscaledSizeHashCode = newUnscaledSizeHashCode;
      this.scaledSizeHashCode = newScaledSizeHashCode;
    }

    /* perform the requested action */
    // hour
    int hourValueLeft = this.value.h;
    for (int i = hourValueLength - 1; i >= 0; i--) {
      final int divisor = (int) Math.pow(10, i);
      final int digit = hourValueLeft / divisor;
      hourValueLeft -= digit * divisor;

      if (action == Action.PAINT) {
        g.drawImage(this.scaledImages[digit], offsetX, offsetY, null);
      }

      offsetX += digitWidth + padding;
    }
    if (action == Action.PAINT) {
      g.drawImage(this.scaledImages[COLON_INDEX], offsetX, offsetY, null);
    }
    offsetX += colonWidth + padding;

    // minute
    int minuteValueLeft = this.value.m;
    for (int i = 1; i >= 0; i--) {
      final int divisor = (int) Math.pow(10, i);
      final int digit = minuteValueLeft / divisor;
      minuteValueLeft -= digit * divisor;

      if (action == Action.PAINT) {
        g.drawImage(this.scaledImages[digit], offsetX, offsetY, null);
      }

      offsetX += digitWidth + padding;
    }
    // "am" or "pm" 12-hour labels
    if (!this.value.hour24 && (action == Action.PAINT)) {
      g.drawImage(this.scaledImages[this.value.am ? AM_INDEX : PM_INDEX],
                  offsetX + (2 * smallDigitWidth + padding - amWidth) / 2,
                  offsetY + (scaledTotalHeight - smallDigitHeight - 3 * padding - amHeight) / 2,
                  null);
    }

    // second
    int secondValueLeft = this.value.s;
    for (int i = 1; i >= 0; i--) {
      final int divisor = (int) Math.pow(10, i);
      final int digit = secondValueLeft / divisor;
      secondValueLeft -= digit * divisor;

      if (action == Action.PAINT) {
        g.drawImage(this.smallScaledImages[digit], offsetX, offsetY + digitHeight - smallDigitHeight, null);
      }

      offsetX += smallDigitWidth + padding;
    }
  }
}
