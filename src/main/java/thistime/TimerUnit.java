/*
 * A Swing window that runs one timer counting up or down, showing a signed hours/minutes/seconds
 * value through a display component, with a row of buttons and a right-click popup menu as its
 * controls. The constructor builds the whole window and then starts a background task every 200
 * ms. While the timer runs, that task adds the wall-clock time since timeMarker to a millisecond
 * accumulator and folds each whole second into the shared TimerValue, holding its monitor. Button
 * handlers on the Swing thread flip the volatile flags or zero the value under the same monitor.
 * Crossing zero in the counting direction loops an alarm clip, which each button silences.
 * Minimizing can move the window into the system tray, and closing cancels the task and calls the
 * parent's removeTimer.
 */
package thistime;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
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
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * The default close operation is DO_NOTHING_ON_CLOSE, so the window only ever closes through
 * closeTimer.
 */
class TimerUnit extends JFrame {
    
    /**
     * Elapsed time is measured against timeMarker rather than counted per tick, so a late tick
     * loses no time; it only delays the visible change by up to this period.
     */
    private static final long TIMER_REFRESH_INTERVAL_MILLISECONDS = 200;

    /**
     * Applied once in the constructor; if setAlwaysOnTop throws, the failure is ignored and the
     * Always on Top menu item starts unchecked, because it reads the frame's actual state.
     */
    private static final boolean DEFAULT_ALWAYS_ON_TOP_MODE = true;

    /**
     * The HTML line break keeps the two instructions on separate tooltip lines; the tooltip is
     * swapped for the one below whenever set mode is turned off.
     */
    private static final String DISPLAY_TOOLTIP_SET_ON  = "<html>To increase a number, scroll up or click above the dotted line;" +
                                                                "<br />to decrease it, scroll down or click below the dotted line.</html>";
    private static final String DISPLAY_TOOLTIP_SET_OFF = "Right-click for timer options";
    
    /**
     * Given this unit through removeTimer when the window is closed.
     */
    private final ThisTime parent;
    
    private final TimerDisplay display;
    
    /**
     * Written by the reset button on the Swing thread and by the tick task on the timer thread;
     * every write here holds this object's monitor.
     */
    private final TimerValue value;
    /**
     * Sub-second remainder carried between ticks, guarded by value's monitor and kept below 1000
     * in magnitude after each fold. For example, five 200 ms ticks reach 1000 and fold one second,
     * leaving 0; a late tick that brings the total to 1150 folds one second and carries 150.
     */
    private long accumulatedElapsedMilliseconds = 0;
    
    /**
     * Created as a daemon, so it does not keep the JVM alive once the windows are gone.
     */
    private final Timer timer;
    
    /**
     * Volatile because the switch button flips it on the Swing thread and the tick task reads it
     * on the timer thread.
     */
    private volatile boolean countUp;
    
    /**
     * Read by startAlarm on the timer thread and written from the alarm menu item.
     */
    private volatile boolean alarmEnabled = true;
    
    private boolean minimizeToTray = true;
    
    /**
     * Gates the tick task. While it is false the task returns without touching timeMarker, which
     * is why the start button refreshes the marker before setting this flag.
     */
    private volatile boolean isRunning = false;
    
    /**
     * Mirrored into the display through setSetMode, and it decides whether the reset and switch
     * buttons are enabled.
     */
    private boolean setMode = false; // true while the timer value can be edited through the display
    
    /**
     * Wall-clock time of the last counted tick or of the last start; each tick's elapsed time is
     * now minus this.
     */
    private volatile long timeMarker = System.currentTimeMillis();
    
    /**
     * Null when the clip failed to load, in which case startAlarm and stopAlarm return at once.
     * Otherwise it is also the lock that both methods use.
     */
    private AudioClip alarm;
    /**
     * Guarded by the alarm's monitor, so loop() runs once per alarm and stop() runs only while the
     * clip is playing.
     */
    private boolean alarmPlaying = false;
    
    /**
     * Null if it could not be created; every later use checks for null, and minimizing then only
     * iconifies.
     */
    private TrayIcon trayIcon;
    
