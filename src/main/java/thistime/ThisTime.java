/*
 * Starts the program and controls its windows. main switches to the event thread, sets the system
 * look-and-feel and a zero tooltip delay, then constructs ThisTime. The constructor loads the
 * program icon and installs a system tray icon; its popup menu creates clocks and count-up or
 * count-down timers, restores or minimizes them all, opens About and exits. Each list of live
 * units is guarded by its own lock, and units leave it through removeClock or removeTimer. Icon or
 * tray failures during setup are raised as TerminatingException, which main turns into an error
 * dialog and an exit code.
 */
package thistime;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Main class for generating clocks and timers.
 */
public class ThisTime
{
    static final String NAME = "ThisTime";
    static final String VERSION = "2.0";
    static final String DATE = "2008-03-30";
    static final String HOMEPAGE = "http://thistime.example/";
    /**
     * A multi-line description assembled from the constants above.
     */
    static final String DESCRIPTION = NAME + ' ' + VERSION + " (" + DATE + ")\n"
                                    + "Copyright 2008 Jane Doe\n"
                                    + "jane.doe@mail.example\n"
                                    + HOMEPAGE;
    static final String LATEST_RELEASE_URL = HOMEPAGE + "latest.txt";
    /**
     * Used in the dialog main shows for unexpected startup errors.
     */
    static final String BUG_REPORT = "http://tracker.thistime.example/?func=add";
    
    /**
     * Guarded by synchronizing on the list itself. A clock is added when the menu creates it and
     * removed by removeClock when it closes.
     */
    private final List<ClockUnit> clocks = new ArrayList<ClockUnit>();
    /**
     * Numbers default clock titles; it is only incremented, so after "Clock #2" closes the next
     * clock is still "Clock #3".
     */
    private int clockUid = 0;
    
    private final List<TimerUnit> timers = new ArrayList<TimerUnit>();
    private int timerUid = 0;
    
    /**
     * Created on the first "About..." click and reused afterwards.
     */
    private About about = null;
    

