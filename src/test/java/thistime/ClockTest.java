/*
 * Tests clocks opened from the tray menu, and the rules they rest on. Each test starts the
 * program, opens Clock #1 and takes the first component of its content pane as the display, to
 * which popup menus and key presses are sent. waitForTime reads the display's private value by
 * reflection and polls until its hour, minute, second, AM flag and 12/24-hour mode match a
 * Calendar in a given zone. The last three tests call TimeZoneSelector's label table, Pair and
 * GraphicsManipulator directly.
 */
package thistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Clocks as the tray menu opens them, and the rules they rest on.
 */
public class ClockTest
{
    private ClockUnit clock;
    private JComponent display;
    
    @Before
    public void open() throws Exception
    {
        clock = Desk.start().open("New Clock", "Clock #1");
        display = (JComponent)clock.getContentPane().getComponent(0);
    }
    
    @After
    public void close() throws Exception
    {
        Desk.closeAll();
    }
    
    /**
     * Wait until the clock shows the time of the zone, in 12- or 24-hour form.
     */
    private void waitForTime(final TimeZone zone, final boolean hour24) throws Exception
    {
        // The display's private value field, read by reflection.
        final ClockValue shown = Desk.field(display, "value");
        Desk.waitFor(() ->
        {
            // A new Calendar on each poll; because seconds must match too, the display has to
            // catch up with the current second within Desk's 20-second polling.
            final Calendar now = Calendar.getInstance(zone);
            final int h = now.get(Calendar.HOUR_OF_DAY);
            synchronized(shown)
            {
                // The 12-hour hour is (h + 11) % 12 + 1, so hour 0 shows 12, 12 shows 12 and 13
                // shows 1; every field is read inside the one synchronized block.
                return shown.hour24 == hour24 && shown.am == (h < 12) && shown.m == now.get(Calendar.MINUTE)
                    && shown.h == (hour24 ? h : (h + 11) % 12 + 1) && shown.s == now.get(Calendar.SECOND);
            }
        });
    } // waitForTime
    
    @Test
    public void showsCurrentTimeIn12And24HourForm() throws Exception
    {
        waitForTime(TimeZone.getDefault(), false);
        Desk.click(Desk.popupItem(display, "24-hour Format"));
        waitForTime(TimeZone.getDefault(), true);
    }
    
    @Test
    public void setTitleReachesWindowAndTrayIconAndBlankRestoresFirstTitle() throws Exception
    {
        final TrayIcon icon = Desk.field(clock, "trayIcon");
        // clickLater, since Set Title opens a modal dialog and a waiting click would block until
        // it closes.
        Desk.clickLater(Desk.popupItem(display, "Set Title..."));
        // The dialog's title carries the clock's current title.
        Desk.type("Set Title - Clock #1", "Kitchen", "OK");
        Desk.waitFor(() -> clock.getTitle().equals("Kitchen") && icon.getToolTip().equals("Kitchen"));
        
        Desk.clickLater(Desk.popupItem(display, "Set Title..."));
        Desk.type("Set Title - Kitchen", "Hall", "Cancel");
        // the next dialog's title shows that Cancel kept the title
        Desk.clickLater(Desk.popupItem(display, "Set Title..."));
        // A title of only spaces counts as blank and brings back the first title, Clock #1.
        Desk.type("Set Title - Kitchen", "  ", "OK");
        Desk.waitFor(() -> clock.getTitle().equals("Clock #1") && icon.getToolTip().equals("Clock #1"));
    }
    