    /**
     * Starts with a zero value, stopped and out of set mode; the direction and the title come from
     * the caller.
     */
    TimerUnit(ThisTime parent, String title, boolean countUp) {
        this.parent = parent;
        this.countUp = countUp;
        
        this.value = new TimerValue();
        
        this.display = new TimerDisplay(value);
        this.display.setSetMode(this.setMode);

        // Must run before the listeners below are registered, because the button fields stay null
        // until initComponents creates them.
        initComponents();
        
        setTitle(title);
        
        // The three window events are routed to the same methods that ESC and the tray icon use,
        // so every path closes, minimizes or restores the window the same way.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                TimerUnit.this.closeTimer();
            }
            @Override
            public void windowDeiconified(WindowEvent e) {
                TimerUnit.this.restoreTimer();
            }
            @Override
            public void windowIconified(WindowEvent e) {
                TimerUnit.this.minimizeTimer();
            }
        });
        
        // Any exception is ignored, and the frame then keeps the platform's default stacking.
        try { setAlwaysOnTop(DEFAULT_ALWAYS_ON_TOP_MODE);
        } catch (Exception e) { }
        
        // try to load icons for frame and minimized mode
        final Image[] frameIcons = new Image[2];
        final int countUpIconIndex   = 0;
        final int countDownIconIndex = 1;
        try {
            // Any failure while reading lands in the catch below and leaves the unread slots null;
            // the tray icon and the switch button later use whatever this array holds.
            frameIcons[countUpIconIndex]   = ImageIO.read(TimerUnit.class.getResource("/thistime/resources/clock_bullet_go_up.png"));
            frameIcons[countDownIconIndex] = ImageIO.read(TimerUnit.class.getResource("/thistime/resources/clock_bullet_go_down.png"));
            this.setIconImage(frameIcons[this.countUp ? countUpIconIndex : countDownIconIndex]);
        } catch (Exception e) {
            SwingManipulator.showErrorDialog(null, "Initialization Error - " + getTitle(), 
                    "Failed to load timer icons (" + e + ").\n" +
                    "This timer will proceed to run without displaying the timer icons.");
        }
        
        // try to load alarm clip
        try {
            this.alarm = Applet.newAudioClip(TimerUnit.class.getResource("/thistime/resources/timeralarm.wav"));
        } catch (Exception e) {
            this.alarm = null;
            SwingManipulator.showErrorDialog(null, "Initialization Error - " + getTitle(), 
                    "Failed to load alarm audio clip (" + e + ").\n" +
                    "This timer will proceed to run without playing the alarm audio clip.");
        }
        
        // try to create tray icon
        try {
            // Any exception while creating the icon leaves trayIcon null.
            this.trayIcon = new TrayIcon(frameIcons[this.countUp ? countUpIconIndex : countDownIconIndex], getTitle());
            this.trayIcon.setImageAutoSize(true);
            // Activating the tray icon is the way back to a window that minimizeTimer has hidden.
            this.trayIcon.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TimerUnit.this.restoreTimer();
                }                
            });
        } catch (Exception e) {
            this.trayIcon = null;
            SwingManipulator.showErrorDialog(null, "Initialization Error - " + getTitle(), 
                    "Failed to load timer tray icon (" + e + ").\n" +
                    "This timer will proceed to run without displaying the timer tray icon.");
        }
                
        // start button ------------------------------------------------------------------------------------------------------------
        
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Refreshing the marker only when starting from a stop keeps the paused interval
                // out of the count; without it, the first tick would add all the time spent
                // stopped.
                if (!TimerUnit.this.isRunning) {
                    TimerUnit.this.timeMarker = System.currentTimeMillis();
                    TimerUnit.this.isRunning  = true;
                }
                TimerUnit.this.stopAlarm();
            }            
        });
        
        // stop button -------------------------------------------------------------------------------------------------------------
        
        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The sub-second accumulator is kept, so a later start resumes the partial second.
                if (TimerUnit.this.isRunning) TimerUnit.this.isRunning = false;
                TimerUnit.this.stopAlarm();
            }            
        });
        
        // reset button ------------------------------------------------------------------------------------------------------------
        
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Holding the monitor stops a tick that is mid-fold from writing a half-updated
                // value. The accumulator is cleared as well, so the next second starts from a
                // clean zero.
                synchronized (TimerUnit.this.value) {
                    TimerUnit.this.value.negative = false; // no negative zero
                    TimerUnit.this.value.h = 0;
                    TimerUnit.this.value.m = 0;
                    TimerUnit.this.value.s = 0;
                    TimerUnit.this.accumulatedElapsedMilliseconds = 0;
                }
                TimerUnit.this.display.repaint();
                TimerUnit.this.stopAlarm();
            }            
        });
        
        // switch button -----------------------------------------------------------------------------------------------------------
        
        switchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The value itself is unchanged; the new direction applies from the next
                // whole-second fold.
                TimerUnit.this.countUp = !TimerUnit.this.countUp;
                try {
                    // Failures while swapping icons are ignored; the direction has already changed
                    // by this point.
                    TimerUnit.this.setIconImage(frameIcons[TimerUnit.this.countUp ? countUpIconIndex : countDownIconIndex]);
                    if (TimerUnit.this.trayIcon != null) TimerUnit.this.trayIcon.setImage(frameIcons[TimerUnit.this.countUp ? countUpIconIndex : countDownIconIndex]);
                } catch (Exception ex) { }
                TimerUnit.this.stopAlarm(); // silence an alarm that may still be looping
            }            
        });
        
        // set button --------------------------------------------------------------------------------------------------------------
        
        final Icon[] setButtonIcons = new Icon[2];
        final int setIconIndex  = 0;
        final int lockIconIndex = 1;
        // The two icons alternate on the set button; the first is the same resource that
        // initComponents puts on the button.
        setButtonIcons[setIconIndex]  = new ImageIcon(TimerUnit.class.getResource("/thistime/resources/control_equalizer_blue.png"));
        setButtonIcons[lockIconIndex] = new ImageIcon(TimerUnit.class.getResource("/thistime/resources/control_equalizer_blue_cancel.png"));
        
        setButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reset and switch are enabled only in set mode, so the value and the direction
                // can be changed only while the timer is unlocked.
                TimerUnit.this.setMode = !TimerUnit.this.setMode;
                TimerUnit.this.display.setSetMode(TimerUnit.this.setMode);
                if (TimerUnit.this.setMode) {
                    TimerUnit.this.setButton.setIcon(setButtonIcons[lockIconIndex]);
                    TimerUnit.this.display.setToolTipText(DISPLAY_TOOLTIP_SET_ON);
                    TimerUnit.this.resetButton.setEnabled(true);
                    TimerUnit.this.switchButton.setEnabled(true);
                } else {
                    TimerUnit.this.setButton.setIcon(setButtonIcons[setIconIndex]);
                    TimerUnit.this.display.setToolTipText(DISPLAY_TOOLTIP_SET_OFF);
                    TimerUnit.this.resetButton.setEnabled(false);
                    TimerUnit.this.switchButton.setEnabled(false);
                }
                TimerUnit.this.display.repaint(); // redraw the display for the new mode
                TimerUnit.this.stopAlarm(); // silence an alarm that may still be looping
            }            
        });
        // Applies the same icon, tooltip and button states as the listener branches for the
        // starting mode, so the window matches setMode before any click; keep both copies in step.
        if (setMode) {
            setButton.setIcon(setButtonIcons[lockIconIndex]);
            display.setToolTipText(DISPLAY_TOOLTIP_SET_ON);
            resetButton.setEnabled(true);
            switchButton.setEnabled(true);
        } else {
            setButton.setIcon(setButtonIcons[setIconIndex]);
            display.setToolTipText(DISPLAY_TOOLTIP_SET_OFF);
            resetButton.setEnabled(false);
            switchButton.setEnabled(false);
        }
        
        final JPopupMenu popupMenu = new JPopupMenu();
        
        JMenuItem titleMenuItem = new JMenuItem("Set Title...", 't');
        titleMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String newTitle = JOptionPane.showInputDialog(TimerUnit.this, "Timer title:", "Set Title - " + TimerUnit.this.getTitle(), 
                                                                                                                      JOptionPane.QUESTION_MESSAGE);
                // Cancelling the dialog returns null and leaves the title unchanged.
                if (newTitle == null) return;
                
                newTitle = newTitle.trim();
                // Blank input, such as "   ", trims to empty and restores the title given to the
                // constructor.
                if (newTitle.isEmpty()) newTitle = title;
                TimerUnit.this.setTitle(newTitle);
                if (TimerUnit.this.trayIcon != null) TimerUnit.this.trayIcon.setToolTip(newTitle);
            }            
        });
        popupMenu.add(titleMenuItem);
        
        final JCheckBoxMenuItem alarmMenuItem = new JCheckBoxMenuItem("Enable Alarm", this.alarmEnabled);
        alarmMenuItem.setMnemonic('a');
        alarmMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // alarmEnabled is only checked when an alarm starts, so switching it off also
                // stops a clip that is already looping.
                TimerUnit.this.alarmEnabled = alarmMenuItem.isSelected();
                if (!TimerUnit.this.alarmEnabled) TimerUnit.this.stopAlarm();
            }            
        });
        popupMenu.add(alarmMenuItem);
        
        final JCheckBoxMenuItem buttonsMenuItem = new JCheckBoxMenuItem("Show Buttons", true);        
        buttonsMenuItem.setMnemonic('b');
        buttonsMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Rebuilds the content pane: the display always, the button row only when checked.
                // validate() lays the pane out again without resizing the frame.
                Container c = TimerUnit.this.getContentPane();
                c.removeAll();
                
                c.add(TimerUnit.this.display, BorderLayout.CENTER);
                if (buttonsMenuItem.isSelected()) c.add(TimerUnit.this.buttonsPanel, BorderLayout.SOUTH);
                
                TimerUnit.this.validate();
            }            
        });
        popupMenu.add(buttonsMenuItem);
        
        popupMenu.addSeparator();
        
        // Starts from the frame's real state, which may differ from the default if setAlwaysOnTop
        // failed.
        final JCheckBoxMenuItem topMenuItem = new JCheckBoxMenuItem("Always on Top", this.isAlwaysOnTop());
        topMenuItem.setMnemonic('t');
        topMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TimerUnit.this.setAlwaysOnTop(topMenuItem.isSelected());
            }            
        });
        popupMenu.add(topMenuItem);
        
        final JCheckBoxMenuItem trayMenuItem = new JCheckBoxMenuItem("Minimize to Tray", this.minimizeToTray);
        trayMenuItem.setMnemonic('t');
        trayMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TimerUnit.this.minimizeToTray = trayMenuItem.isSelected();
            }            
        });
        popupMenu.add(trayMenuItem);
        
        // The popup trigger is checked on both press and release, because platforms differ on
        // which of the two events carries it.
        this.display.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                this.processMouseEvent(e);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                this.processMouseEvent(e);
            }
            private void processMouseEvent(MouseEvent e) {
                if (e.isPopupTrigger()) popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        
        // pressing ESC minimizes the frame (just like the minimize button in the title bar)
        for (JComponent c : new JComponent[] { this.display, this.buttonsPanel }) {
            // WHEN_IN_FOCUSED_WINDOW makes ESC work whichever child has focus. It is bound on both
            // components because the Show Buttons item can remove the button row.
            c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_MINIMIZE");
            c.getActionMap().put("ESCAPE_MINIMIZE", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TimerUnit.this.minimizeTimer();
                }            
            });
        }
        
        // JFrame forwards setLayout to its content pane, which replaces the GroupLayout from
        // initComponents so the BorderLayout constraints below take effect.
        this.setLayout(new BorderLayout());
        
        Container c = this.getContentPane();
        c.add(this.display, BorderLayout.CENTER);
        if (buttonsMenuItem.isSelected()) c.add(this.buttonsPanel, BorderLayout.SOUTH);
        
        // pack() honours this preferred size, giving a 350 by 200 window.
        this.setPreferredSize(new Dimension(350, 200));
        this.pack();
        this.setLocationRelativeTo(null); // set to appear in the center of the screen
        
        // timer count -------------------------------------------------------------------------------------------------------------
        
        this.timer = new Timer("Timer-Unit-Timer", true);
        // Runs at once and then every 200 ms on the timer's own thread, not the Swing thread, so
        // it only asks the display to repaint and calls startAlarm from here.
        this.timer.schedule(new TimerTask() {            
            @Override
            public void run() {
                if (!TimerUnit.this.isRunning) return;
                
                final long currentTime = System.currentTimeMillis();
                // A wall-clock difference: if the system clock moves backwards this is negative,
                // and the -1000 bound below then folds whole negative seconds.
                final long newElapsedMilliseconds = currentTime - TimerUnit.this.timeMarker;
                TimerUnit.this.timeMarker = currentTime;
                
                // hold the value monitor while changing the value and repainting
                synchronized (TimerUnit.this.value) {
                    TimerUnit.this.accumulatedElapsedMilliseconds += newElapsedMilliseconds;
                    
                    // Division truncates toward zero. For example, 1150 gives 1 second with 150
                    // kept, and -2300 gives -2 seconds with -300 kept.
                    if (TimerUnit.this.accumulatedElapsedMilliseconds >= 1000 || TimerUnit.this.accumulatedElapsedMilliseconds <= -1000) { // that is, if 1 second has been accumulated
                        final long accumulatedElapsedSeconds = TimerUnit.this.accumulatedElapsedMilliseconds / 1000;
                        TimerUnit.this.accumulatedElapsedMilliseconds -= accumulatedElapsedSeconds * 1000; // minus the whole second(s)
                        
                        // convert the value to a signed total of seconds
                        long seconds = TimerUnit.this.value.s;
                             seconds += TimerUnit.this.value.m * 60;
                             seconds += TimerUnit.this.value.h * 60l * 60l;
                        if (TimerUnit.this.value.negative) seconds = -seconds;
                        
                        // commit increment or decrement and check if alarming conditions are satisfied
                        long prevSeconds = seconds;
                        // The alarm needs the previous value strictly on the far side of zero.
                        // Counting up from -1 to 0 alarms, starting at 0 does not, and a
                        // multi-second jump from 1 to -1 while counting down still alarms.
                        if (TimerUnit.this.countUp) {
                            seconds += accumulatedElapsedSeconds;
                            if (prevSeconds < 0 && seconds >= 0) TimerUnit.this.startAlarm(); // alarm when reaching zero from below
                        } else {
                            seconds -= accumulatedElapsedSeconds;
                            if (prevSeconds > 0 && seconds <= 0) TimerUnit.this.startAlarm(); // alarm when reaching zero from above
                        }
                        
                        // Java division truncates, so -3725 / -3600 gives h=1; the seconds then
                        // become -(-3725 + 3600) = 125, displayed as negative 1h 2m 5s.
                        if (seconds < 0) {
                            TimerUnit.this.value.negative = true;
                            TimerUnit.this.value.h = seconds / -3600;
                            seconds = -(seconds + (TimerUnit.this.value.h * 60l * 60l)); // remove the hour part & reverse the sign of seconds so we can continue with the integer division below
                        } else {
                            TimerUnit.this.value.negative = false;
                            // Example: 3725 gives h=1, leaving 125 seconds for the minutes and
                            // seconds.
                            TimerUnit.this.value.h = seconds / 3600;
                            seconds -= TimerUnit.this.value.h * 60l * 60l;
                        }
                        
                        // After the hour is removed, seconds lie in 0..3599, so the int cast
                        // cannot overflow. For example, 125 gives m=2 and s=5.
                        TimerUnit.this.value.m = (int) seconds / 60;
                        TimerUnit.this.value.s = (int) seconds - TimerUnit.this.value.m * 60;
                        
                        // Repaint is requested only when a whole second changed, not on every 200
                        // ms tick.
                        TimerUnit.this.display.repaint();
                    }
                }
            }
        }, 0, TIMER_REFRESH_INTERVAL_MILLISECONDS);
    }
    
    /**
     * Reached from the tick task's thread. The alarmPlaying flag ensures that repeated calls loop
     * the clip once and show only one tray message per alarm.
     */
    private void startAlarm() {
        if (this.alarm == null || !this.alarmEnabled) return;
        
        synchronized (this.alarm) {
            if (!this.alarmPlaying) {
                this.alarmPlaying = true;
                this.alarm.loop();
                if (this.trayIcon != null) // present an alarm notification to the user
                    this.trayIcon.displayMessage(this.getTitle(), "Alarm Alert", TrayIcon.MessageType.INFO);
            }
        }
    }    
    /**
     * Does not check alarmEnabled, so it silences a playing clip even after the alarm has been
     * disabled. When nothing is playing it does nothing.
     */
    private void stopAlarm() {
        if (this.alarm == null) return;
        
        synchronized (this.alarm) {
            if (this.alarmPlaying) {
                this.alarmPlaying = false;
                this.alarm.stop();
            }
        }
    }
    
    /**
     * Confirmation is asked only while the timer runs; a stopped timer closes at once.
     */
    private void closeTimer() {
        if (this.isRunning) {
            int choice = JOptionPane.showConfirmDialog(this, "This timer is still running. Close this timer now?", 
                                                                "Confirm Close - " + this.getTitle(), JOptionPane.YES_NO_OPTION, 
                                                                                                                 JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) return;
        }
        
        // The parent is told before the window is hidden and disposed.
        this.parent.removeTimer(this);
        
        this.setVisible(false);
        // Cancelling stops future ticks; a tick already running may still finish its fold.
        this.timer.cancel();
        this.stopAlarm(); // just in case
        this.dispose();
    }
    
    /**
     * Can be reached twice for one action: ESC calls it, and the iconify it causes fires
     * windowIconified, which calls it again.
     */
    void minimizeTimer() {
        this.setExtendedState(JFrame.ICONIFIED);
        
        if (this.minimizeToTray && this.trayIcon != null) {
            try {
                SystemTray systemTray = SystemTray.getSystemTray();
                
                // prevent duplicate icon before adding in this timer's
                boolean alreadyInTray = false;
                // The tray rejects an icon that has already been added, so this check keeps the
                // second call from hitting the error dialog below.
                for (TrayIcon t : systemTray.getTrayIcons()) {
                    if (t.equals(this.trayIcon)) {
                        alreadyInTray = true;
                        break;
                    }
                }
                if (!alreadyInTray) systemTray.add(this.trayIcon);
                
                // The hidden frame comes back only through the tray icon's action or a restore.
                this.setVisible(false); // hide the frame while the timer lives in the tray
            } catch (Exception e) {
                SwingManipulator.showErrorDialog(this, "Error - " + this.getTitle(), 
                        "Failed to minimize timer to tray (" + e + ").\n" +
                        "This timer will continue to stay on the desktop.");
            }
        }
    }
    
    /**
     * Also runs on windowDeiconified, after the frame is already normal; setting the state again
     * then changes nothing.
     */
    void restoreTimer() {        
        this.setVisible(true);
        this.setExtendedState(JFrame.NORMAL);
        this.toFront();
        
        // attempt to remove this timer from the system tray
        if (this.trayIcon != null) {
            // Removing an icon that is not in the tray does nothing; any exception from the tray
            // is ignored.
            try { SystemTray.getSystemTray().remove(this.trayIcon);
            } catch (Exception e) { }
        }
    }
    
    // Variables declaration - do not modify                     
    private JPanel buttonsPanel;
    /**
     * Enabled only while set mode is on.
     */
    private JButton resetButton;
    private JButton setButton;
    private JButton startButton;
    private JButton stopButton;
    /**
     * Enabled only while set mode is on, like the reset button.
     */
    private JButton switchButton;
    // End of variables declaration
    
    private void initComponents() {
        buttonsPanel = new JPanel();
        startButton = new JButton();
        stopButton = new JButton();
        resetButton = new JButton();
        switchButton = new JButton();
        setButton = new JButton();

        // One row with as many equal-width columns as there are buttons.
        buttonsPanel.setLayout(new GridLayout(1, 0));

        startButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/control_play_blue.png"))); // NOI18N
        // Each mnemonic letter is underlined in the matching tooltip.
        startButton.setMnemonic('a');
        startButton.setToolTipText("<html>St<u>a</u>rt timer</html>");
        buttonsPanel.add(startButton);

        stopButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/control_stop_blue.png"))); // NOI18N
        stopButton.setMnemonic('s');
        stopButton.setToolTipText("<html><u>S</u>top timer</html>");
        buttonsPanel.add(stopButton);

        resetButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/control_eject_blue.png"))); // NOI18N
        resetButton.setMnemonic('r');
        resetButton.setToolTipText("<html><u>R</u>eset timer value to zero</html>");
        buttonsPanel.add(resetButton);

        switchButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/control_fastforward_blue.png"))); // NOI18N
        switchButton.setMnemonic('w');
        switchButton.setToolTipText("<html>S<u>w</u>itch between counting up and down</html>");
        buttonsPanel.add(switchButton);

        setButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/control_equalizer_blue.png"))); // NOI18N
        setButton.setMnemonic('e');
        setButton.setToolTipText("<html>S<u>e</u>t/Lock timer value</html>");
        buttonsPanel.add(setButton);

        // Leaves closing to the windowClosing listener, so a running timer can ask for
        // confirmation.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        // This GroupLayout holds only an empty gap; the constructor replaces it with a
        // BorderLayout before adding the display.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        // Sizes the still-empty frame; the constructor packs again once the content is in place.
        pack();
    }
}
