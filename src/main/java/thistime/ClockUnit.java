/*
 * Shows one clock in its own window. A daemon timer samples the current time five times a second
 * in the chosen zone and format. When the reading differs from the shared ClockValue, the timer
 * copies it in under that object's lock and repaints the display built around it. A right-click
 * popup on the display changes the title, the 12/24-hour format, the time zone, always-on-top and
 * tray minimizing. Minimizing can move the window into the system tray and restoring brings it
 * back. Closing unregisters the clock from its ThisTime parent and stops the timer.
 */
package thistime;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Clock Unit.
 */
@SuppressWarnings("serial")
class ClockUnit extends JFrame
{
    /**
     * Repaints only happen when the reading changes, so most ticks do nothing; five ticks a second
     * keep the shown second at most about 200 ms behind the real one.
     */
    private static final long TIMER_REFRESH_INTERVAL_MILLISECONDS = 200;
    private static final boolean DEFAULT_ALWAYS_ON_TOP_MODE = true;
    private static final String DISPLAY_TOOLTIP = "Right-click for clock options";
    
    private final ThisTime parent;
    private final ClockDisplay display;
    private final ClockValue value;
    private final Timer timer;
    /**
     * Volatile because the menu handler writes it on the event thread while the timer thread reads
     * it on every tick.
     */
    private volatile boolean hour24;
    /**
     * Starts as the JVM default zone; setTimeZone replaces it and the next tick reads the new
     * zone.
     */
    private volatile TimeZone timeZone = TimeZone.getDefault();
    /**
     * Read by minimizeClock to decide between a plain iconify and moving into the tray.
     */
    private boolean minimizeToTray = true;
    /**
     * Null when the tray icon could not be created; every use checks for null first.
     */
    private TrayIcon trayIcon;
    /**
     * Created on the first "Select Time Zone..." click and reused afterwards; closeClock disposes
     * it.
     */
    private TimeZoneSelector timeZoneSelector = null;

