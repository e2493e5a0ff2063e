/*
 * Exercises the tray menu through a Desk helper, which each test gets from Desk.start and releases
 * with Desk.closeAll. Tests pick menu items by label and check window titles, visibility, extended
 * state and the tray icons Desk.icons lists. A pick that raises a confirm dialog is queued with
 * pickLater, so Desk.answer can reply to the dialog and return its message. The last test runs
 * NoTray in a child JVM on a fresh Xvfb display with no tray, then reads its output and exit code.
 */
package thistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tray menu: start, new windows, Restore All, Minimize All, Exit, and a start with no tray.
 */
public class ThisTimeTest
{
    private Desk desk;
    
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
    
    @Test
    public void menuHoldsItsItemsInOrder()
    {
        final List<String> labels = new ArrayList<String>();
        for(int i = 0; i < desk.menu.getItemCount(); i++)
            labels.add(desk.menu.getItem(i).getLabel());
        // Labels are read in menu index order, and each "-" is an AWT separator, so the string
        // also fixes where the three separators fall.
        assertEquals("[New Clock, New Count Up Timer, New Count Down Timer, -, Restore All, Minimize All, -, About..., -, Exit]",
                     labels.toString());
    }
    
    @Test
    public void newWindowsAreNumberedAndNumbersAreNotReused() throws Exception
    {
        final Frame clock = desk.open("New Clock", "Clock #1");
        // Count up and count down timers share one numbering, so the count down timer opened
        // second is Timer #2.
        desk.open("New Count Up Timer", "Timer #1");
        desk.open("New Count Down Timer", "Timer #2");
        // Closing the clock needs no confirmation, and a frame that is no longer displayable has
        // been disposed.
        Desk.dispatch(new WindowEvent(clock, WindowEvent.WINDOW_CLOSING));
        assertFalse(clock.isDisplayable());
        // The new clock is expected as Clock #2 although Clock #1 is gone, which is the check that
        // numbers aren't reused.
        desk.open("New Clock", "Clock #2");
    }
    
    @Test
    public void minimizeAllAndRestoreAll() throws Exception
    {
        final Frame[] frames = {desk.open("New Clock", "Clock #1"),
                                desk.open("New Count Up Timer", "Timer #1"),
                                desk.open("New Count Down Timer", "Timer #2")};
        desk.pick("Minimize All");
        for(final Frame f : frames)
            assertFalse(f.isVisible());
        // Four is one more than the three minimized windows, and the count falls back to one once
        // they are restored.
        assertEquals(4, Desk.icons().size());
        
        desk.pick("Restore All");
        for(final Frame f : frames)
        {
            assertTrue(f.isVisible());
            assertEquals(Frame.NORMAL, f.getExtendedState());
        }
        assertEquals(1, Desk.icons().size());
    }
    
    @Test
    public void exitAnsweredNoKeepsTheProgram() throws Exception
    {
        final Frame clock = desk.open("New Clock", "Clock #1");
        // The pick is queued rather than waited for, because the confirm dialog it raises holds it
        // until answered.
        desk.pickLater("Exit");
        assertEquals("Exit now and close all clocks and timers?", Desk.answer("Confirm Exit - ThisTime", "No"));
        assertTrue(clock.isShowing());
        // The first tray icon still carries the same menu, so answering No left the tray as it
        // was.
        assertEquals(desk.menu, Desk.icons().get(0).getPopupMenu());
    }
    
    /**
     * Started on a display that has no system tray, the program shows its error and exits with 1.
     */
    @Test(timeout = 60000)
    public void startWithoutSystemTray() throws Exception
    {
        // With -displayfd 1, Xvfb chooses a free display number itself and writes it to its
        // standard output once the server is ready.
        final Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "640x480x24").start();
        try
        {
            final String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
            // The child runs on the same Java installation, with classes from the output folders
            // under target, relative to the working directory.
            final ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                                         "-cp", "target/test-classes" + File.pathSeparator + "target/classes",
                                                         NoTray.class.getName());
            pb.environment().put("DISPLAY", ":" + display);
            // Stderr is merged so a stack trace lands in the assertion message, and the output is
            // read to its end before waitFor, so the child can't block on a full pipe.
            pb.redirectErrorStream(true);
            final Process program = pb.start();
            final BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()));
            final StringBuilder sb = new StringBuilder();
            for(String line; (line = out.readLine()) != null; )
                sb.append(line).append('\n');
            assertEquals(sb.toString(), 1, program.waitFor());
            assertTrue(sb.toString(), sb.toString().startsWith("Failed to create system tray icon"));
        }
        finally
        {
            // This runs even when an assertion fails, so the display server never outlives the
            // test.
            xvfb.destroy();
        }
    }
    
    /**
     * Starts the program and answers its "Initialization Error" dialog, printing what it says.
     */
    public static class NoTray
    {
        /**
         * The answering thread starts before ThisTime.main so it is already waiting when the error
         * dialog appears, and the message it prints is the output the parent checks.
         */
        public static void main(final String[] args) throws Exception
        {
            new Thread(() ->
            {
                try
                {
                    System.out.println(Desk.answer("Initialization Error - ThisTime", "OK"));
                }
                catch(final Exception e)
                {
                    e.printStackTrace();
                }
            }).start();
            ThisTime.main(args);
        }
    } // NoTray
    
} // ThisTimeTest

// end of file
