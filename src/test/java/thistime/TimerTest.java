/*
 * Drives timer windows the way a user would. Each window is opened through the tray menu, its
 * first content component is kept as the display, and buttons are clicked by their field names.
 * Private state such as the value and alarmPlaying is read back through Desk.field. In Set mode
 * the digit boxes are found by painting the display into an image and scanning it for red
 * rectangles; a click near a box's top or bottom edge raises or lowers that digit. Timed checks
 * wait for a shown value rather than sleeping for a fixed time.
 */
package thistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Timers as the tray menu opens them, set with the mouse on their display and run with their own buttons.
 */
public class TimerTest
{
    /**
     * These are indices into the list that boxes returns, which runs left to right; index 3, the
     * second tens, goes unused.
     */
    private static final int HOURS = 0, MINUTE_TENS = 1, MINUTE_UNITS = 2, SECOND_UNITS = 4;
    
    private Desk desk;
    private TimerUnit timer;
    private JComponent display;
    
    @Before
    public void start() throws Exception
    {
        desk = Desk.start();
    }
    
    @After
    public void close() throws Exception
    {
        Desk.closeAll();
    }
    
    private void open(final String label, final String title) throws Exception
    {
        timer = desk.open(label, title);
        // Component 0 is the display; the content pane holds two components while the buttons are
        // shown and one when they are hidden.
        display = (JComponent)timer.getContentPane().getComponent(0);
    }
    
    private void press(final String button) throws Exception
    {
        Desk.click(Desk.<JButton>field(timer, button));
    }
    
    /**
     * @return  the value the display shows, as [-]h:mm:ss
     */
    private String shown() throws Exception
    {
        final TimerValue v = Desk.field(display, "value");
        // The sign and the three fields are read under the value's own lock, so they are taken
        // together as one reading.
        synchronized(v)
        {
            // Hours are unpadded and minutes and seconds take two digits: negative with h 1, m 2
            // and s 4 gives -1:02:04.
            return String.format("%s%d:%02d:%02d", v.negative ? "-" : "", v.h, v.m, v.s);
        }
    }
    
    private boolean alarmPlaying() throws Exception
    {
        return Desk.<Boolean>field(timer, "alarmPlaying");
    }
    
    /**
     * The boxes that Set mode draws on the display, left to right: hours, minute tens and units, second
     * tens and units; each as {left, top, right, bottom}.
     */
    private List<int[]> boxes() throws Exception
    {
        return Desk.onEdt(() ->
        {
            // The display is painted off screen at its current size, so the boxes come from
            // exactly what it draws.
            final BufferedImage image = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
            final Graphics g = image.getGraphics();
            display.paint(g);
            g.dispose();
            final List<int[]> boxes = new ArrayList<int[]>();
            // The scan stays one pixel inside each edge so the x-1 and y-1 checks stay within the
            // image; x is the outer loop, so boxes are listed by their left edge.
            for(int x = 1; x < image.getWidth() - 1; x++)
                for(int y = 1; y < image.getHeight() - 1; y++)
                    if(red(image, x, y) && red(image, x + 1, y) && red(image, x, y + 1) && !red(image, x - 1, y) && !red(image, x, y - 1))
                    {
                        // A top-left corner is a red pixel with red to its right and below it but
                        // none to its left or above; from there the code walks the top edge right
                        // and the left edge down. For a box from (10,5) to (30,40), only (10,5)
                        // qualifies, and the walks give right 30 and bottom 40.
                        int right = x, bottom = y;
                        while(red(image, right + 1, y))
                            right++;
                        while(red(image, x, bottom + 1))
                            bottom++;
                        boxes.add(new int[] {x, y, right, bottom});
                    }
            return boxes;
        });
    } // boxes
    
