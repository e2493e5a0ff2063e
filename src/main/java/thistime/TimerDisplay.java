/*
 * Draws a signed hours:minutes:seconds timer value from digit, colon and minus-sign images, and
 * lets the user edit it with clicks and the mouse wheel while set mode is on. Painting, mouse
 * clicks and wheel turns all take the lock on the shared TimerValue and then go through doAction.
 * That method makes one layout pass: it scales the whole display to the component, refreshes the
 * cached scaled images when the size changes, and then walks left to right. On that walk it either
 * draws each part or tests whether the mouse hit that part's edit box. Drawing and hit-testing use
 * the same offsets, so the edit regions always line up with what was painted.
 */
package thistime;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

class TimerDisplay extends JComponent {
    private static final BufferedImage[] UNSCALED_IMAGES = new BufferedImage[12];
    private static final int COLON_INDEX = 10;
    private static final int NEGATIVE_SIGN_INDEX = 11;
    /**
     * Set once by the static initializer from the loaded images. Every digit is laid out at the
     * size of the digit-0 image.
     */
    private static int UNSCALED_DIGIT_WIDTH;
    private static int UNSCALED_DIGIT_HEIGHT;
    private static int UNSCALED_COLON_WIDTH;
    /**
     * Seconds are drawn at 60% of the full digit size, bottom-aligned with the hour and minute
     * digits.
     */
    private static final double SMALL_DIGIT_RATIO = 0.6;
    /**
     * Spacing in unscaled pixels, placed before the first element and after every drawn element.
     * It is scaled along with the images.
     */
    private static final int PADDING = 20;
    private static final Color SET_MODE_BOX_COLOR = new Color(255, 0, 0);

    /**
     * Indices 0–9 hold digits, then the colon and the minus sign, at the current scale. The array
     * is rebuilt only when the layout size changes.
     */
    private final Image[] scaledImages = new Image[12];
    private final Image[] smallScaledImages = new Image[10];
    /**
     * These fields remember the width×height products used for the cached images. The starting
     * value of -1 makes the first doAction call always build the scaled images.
     */
    private int unscaledSizeHashCode = -1;
    private int scaledSizeHashCode = -1;

    private final TimerValue value;
    /**
     * Volatile because setSetMode may be called from a thread other than the one delivering paint
     * and mouse events.
     */
    private volatile boolean setMode;

    private enum Action {
        PAINT, MOUSE_CLICKED, MOUSE_WHEEL_MOVED
    }