    @Test
    public void selectTimeZoneFindsAnyCaseAndOkMovesTheClockWhileCancelLeavesIt() throws Exception
    {
        final TimeZone kolkata = TimeZone.getTimeZone("Asia/Kolkata");
        // Kolkata unless it has the default zone's raw offset, else Tokyo, so the clock's time
        // visibly moves.
        final TimeZone zone = kolkata.getRawOffset() != TimeZone.getDefault().getRawOffset() ? kolkata : TimeZone.getTimeZone("Asia/Tokyo");
        // Drops the five-character "Asia/" prefix, leaving Kolkata or Tokyo.
        final String name = zone.getID().substring(5);
        
        Desk.click(Desk.popupItem(display, "Select Time Zone..."));
        final Frame selector = Desk.frame("Select Time Zone - Clock #1");
        final JList<?> list = Desk.find(selector, JList.class, null);
        // Synchronized because the listener may be called on any thread; each entry records
        // whether that call came on the event thread.
        final List<Boolean> toldOnEdt = Collections.synchronizedList(new ArrayList<Boolean>());
        list.getModel().addListDataListener(new ListDataListener()
        {
            public void intervalAdded(final ListDataEvent e)
            {
            }
            
            public void intervalRemoved(final ListDataEvent e)
            {
            }
            
            public void contentsChanged(final ListDataEvent e)
            {
                toldOnEdt.add(SwingUtilities.isEventDispatchThread());
            }
        });
        // The lower-case term checks that the search ignores case.
        findAndSelect(selector, list, name.toLowerCase(), name);
        assertEquals(1, list.getModel().getSize());
        // the list is told of its new contents on the event dispatch thread
        assertTrue(toldOnEdt.toString(), !toldOnEdt.isEmpty() && !toldOnEdt.contains(false));
        // Enter on the list chooses the selected zone and closes the selector.
        Desk.key(list, KeyEvent.VK_ENTER);
        assertFalse(selector.isVisible());
        waitForTime(zone, false);
        
        Desk.click(Desk.popupItem(display, "Select Time Zone..."));
        // UTC is selected but Cancel follows, so the clock must keep the earlier zone.
        findAndSelect(selector, list, "UTC", "UTC");
        Desk.click(Desk.find(selector, JButton.class, "Cancel"));
        assertFalse(selector.isVisible());
        waitForTime(zone, false);
    }
    
    /**
     * Type a term into the time zone selector's Find field and select the first entry.
     */
    private static void findAndSelect(final Frame selector, final JList<?> list, final String term, final String name) throws Exception
    {
        Desk.onEdt(() ->
        {
            // The Find field is set on the event thread; the list filters after that, so the wait
            // below polls for the result.
            Desk.find(selector, JTextField.class, null).setText(term);
            return null;
        });
        Desk.waitFor(() -> list.getModel().getSize() > 0 && list.getModel().getElementAt(0).toString().contains(name));
        // the model tells its listeners, which clear the selection, just after it filters
        Thread.sleep(500);
        Desk.onEdt(() ->
        {
            list.setSelectedIndex(0);
            return null;
        });
    }
    
    @Test
    public void escapeMinimizesToTrayOrOnlyIconifies() throws Exception
    {
        final TrayIcon icon = Desk.field(clock, "trayIcon");
        Desk.key(display, KeyEvent.VK_ESCAPE);
        assertFalse(clock.isVisible());
        assertTrue(Desk.icons().contains(icon));
        
        // Runs the tray icon's action listeners as the tray would, which shows the clock again as
        // a normal window and takes its icon away.
        Desk.onEdt(() ->
        {
            for(final ActionListener l : icon.getActionListeners())
                l.actionPerformed(null);
            return null;
        });
        assertTrue(clock.isVisible());
        assertEquals(Frame.NORMAL, clock.getExtendedState());
        assertFalse(Desk.icons().contains(icon));
        
        // The tray item turns minimizing to the tray off, so Escape now only iconifies the window
        // and adds no icon.
        Desk.click(Desk.popupItem(display, "Minimize to Tray"));
        Desk.key(display, KeyEvent.VK_ESCAPE);
        assertTrue(clock.isVisible());
        assertEquals(Frame.ICONIFIED, clock.getExtendedState());
        assertFalse(Desk.icons().contains(icon));
    }
    