    /**
     * Creates a new instance of ThisTime.
     */
    ThisTime()
    {
        // load program icon image
        final Image iconImage;
        try
        {
            // Without this image no tray icon can be built, so failure is fatal and main exits
            // with code 1.
            iconImage = ImageIO.read(TimerUnit.class.getResource("/thistime/resources/icon.png"));
        }
        catch(final Exception e)
        {
            throw new TerminatingException("Failed to load program icon image (" + e.getMessage() + ").");
        }
        
        // construct popup menu for tray icon
        final PopupMenu popupMenu = new PopupMenu(NAME);
        
        // create new clock
        final MenuItem clockItem = new MenuItem("New Clock");
        clockItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                final ClockUnit c;
                // The counter and the list are updated together under the lock; showing the window
                // happens outside it.
                synchronized(clocks)
                {
                    clockUid++;
                    c = new ClockUnit(ThisTime.this, "Clock #" + clockUid, false);
                    clocks.add(c);
                }
                c.setVisible(true);
                c.setExtendedState(Frame.NORMAL);
                c.toFront();
            }
        });
        popupMenu.add(clockItem);
        
        // create new timer
        final MenuItem countUpItem = new MenuItem("New Count Up Timer");
        countUpItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                final TimerUnit t;
                synchronized(timers)
                {
                    timerUid++;
                    // The third argument is true from the count-up item and false from the
                    // count-down item.
                    t = new TimerUnit(ThisTime.this, "Timer #" + timerUid, true);
                    timers.add(t);
                }
                t.setVisible(true);
                t.setExtendedState(Frame.NORMAL);
                t.toFront();
            }
        });
        popupMenu.add(countUpItem);
        
        final MenuItem countDownItem = new MenuItem("New Count Down Timer");
        countDownItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                final TimerUnit t;
                synchronized(timers)
                {
                    // Both timer kinds share one counter, so a count-up timer followed by a
                    // count-down timer gives "Timer #1" and "Timer #2".
                    timerUid++;
                    t = new TimerUnit(ThisTime.this, "Timer #" + timerUid, false);
                    timers.add(t);
                }
                t.setVisible(true);
                t.setExtendedState(Frame.NORMAL);
                t.toFront();
            }
        });
        popupMenu.add(countDownItem);
        
        popupMenu.addSeparator();
        
        // restore all clocks and timers
        final MenuItem restoreAllItem = new MenuItem("Restore All");
        restoreAllItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Iterating under the lock keeps removeClock from changing the list during the
                // loop.
                synchronized(clocks)
                {
                    for(final ClockUnit c : clocks)
                        c.restoreClock();
                }
                synchronized(timers)
                {
                    for(final TimerUnit t : timers)
                        t.restoreTimer();
                }
            }
        });
        popupMenu.add(restoreAllItem);
        
        // minimize all clocks and timers
        final MenuItem minimizeAllItem = new MenuItem("Minimize All");
        minimizeAllItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                synchronized(clocks)
                {
                    for(final ClockUnit c : clocks)
                        c.minimizeClock();
                }
                synchronized(timers)
                {
                    for(final TimerUnit t : timers)
                        t.minimizeTimer();
                }
            }
        });
        popupMenu.add(minimizeAllItem);
        
        popupMenu.addSeparator();
        
        // create about dialog
        final MenuItem aboutItem = new MenuItem("About...");
        aboutItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // The icon is captured from the constructor, so About shows the same image as the
                // tray.
                if(about == null)
                    about = new About(iconImage);
                about.setVisible(true);
                about.setExtendedState(Frame.NORMAL);
                about.toFront();
            }
        });
        popupMenu.add(aboutItem);
        
        popupMenu.addSeparator();
        
        // exit program entirely
        final MenuItem exitItem = new MenuItem("Exit");
        exitItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // confirm exit if there are existing clocks/timers
                int numClocksTimers = 0;
                // Each list is counted under its own lock.
                synchronized(clocks)
                {
                    numClocksTimers += clocks.size();
                }
                synchronized(timers)
                {
                    numClocksTimers += timers.size();
                }
                // With no clocks or timers open, Exit quits without asking.
                if(numClocksTimers > 0)
                {
                    final int choice = JOptionPane.showConfirmDialog(null,
                                                                     "Exit now and close all clocks and timers?",
                                                                     "Confirm Exit - " + NAME,
                                                                     JOptionPane.YES_NO_OPTION,
                                                                     JOptionPane.WARNING_MESSAGE);
                    // Any answer other than Yes, including closing the dialog, cancels the exit.
                    if(choice != JOptionPane.YES_OPTION)
                        return;
                }
                
                // exit
                System.exit(0);
            }
        });
        popupMenu.add(exitItem);
        
        // create tray icon
        final TrayIcon trayIcon;
        
        // add tray icon
        try
        {
            // The TrayIcon constructor throws UnsupportedOperationException when the platform has
            // no system tray.
            trayIcon = new TrayIcon(iconImage, NAME, popupMenu);
            // The image is scaled to fit the tray slot.
            trayIcon.setImageAutoSize(true);
            SystemTray.getSystemTray().add(trayIcon);
        }
        catch(final Exception e)
        {
            // A program with no tray icon would have no menu, so this is fatal and main exits with
            // code 1.
            throw new TerminatingException("Failed to create system tray icon (" + e.getMessage() + ").");
        }
        
        // display instructions
        trayIcon.displayMessage(NAME, "Right-click tray icon for program menu", TrayIcon.MessageType.INFO);
        
        // briefly show and dispose a frame
        final JFrame f = new JFrame();
        f.setVisible(true);
        f.setVisible(false);
        f.dispose();
        
    } // constructor
    
    /**
     * Synchronously remove clock from list.
     * 
     * @param c clock to be removed
     */
    void removeClock(final ClockUnit c)
    {
        // Called from ClockUnit.closeClock; the lock matches the one held while the menu iterates.
        synchronized(clocks)
        {
            clocks.remove(c);
        }
    } // removeClock
    
    /**
     * Synchronously remove timer from list.
     * 
     * @param t timer to be removed
     */
    void removeTimer(final TimerUnit t)
    {
        synchronized(timers)
        {
            timers.remove(t);
        }
    } // removeTimer
    
    /**
     * Helper method to extract stack trace of the given exception.
     *
     * @param   e   exception
     * @return      stack trace
     */
    static String stackTraceString(final Exception e)
    {
        // Builds a header line and then one line per frame, each indented two spaces and rendered
        // with StackTraceElement.toString().
        final StringBuilder sb = new StringBuilder("Exception stack trace:");
        for(final StackTraceElement t : e.getStackTrace())
        {
            sb.append("\n  ").append(t);
        }
        return sb.toString();
    } // stackTraceString
    
    /**
     * Program execution begins here.
     * 
     * @param args the command-line arguments
     */
    @SuppressWarnings({"BroadCatchBlock", "TooBroadCatch"})
    public static void main(final String[] args)
    {
        // All of startup runs on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // set system look-and-feel
                try
                {
                    // Any failure keeps the default look-and-feel and startup continues.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                catch(final Exception e)
                {
                    // use default look-and-feel; still continue
                }
                
                // set tool tip manager delay
                ToolTipManager.sharedInstance().setInitialDelay(0);
                
                // handle specific and uncaught exceptions
                try
                {
                    // The instance is not stored; the tray icon added to the system tray keeps its
                    // menu listeners, and through them this object, reachable.
                    new ThisTime();
                }
                catch(final TerminatingException e)
                {
                    SwingManipulator.showErrorDialog(null,
                                    "Initialization Error - " + NAME,
                                    e.getMessage());
                    // Exits with the code carried by the exception, 1 for the message-only form.
                    System.exit(e.getExitCode());
                }
                catch(final Exception e)
                {
                    // Any other startup error shows its text, the bug-report address and a stack
                    // trace, then exits with code 1.
                    SwingManipulator.showErrorDialog(null,
                                    "Initialization Error - " + NAME,
                                    "Failed to initialize " + NAME + " because of an unexpected error: " + e + '\n'
                                    + "Please help to improve " + NAME + " by filing a bug report at " + BUG_REPORT + ".\n"
                                    + "\n"
                                    + stackTraceString(e));
                    System.exit(1);
                }
            } // run
        });
    } // main

} // ThisTime

// end of file