    private static boolean red(final BufferedImage image, final int x, final int y)
    {
        // The mask drops the alpha byte, so only pure red counts, whatever alpha the image
        // reports.
        return (image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
    }
    
    /**
     * Click above or below the dotted line of a Set mode box.
     */
    private void click(final int box, final boolean above, final int times) throws Exception
    {
        for(int i = 0; i < times; i++)
        {
            // Boxes are found afresh from the current painting before every click.
            final int[] b = boxes().get(box);
            // Each click lands on the box's middle column, two pixels inside its top or bottom
            // edge: for {10, 5, 30, 40} that is x 20, with y 7 above or y 38 below.
            final MouseEvent e = new MouseEvent(display, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                                                (b[0] + b[2]) / 2, above ? b[1] + 2 : b[3] - 2, 1, false, MouseEvent.BUTTON1);
            Desk.dispatch(e);
        }
    } // click
    
    /**
     * Open a timer and set its value in Set mode, by clicks on the hours and minute and second units.
     */
    private void openSet(final String label, final int hours, final int minutes, final int seconds) throws Exception
    {
        // The title is always Timer #1, so openSet suits only the first timer a test opens.
        open(label, "Timer #1");
        press("setButton");
        // The sign of hours picks the half of the box and its size sets the click count, so 0
        // means no clicks. With -1, 2, 4, hours gets one click below, minute units two and second
        // units four, giving -1:02:04.
        click(HOURS, hours > 0, Math.abs(hours));
        click(MINUTE_UNITS, true, minutes);
        click(SECOND_UNITS, true, seconds);
        press("setButton");
    }
    
    @Test
    public void setThenStartCountsDownOrUpBySecondsPassedAndStopHolds() throws Exception
    {
        openSet("New Count Down Timer", 0, 1, 0);
        assertEquals("0:01:00", shown());
        final long started = System.currentTimeMillis();
        press("startButton");
        Desk.waitFor(() -> shown().equals("0:00:58"));
        // Two ticks, from 1:00 to 0:58, must take at least 1.9 seconds (100 ms of slack), so the
        // count follows elapsed time.
        assertTrue(System.currentTimeMillis() - started >= 1900);
        press("stopButton");
        final String stopped = shown();
        // This is long enough for a tick, so an unchanged value shows that Stop holds.
        Thread.sleep(1500);
        assertEquals(stopped, shown());
        
        open("New Count Up Timer", "Timer #2");
        press("startButton");
        Desk.waitFor(() -> shown().equals("0:00:02"));
    }
    
    @Test
    public void alarmStartsAtZeroAndStopSilencesItUnlessDisabled() throws Exception
    {
        openSet("New Count Down Timer", 0, 0, 2);
        press("startButton");
        Desk.waitFor(this::alarmPlaying);
        press("stopButton");
        assertFalse(alarmPlaying());
        
        // The popup item toggles the alarm, here turning it off before the timer runs past zero.
        Desk.click(Desk.popupItem(display, "Enable Alarm"));
        press("setButton");
        press("resetButton");
        click(SECOND_UNITS, true, 1);
        press("setButton");
        press("startButton");
        // The count carries on below zero, and reaching -0:00:01 means it passed zero with the
        // alarm off.
        Desk.waitFor(() -> shown().equals("-0:00:01"));
        assertFalse(alarmPlaying());
    }
    
    @Test
    public void resetAndSwitchWorkOnlyInSetMode() throws Exception
    {
        openSet("New Count Down Timer", 2, 3, 4);
        final JButton reset = Desk.field(timer, "resetButton");
        final JButton sw = Desk.field(timer, "switchButton");
        assertFalse(reset.isEnabled() || sw.isEnabled());
        
        press("setButton");
        assertTrue(reset.isEnabled() && sw.isEnabled());
        press("resetButton");
        assertEquals("0:00:00", shown());
        // Switch flips countUp even on a window opened as a count down timer, and a second press
        // flips it back.
        press("switchButton");
        assertTrue(Desk.<Boolean>field(timer, "countUp"));
        press("switchButton");
        assertFalse(Desk.<Boolean>field(timer, "countUp"));
    }
    
    @Test
    public void showButtonsRemovesAndRestoresTheButtons() throws Exception
    {
        open("New Count Up Timer", "Timer #1");
        Desk.click(Desk.popupItem(display, "Show Buttons"));
        assertEquals(1, timer.getContentPane().getComponentCount());
        Desk.click(Desk.popupItem(display, "Show Buttons"));
        assertEquals(2, timer.getContentPane().getComponentCount());
    }
    
    @Test
    public void closingARunningTimerAsksAndAStoppedOneLeavesTheMenusList() throws Exception
    {
        open("New Count Up Timer", "Timer #1");
        press("startButton");
        final WindowEvent closing = new WindowEvent(timer, WindowEvent.WINDOW_CLOSING);
        // The close is queued because the confirm dialog it raises would hold the test thread;
        // answering No keeps the running timer open.
        javax.swing.SwingUtilities.invokeLater(() -> timer.dispatchEvent(closing));
        Desk.answer("Confirm Close - Timer #1", "No");
        assertTrue(timer.isShowing());
        
        press("stopButton");
        // Once stopped, the same event closes the timer without asking, and Restore All then
        // leaves it hidden.
        Desk.dispatch(closing);
        assertFalse(timer.isDisplayable());
        desk.pick("Restore All");
        assertFalse(timer.isVisible());
    }
    
    @Test
    public void hourEditsAcrossZeroNeverLeaveANegativeZero() throws Exception
    {
        open("New Count Down Timer", "Timer #1");
        press("setButton");
        click(MINUTE_TENS, true, 3);
        // With zero hours, a click below the hours flips the sign, so 0:30:00 becomes -0:30:00; a
        // click above turns it back.
        click(HOURS, false, 1);
        assertEquals("-0:30:00", shown());
        click(HOURS, true, 1);
        assertEquals("0:30:00", shown());
        press("resetButton");
        // From 0:00:00 the same click gives -1:00:00, and raising the hours again lands on 0:00:00
        // rather than a negative zero.
        click(HOURS, false, 1);
        assertEquals("-1:00:00", shown());
        click(HOURS, true, 1);
        assertEquals("0:00:00", shown());
    }
    
    @Test
    public void minuteAndSecondDigitsStayWithin0And59() throws Exception
    {
        open("New Count Down Timer", "Timer #1");
        press("setButton");
        click(MINUTE_TENS, true, 5);
        click(MINUTE_UNITS, true, 5);
        // Minute tens already at 5 stay there on a further click up, and second units at 0 stay
        // there on a click down, which gives 0:55:00.
        click(MINUTE_TENS, true, 1);
        click(SECOND_UNITS, false, 1);
        assertEquals("0:55:00", shown());
        
        final int[] b = boxes().get(SECOND_UNITS);
        // A rotation of -1 is one notch upward and raises the second units by one, at a point just
        // inside the box's lower left corner.
        final MouseWheelEvent up = new MouseWheelEvent(display, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                                                       b[0] + 1, b[3] - 1, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1);
        Desk.dispatch(up);
        assertEquals("0:55:01", shown());
        // a smooth scroll of less than a notch upward
        Desk.dispatch(new MouseWheelEvent(display, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, b[0] + 1, b[3] - 1,
                                          0, 0, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 0, -0.25));
        // The value stays at 0:55:01 because a fraction of a notch is not taken as a step.
        assertEquals("0:55:01", shown());
    }
    
    @Test
    public void negativeTotalIsShownAsHoursMinutesSeconds() throws Exception
    {
        openSet("New Count Down Timer", -1, 2, 4);
        assertEquals("-1:02:04", shown());
        press("startButton");
        // A negative total counting down moves further from zero, so -1:02:04 becomes -1:02:05.
        Desk.waitFor(() -> shown().equals("-1:02:05"));
    }
    
    @Test
    public void countingUpFromBelowZeroStartsTheAlarmButFromZeroDoesNot() throws Exception
    {
        openSet("New Count Up Timer", 0, 0, 1);
        press("setButton");
        // Back in Set mode, a click below the zero hours flips 0:00:01 to -0:00:01.
        click(HOURS, false, 1);
        press("setButton");
        assertEquals("-0:00:01", shown());
        press("startButton");
        // Counting up through zero from below starts the alarm.
        Desk.waitFor(this::alarmPlaying);
        
        press("stopButton");
        press("setButton");
        press("resetButton");
        press("setButton");
        press("startButton");
        // Started from zero, the count passes 0:00:01 without an alarm.
        Desk.waitFor(() -> shown().equals("0:00:01"));
        assertFalse(alarmPlaying());
    }
    
} // TimerTest

// end of file