    @Test
    public void amAndPmAt0And12And13OClock() throws Exception
    {
        for(final int hour : new int[] {0, 12, 13})
        {
            // a zone in which it is now half past that hour
            final long dayMillis = 24 * 3600000L;
            // Offset = (hour·3600000 + 1800000 − UTC millis of today) mod one day, made
            // non-negative because Java's % keeps the sign; at 10:00 UTC and hour 0 this is
            // −34200000 + 86400000 = 52200000 (14:30), and 10:00 + 14:30 is 00:30.
            final long offset = ((hour * 3600000L + 1800000L - System.currentTimeMillis() % dayMillis) % dayMillis + dayMillis) % dayMillis;
            final TimeZone zone = new SimpleTimeZone((int)offset, "test");
            clock.setTimeZone(zone);
            waitForTime(zone, false);
        }
        // The loop ends at 13 o'clock, which the 12-hour form shows as 1 PM.
        final ClockValue shown = Desk.field(display, "value");
        assertEquals(1, shown.h);
        assertFalse(shown.am);
    }
    
    @Test
    public void zoneLabelsArePaddedGroupedByRulesAndOrderedByOffset() throws Exception
    {
        // Passing the class reads a static field.
        final String[] labels = Desk.field(TimeZoneSelector.class, "TIMEZONE_STRINGS");
        final List<String> tokyo = new ArrayList<String>();
        int previousOffset = Integer.MIN_VALUE;
        for(final String label : labels)
        {
            if(label.contains("Tokyo"))
                tokyo.add(label);
            // For "(GMT-03:30)", "-03" gives −180 and "-" + "30" gives −30, so the sign reaches
            // the minutes too and the offset is −210 minutes.
            final int offset = Integer.parseInt(label.substring(4, 7)) * 60 + Integer.parseInt(label.charAt(4) + label.substring(8, 10));
            // Offsets never fall from one label to the next.
            assertTrue(label, offset >= previousOffset);
            previousOffset = offset;
        }
        // Asia/Tokyo and Japan share their rules, so one label names both
        assertEquals(1, tokyo.size());
        assertTrue(tokyo.get(0), tokyo.get(0).startsWith("(GMT+09:00) ") && tokyo.get(0).contains("Japan"));
        assertTrue(labelFor(labels, "Kolkata").startsWith("(GMT+05:30) "));
        assertTrue(labelFor(labels, "St Johns").startsWith("(GMT-03:30) "));
        assertTrue(labelFor(labels, "Honolulu").startsWith("(GMT-10:00) "));
    }
    
    private static String labelFor(final String[] labels, final String name)
    {
        for(final String label : labels)
            if(label.contains(name))
                return label;
        return null;
    }
    
    @Test
    public void pairOrderSkipsElementsThatAreNotComparable()
    {
        final Object o = new Object();
        // The Objects can't be compared, so the second elements decide: 1 against 5 gives −1.
        assertEquals(-1, new Pair<Object,Integer>(o, 1).compareTo(new Pair<Object,Integer>(new Object(), 5)));
        // Comparable first elements decide at once: 2 against 1 gives 1.
        assertEquals(1, new Pair<Integer,String>(2, "a").compareTo(new Pair<Integer,String>(1, "b")));
        // When neither element can be compared, the pairs count as equal.
        assertEquals(0, new Pair<Object,Object>(o, o).compareTo(new Pair<Object,Object>(new Object(), new Object())));
    }
    
    @Test
    public void scaleToFitKeepRatioIsBoundByWidthOrHeight()
    {
        // 400×200 scaled into 300×300 is bound by the width at a factor of 0.75, giving 300×150;
        // the tall case is bound by the height instead.
        assertEquals(new Dimension(300, 150), GraphicsManipulator.scaleToFitKeepRatio(400, 200, 300, 300));
        assertEquals(new Dimension(150, 300), GraphicsManipulator.scaleToFitKeepRatio(200, 400, 300, 300));
    }
    
} // ClockTest

// end of file