    ClockUnit(final ThisTime parent, final String title, final boolean hour24)
    {
        this.parent = parent;
        this.hour24 = hour24;
        // Shared by the display and the timer task; the task writes its fields only while holding
        // this object's lock.
        value = new ClockValue();
        display = new ClockDisplay(value);
        
        setTitle(title);
        
        // register close/minimize action
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(final WindowEvent e)
            {
                // Closing the window goes through closeClock so the parent list and the timer are
                // cleaned up too.
                closeClock();
            }
            
            @Override
            public void windowDeiconified(final WindowEvent e)
            {
                restoreClock();
            }
            
            @Override
            public void windowIconified(final WindowEvent e)
            {
                minimizeClock();
            }
        });
        
        // initialize always-on-top mode state and desktop icon
        try
        {
            // setAlwaysOnTop can throw, for example a SecurityException; on failure the window
            // simply stays a normal window.
            setAlwaysOnTop(DEFAULT_ALWAYS_ON_TOP_MODE);
        }
        catch(final Exception e)
        {
        }
        // Stays null if loading fails, and the TrayIcon constructor rejects a null image, so the
        // tray icon then fails as well and its own error dialog follows.
        Image iconImage = null;
        try
        {
            iconImage = ImageIO.read(ClockUnit.class.getResource("/thistime/resources/clock_red.png"));
            setIconImage(iconImage);
        }
        catch(Exception e)
        {
            SwingManipulator.showErrorDialog(null,
                                             "Initialization Error - " + getTitle(),
                                             "Failed to load clock icon (" + e + ").\n"
                                           + "This clock will proceed to run without displaying the clock icon.");
        }
        
        // create tray icon
        try
        {
            // Throws UnsupportedOperationException when the platform has no system tray; the catch
            // then leaves trayIcon null so minimizing stays on the desktop.
            trayIcon = new TrayIcon(iconImage, getTitle());
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    // Activating the tray icon brings the window back and removes the icon from
                    // the tray.
                    restoreClock();
                }
            });
        }
        catch(Exception e)
        {
            trayIcon = null;
            SwingManipulator.showErrorDialog(null,
                                             "Initialization Error - " + getTitle(),
                                             "Failed to load clock tray icon (" + e + ").\n"
                                           + "This clock will proceed to run without displaying the clock tray icon.");
        }
        
        // create popup menu for display
        JPopupMenu popupMenu = new JPopupMenu();
        
        JMenuItem titleMenuItem = new JMenuItem("Set Title...", 't');
        titleMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String newTitle = JOptionPane.showInputDialog(ClockUnit.this,
                                                              "Clock title:",
                                                              "Set Title - " + getTitle(),
                                                              JOptionPane.QUESTION_MESSAGE);
                // showInputDialog returns null only on cancel, which leaves the title unchanged.
                if(newTitle == null) // dialog was cancelled
                    return;
                
                newTitle = newTitle.trim();
                // Blank input such as "   " trims to empty and restores the constructor's title,
                // for example "Clock #3".
                if(newTitle.isEmpty()) // use default title
                    newTitle = title;
                
                setTitle(newTitle);
                // Keeps the tray tooltip matching the window title.
                if(trayIcon != null)
                    trayIcon.setToolTip(newTitle);
            }
        });
        popupMenu.add(titleMenuItem);
        
        final JMenuItem hour24MenuItem = new JCheckBoxMenuItem("24-hour Format", hour24);
        hour24MenuItem.setMnemonic('f');
        hour24MenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Only the flag changes here; the next tick produces a value with a different
                // hour24, so equals fails and the display repaints in the new format.
                ClockUnit.this.hour24 = hour24MenuItem.isSelected();
            }
        });
        popupMenu.add(hour24MenuItem);
        
        JMenuItem zoneMenuItem = new JMenuItem("Select Time Zone...");
        zoneMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The same selector window is reused, so a second click re-shows it instead of
                // opening another.
                if(timeZoneSelector == null)
                    timeZoneSelector = new TimeZoneSelector(ClockUnit.this);
                
                // display dialog
                timeZoneSelector.setVisible(true);
                // Also brings the selector back if the user had minimized it.
                timeZoneSelector.setExtendedState(Frame.NORMAL);
                timeZoneSelector.toFront();
            }
        });
        popupMenu.add(zoneMenuItem);
        
        popupMenu.addSeparator();
        
        final JCheckBoxMenuItem topMenuItem = new JCheckBoxMenuItem("Always on Top",
                                                                    isAlwaysOnTop());
        topMenuItem.setMnemonic('t');
        topMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                final boolean alwaysOnTop = topMenuItem.isSelected();
                setAlwaysOnTop(alwaysOnTop);
                // The selector follows the clock's layer so an always-on-top clock does not cover
                // its own dialog.
                if(timeZoneSelector != null)
                    timeZoneSelector.setAlwaysOnTop(alwaysOnTop);
            }
        });
        popupMenu.add(topMenuItem);
        
        final JCheckBoxMenuItem trayMenuItem = new JCheckBoxMenuItem("Minimize to Tray",
                                                                    minimizeToTray);
        trayMenuItem.setMnemonic('t');
        trayMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Takes effect on the next minimize; a clock already in the tray stays there.
                minimizeToTray = trayMenuItem.isSelected();
            }
        });
        popupMenu.add(trayMenuItem);
        
        // show popup menu on display mouse right-click
        display.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(final MouseEvent e){processMouseEvent(e);}
            @Override
            public void mouseReleased(final MouseEvent e){processMouseEvent(e);}
            
            /**
             * Display popup menu when necessary.
             * 
             * @param e the <code>MouseEvent</code> being dispatched
             */
            private void processMouseEvent(final MouseEvent e)
            {
                // The popup trigger arrives on press on some platforms and on release on others,
                // which is why both handlers forward here.
                if(e.isPopupTrigger())
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        
        // set display tool tip text
        display.setToolTipText(DISPLAY_TOOLTIP);
        
        // press ESC key to minimize clock
        final javax.swing.Action minimizeAction = new AbstractAction()
        {
            public void actionPerformed(final ActionEvent e)
            {
                minimizeClock();
            }
        };
        
        // WHEN_IN_FOCUSED_WINDOW makes Esc work while any component of this window has focus, not
        // only the display.
        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
               .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_MINIMIZE");
        display.getActionMap().put("ESCAPE_MINIMIZE", minimizeAction);
        
        // initialize display panel
        setLayout(new BorderLayout());
        final Container c = getContentPane();
        c.add(display, BorderLayout.CENTER);
        
        // pack() sizes the frame to 350x200, and a null reference component centres it on the
        // screen.
        setPreferredSize(new Dimension(350, 200));
        pack();     // using preferred size
        setLocationRelativeTo(null);
        
        // start timer to keep track of time for this time unit
        timer = new Timer("Clock-Unit-Timer", true);
        timer.schedule(new TimerTask()
        {
            // Scratch reading reused on every tick; only the timer thread touches it, so it needs
            // no lock.
            private final ClockValue newValue = new ClockValue();
            
            @Override
            public void run()
            {
                // get current time
                final Calendar calendar = Calendar.getInstance(timeZone, Locale.ENGLISH);
                newValue.hour24 = ClockUnit.this.hour24;
                newValue.h = calendar.get(Calendar.HOUR_OF_DAY);
                newValue.m = calendar.get(Calendar.MINUTE);
                newValue.s = calendar.get(Calendar.SECOND);
                // AM is decided from the 0–23 hour before any conversion, for example 15 gives am
                // false.
                newValue.am = (newValue.h < 12);
                if(!newValue.hour24)
                {
                    // 12-hour conversion: 0 becomes 12, 13–23 become 1–11, and 1–12 stay as they
                    // are; for example 00:30 shows as 12 AM and 15:00 as 3 PM.
                    if(newValue.h == 0)
                        newValue.h = 12;
                    else if(newValue.h > 12)
                        newValue.h -= 12;
                }
                
                // update value and repaint clock if necessary
                synchronized(value)
                {
                    // Comparing and copying under the value lock keeps the display from reading a
                    // half-updated value; an unchanged reading skips the repaint.
                    if(!value.equals(newValue))
                    {
                        value.hour24 = newValue.hour24;
                        value.am = newValue.am;
                        value.h = newValue.h;
                        value.m = newValue.m;
                        value.s = newValue.s;
                        display.repaint();
                    }
                }
            }
        }, 0, TIMER_REFRESH_INTERVAL_MILLISECONDS);
    } // ClockUnit
    
    /**
     * A volatile write, picked up on the timer's next tick within about 200 ms.
     */
    void setTimeZone(final TimeZone tz)
    {
        timeZone = tz;
    }
    
    /**
     * Order matters: the selector goes first, then the parent drops this clock so "Restore All"
     * and "Minimize All" no longer reach it, and only then the window is hidden, the timer stopped
     * and the frame disposed.
     */
    private void closeClock()
    {
        if(timeZoneSelector != null)
        {
            timeZoneSelector.setVisible(false);
            timeZoneSelector.dispose();
        }
        parent.removeClock(this);
        
        // dispose clock
        setVisible(false);
        timer.cancel();
        dispose();
    } // closeClock
    
    void minimizeClock()
    {
        // The window is always iconified first, so it still ends minimized on the desktop if the
        // tray step is skipped or fails.
        setExtendedState(Frame.ICONIFIED);
        
        if(minimizeToTray && trayIcon!=null)
        {
            try
            {
                // get system tray
                final SystemTray systemTray = SystemTray.getSystemTray();
                
                // check if tray has this clock
                boolean alreadyInTray = false;
                // SystemTray.add throws when the icon is already present, so this search prevents
                // a second add after repeated minimizes.
                for(final TrayIcon t : systemTray.getTrayIcons())
                {
                    if(t.equals(trayIcon))
                    {
                        alreadyInTray = true;
                        break;
                    }
                }
                
                // add this clock to tray if necessary
                if(!alreadyInTray)
                    systemTray.add(trayIcon);
                
                // hide clock window
                setVisible(false);
            }
            catch(Exception e)
            {
                // clock will still reside on desktop
                SwingManipulator.showErrorDialog(this,
                                                 "Error - " + getTitle(),
                                                 "Failed to minimize clock to tray (" + e + ").\n"
                                               + "This clock will continue to stay on the desktop.");
            }
        }
    } // minimizeClock
    
    void restoreClock()
    {
        // Showing, de-iconifying and raising in this order also brings back a window that was
        // hidden into the tray.
        setVisible(true);                   // show clock window
        setExtendedState(Frame.NORMAL);     // bring clock window out of minimized state
        toFront();                          // bring clock window to the front
        if(trayIcon != null)
        {
            try
            {
                // Failures here, such as no tray support, are ignored because the window is
                // already visible again.
                SystemTray.getSystemTray().remove(trayIcon);
            }
            catch(Exception e)
            {
                // do nothing
            }
        }
    } // restoreClock
    
} // ClockUnit

// end of file