    static {
        try {
            for (int i = 0; i <= 9; i++) {
                UNSCALED_IMAGES[i] = ImageIO.read(
                        TimerDisplay.class.getResource("/thistime/resources/digit" + i + ".png")
                );
            }
            UNSCALED_IMAGES[COLON_INDEX] = ImageIO.read(
                    TimerDisplay.class.getResource("/thistime/resources/colon.png")
            );
            UNSCALED_IMAGES[NEGATIVE_SIGN_INDEX] = ImageIO.read(
                    TimerDisplay.class.getResource("/thistime/resources/neg.png")
            );
            UNSCALED_DIGIT_WIDTH = UNSCALED_IMAGES[0].getWidth();
            UNSCALED_DIGIT_HEIGHT = UNSCALED_IMAGES[0].getHeight();
            UNSCALED_COLON_WIDTH = UNSCALED_IMAGES[COLON_INDEX].getWidth();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Mouse events are ignored unless set mode is on. Handlers lock the TimerValue, as paint does,
     * so an edit and a repaint never interleave.
     */
    TimerDisplay(TimerValue value) {
        this.value = value;

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (setMode) {
                    synchronized (TimerDisplay.this.value) {
                        doAction(Action.MOUSE_CLICKED, e);
                    }
                }
            }
        });
        addMouseWheelListener(new MouseAdapter() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // A smooth scroll of less than a whole notch has no rotation and changes nothing.
                if (setMode && e.getWheelRotation() != 0) {
                    synchronized (TimerDisplay.this.value) {
                        doAction(Action.MOUSE_WHEEL_MOVED, e);
                    }
                }
            }
        });
    }

    void setSetMode(boolean setMode) {
        this.setMode = setMode;
    }

    /**
     * All drawing goes through the shared layout in doAction while holding the TimerValue lock.
     */
    @Override
    public void paint(Graphics g) {
        synchronized (value) {
            doAction(Action.PAINT, g);
        }
    }

    /**
     * For PAINT, arg is a Graphics. For the mouse actions it is the event, and g stays null; every
     * draw call below is guarded by the action, so that null is never used.
     */
    private void doAction(Action action, Object arg) {
        Graphics g = null;
        int mouseX = 0, mouseY = 0, mouseScroll = 0;
        switch (action) {
            case PAINT:
                g = (Graphics) arg;
                break;
            case MOUSE_CLICKED:
                MouseEvent me = (MouseEvent) arg;
                mouseX = me.getX();
                mouseY = me.getY();
                break;
            case MOUSE_WHEEL_MOVED:
                MouseWheelEvent mwe = (MouseWheelEvent) arg;
                mouseX = mwe.getX();
                mouseY = mwe.getY();
                // An upward wheel turn (negative rotation) increments. A downward one decrements.
                mouseScroll = mwe.getWheelRotation() < 0 ? 1 : -1;
                break;
        }

        // The number of hour digits sets the layout width, so, for example, going from 9 to 10
        // hours makes the display wider and rescales everything.
        final int hourValueLength = String.valueOf(value.h).length();

        Rectangle bounds = getBounds();
        int canvasWidth = (int)bounds.getWidth();
        int canvasHeight = (int)bounds.getHeight();

        // The width is the colon, plus 1.2 digit widths for the two small second digits (2 × 0.6),
        // the hour digits, two minute digits and an optional sign. Paddings number 6 + hour digits
        // + sign. Example: h=5, not negative, digit 100×150, colon 40 gives 40 + (int)(4.2×100) +
        // 7×20 = 600 wide and 150 + 40 = 190 high.
        int unscaledTotalWidth = UNSCALED_COLON_WIDTH + (int)((1.2 + hourValueLength + 2.0 + (value.negative ? 1 : 0)) * UNSCALED_DIGIT_WIDTH)
                + (6 + hourValueLength + (value.negative ? 1 : 0)) * PADDING;
        int unscaledTotalHeight = UNSCALED_DIGIT_HEIGHT + 2 * PADDING;
        Dimension scaledDimension = GraphicsManipulator.scaleToFitKeepRatio(
                unscaledTotalWidth, unscaledTotalHeight,
                canvasWidth, canvasHeight
        );
        int scaledTotalWidth = (int)scaledDimension.getWidth();
        int scaledTotalHeight = (int)scaledDimension.getHeight();

        // Each size is scaled by the ratio of scaled to unscaled total. Continuing the example
        // with a 300×95 result: digits are 300×100/600 = 50 wide and 95×150/190 = 75 high, the
        // colon is 20 wide, padding is 10, and small digits are 30×45.
        int digitWidth = scaledTotalWidth * UNSCALED_DIGIT_WIDTH / unscaledTotalWidth;
        int digitHeight = scaledTotalHeight * UNSCALED_DIGIT_HEIGHT / unscaledTotalHeight;
        int colonWidth = scaledTotalWidth * UNSCALED_COLON_WIDTH / unscaledTotalWidth;
        int smallDigitWidth = (int)(SMALL_DIGIT_RATIO * digitWidth);
        int smallDigitHeight = (int)(SMALL_DIGIT_RATIO * digitHeight);

        int padding = scaledTotalWidth * PADDING / unscaledTotalWidth;

        // This centres the scaled block in the component, then steps in by one padding for the
        // left and top margin.
        int offsetX = padding + (canvasWidth - scaledTotalWidth) / 2;
        int offsetY = padding + (canvasHeight - scaledTotalHeight) / 2;

        int newUnscaledSizeHashCode = unscaledTotalWidth * unscaledTotalHeight;
        int newScaledSizeHashCode = scaledTotalWidth * scaledTotalHeight;

        // Scaled copies are rebuilt only when the unscaled or scaled size product changes. A zero
        // target size falls back to the unscaled image, because Image.getScaledInstance rejects a
        // zero width or height.
        if (newUnscaledSizeHashCode != unscaledSizeHashCode || newScaledSizeHashCode != scaledSizeHashCode) {
            for (int i = 0; i <= 9; i++) {
                scaledImages[i] = (digitWidth == 0 || digitHeight == 0)
                        ? UNSCALED_IMAGES[i]
                        : UNSCALED_IMAGES[i].getScaledInstance(digitWidth, digitHeight, Image.SCALE_SMOOTH);
                smallScaledImages[i] = (smallDigitWidth == 0 || smallDigitHeight == 0)
                        ? UNSCALED_IMAGES[i]
                        : UNSCALED_IMAGES[i].getScaledInstance(smallDigitWidth, smallDigitHeight, Image.SCALE_SMOOTH);
            }
            scaledImages[COLON_INDEX] = (colonWidth == 0 || digitHeight == 0)
                    ? UNSCALED_IMAGES[COLON_INDEX]
                    : UNSCALED_IMAGES[COLON_INDEX]
                    .getScaledInstance(colonWidth, digitHeight, Image.SCALE_SMOOTH);
            scaledImages[NEGATIVE_SIGN_INDEX] = (digitWidth == 0 || digitHeight == 0)
                    ? UNSCALED_IMAGES[NEGATIVE_SIGN_INDEX]
                    : UNSCALED_IMAGES[NEGATIVE_SIGN_INDEX]
                    .getScaledInstance(digitWidth, digitHeight, Image.SCALE_SMOOTH);

            unscaledSizeHashCode = newUnscaledSizeHashCode;
            scaledSizeHashCode = newScaledSizeHashCode;
        }

        // set mode - h
        if (setMode) {
            // The hour edit box covers the minus sign, when present, and all hour digits, with no
            // trailing padding. Example: 2 hour digits, negative, digit 50, padding 10 gives 3×60
            // - 10 = 170.
            int boxWidth = (digitWidth + padding) * (hourValueLength + (value.negative ? 1 : 0)) - padding;
            int boxHeight = digitHeight;
            switch (action) {
                case PAINT:
                    // The red colour set here is kept by the Graphics for the minute and second
                    // boxes drawn later in this pass.
                    g.setColor(SET_MODE_BOX_COLOR);
                    g.drawRect(offsetX, offsetY, boxWidth, boxHeight);
                    // This draws a dashed line across the middle, 2 px dash then 3 px gap, marking
                    // the boundary between the upper half (increment) and lower half (decrement).
                    for (int i = 2; i < boxWidth; i += 5) {
                        g.drawLine(offsetX + i - 2, offsetY + boxHeight / 2, offsetX + i, offsetY + boxHeight / 2);
                    }
                    break;
                case MOUSE_CLICKED:
                case MOUSE_WHEEL_MOVED:
                    if (mouseX >= offsetX && mouseX <= offsetX + boxWidth
                            && mouseY >= offsetY && mouseY <= offsetY + boxHeight) {
                        boolean increment;
                        if (action == Action.MOUSE_CLICKED) {
                            increment = mouseY <= offsetY + (boxHeight / 2);
                        } else {
                            increment = mouseScroll > 0;
                        }

                        // Hours and sign together act as one signed hour count stepped by one. For
                        // example, -1 goes to -0 and then to +0 going up. Going down from 0:00:00
                        // jumps straight to -1:00:00, while 0:mm:ss goes to -0:mm:ss.
                        if (increment) {
                            if (value.negative) {
                                if (value.h == 0) {
                                    value.negative = false;
                                } else {
                                    value.h -= 1;
                                }
                            } else {
                                value.h += 1;
                            }
                        } else {
                            if (value.negative) {
                                value.h += 1;
                            } else {
                                if (value.h == 0) {
                                    if (value.m == 0 && value.s == 0) {
                                        value.h += 1;
                                    }
                                    value.negative = true;
                                } else {
                                    value.h -= 1;
                                }
                            }
                        }
                        // A zero time is never left marked negative.
                        if (value.h == 0 && value.m == 0 && value.s == 0) {
                            value.negative = false;
                        }
                        // Only one field changes per event. Returning here stops the hit test from
                        // reaching the fields to the right.
                        repaint();
                        return;
                    }
                    break;
            }
        }

        // The minus sign takes one digit slot. Its offset advances on every action, so the hit
        // boxes further right stay aligned with the drawing.
        if (value.negative) {
            if (action == Action.PAINT) {
                g.drawImage(scaledImages[NEGATIVE_SIGN_INDEX], offsetX, offsetY, null);
            }
            offsetX += digitWidth + padding;
        }

        long hourValueLeft = value.h;
        int divisor;
        int digit;
        // Hour digits are peeled off from the most significant one. Example: h=123 gives divisor
        // 100 → digit 1, leaving 23; divisor 10 → digit 2, leaving 3; divisor 1 → digit 3.
        for (int i = hourValueLength - 1; i >= 0; i--) {
            divisor = (int)Math.pow(10, i);
            digit = (int)(hourValueLeft / divisor);
            hourValueLeft -= digit * divisor;
            if (action == Action.PAINT) {
                g.drawImage(scaledImages[digit], offsetX, offsetY, null);
            }
            offsetX += digitWidth + padding;
        }
        if (action == Action.PAINT) {
            g.drawImage(scaledImages[COLON_INDEX], offsetX, offsetY, null);
        }
        offsetX += colonWidth + padding;

        // set mode - m
        {
            int minuteValueLeft = value.m;
            // There are always two minute digits. The tens digit (divisor 10) gets its own edit
            // box, so clicking it steps the minutes by 10, and the units digit steps them by 1.
            for (int i = 1; i >= 0; i--) {
                divisor = (int) Math.pow(10, i);
                digit = minuteValueLeft / divisor;
                minuteValueLeft -= digit * divisor;
                if (action == Action.PAINT) {
                    g.drawImage(scaledImages[digit], offsetX, offsetY, null);
                }
                if (setMode) {
                    switch (action) {
                        case PAINT:
                            g.drawRect(offsetX, offsetY, digitWidth, digitHeight);
                            for (int j = 2; j < digitWidth; j += 5) {
                                g.drawLine(offsetX + j - 2, offsetY + digitHeight / 2, offsetX + j, offsetY + digitHeight / 2);
                            }
                            break;
                        case MOUSE_CLICKED:
                        case MOUSE_WHEEL_MOVED:
                            if (mouseX >= offsetX && mouseX <= offsetX + digitWidth
                                    && mouseY >= offsetY && mouseY <= offsetY + digitHeight) {
                                boolean increment;
                                if (action == Action.MOUSE_CLICKED) {
                                    increment = mouseY <= offsetY + (digitHeight / 2);
                                } else {
                                    increment = mouseScroll > 0;
                                }

                                if (increment) {
                                    // A step that would leave 0..59 is ignored rather than
                                    // wrapped. For example, 55 with tens-up stays 55, and 05 with
                                    // tens-down stays 05.
                                    if (value.m + divisor <= 59) {
                                        value.m += divisor;
                                    }
                                } else {
                                    if (value.m - divisor >= 0) {
                                        value.m -= divisor;
                                    }
                                }
                                if (value.h == 0 && value.m == 0 && value.s == 0) {
                                    value.negative = false;
                                }
                                repaint();
                                return;
                            }
                            break;
                        default:
                    }
                }
                offsetX += digitWidth + padding;
            }
        }

        // set mode - s
        {
            int secondValueLeft = value.s;
            for (int i = 1; i >= 0; i--) {
                divisor = (int) Math.pow(10, i);
                digit = secondValueLeft / divisor;
                secondValueLeft -= digit * divisor;
                if (action == Action.PAINT) {
                    // Small second digits sit on the baseline of the large digits: they are
                    // shifted down by the height difference, 75 - 45 = 30 in the example.
                    g.drawImage(smallScaledImages[digit], offsetX, offsetY + digitHeight - smallDigitHeight, null);
                }
                if (setMode) {
                    switch (action) {
                        case PAINT:
                            g.drawRect(
                                    offsetX, offsetY + digitHeight - smallDigitHeight,
                                    smallDigitWidth, smallDigitHeight
                            );
                            for (int j = 2; j < smallDigitWidth; j += 5) {
                                g.drawLine(
                                        offsetX + j - 2, offsetY + digitHeight - smallDigitHeight / 2,
                                        offsetX + j, offsetY + digitHeight - smallDigitHeight / 2
                                );
                            }
                            break;
                        case MOUSE_CLICKED:
                        case MOUSE_WHEEL_MOVED:
                            // The hit area is only the small digit's own rectangle, so a click in
                            // the empty space above it does nothing.
                            if (mouseX >= offsetX && mouseX <= offsetX + smallDigitWidth
                                    && mouseY >= offsetY + digitHeight - smallDigitHeight && mouseY <= offsetY + digitHeight) {
                                boolean increment;
                                if (action == Action.MOUSE_CLICKED) {
                                    increment = mouseY <= offsetY + digitHeight - (smallDigitHeight / 2);
                                } else {
                                    increment = mouseScroll > 0;
                                }

                                if (increment) {
                                    // Seconds follow the same 0..59 rule as minutes, with the tens
                                    // digit stepping by 10 and the units digit by 1.
                                    if (value.s + divisor <= 59) {
                                        value.s += divisor;
                                    }
                                } else {
                                    if (value.s - divisor >= 0) {
                                        value.s -= divisor;
                                    }
                                }
                                if (value.h == 0 && value.m == 0 && value.s == 0) {
                                    value.negative = false;
                                }
                                repaint();
                                return;
                            }
                            break;
                        default:
                    }
                }
                // The small digits advance by their own width. The trailing padding after the last
                // second digit forms the right margin counted in the width formula.
                offsetX += smallDigitWidth + padding;
            }
        }
    }
}
