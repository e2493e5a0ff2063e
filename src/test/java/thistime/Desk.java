package thistime;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper that drives the program as a user does: its tray menu, windows, popup menus and dialogs.
 */
class Desk
{
    private static final long TIMEOUT_MILLISECONDS = 20000;
    
    final PopupMenu menu;
    
    private Desk(final PopupMenu menu)
    {
        this.menu = menu;
    }
    
    /**
     * Start the program through its main method and wait for its tray icon.
     * 
     * @return  the started program
     */
    static Desk start() throws Exception
    {
        waitFor(SystemTray::isSupported);
        final List<TrayIcon> before = icons();
        ThisTime.main(new String[0]);
        return new Desk(waitFor(() ->
        {
            for(final TrayIcon t : icons())
                if(t.getPopupMenu() != null && !before.contains(t))
                    return t.getPopupMenu();
            return null;
        }));
    } // start
    
    /**
     * Close every window and remove every tray icon of this JVM.
     */
    static void closeAll() throws Exception
    {
        onEdt(() ->
        {
            for(final Window w : Window.getWindows())
                w.dispose();
            for(final TrayIcon t : SystemTray.getSystemTray().getTrayIcons())
                SystemTray.getSystemTray().remove(t);
            return null;
        });
    } // closeAll
    
    /**
     * @return  the tray icons of this JVM
     */
    static List<TrayIcon> icons() throws Exception
    {
        return onEdt(() -> Arrays.asList(SystemTray.getSystemTray().getTrayIcons()));
    }
    
    /**
     * Pick a tray menu item and wait for its work to end.
     * 
     * @param   label   the item's label
     */
    void pick(final String label) throws Exception
    {
        for(int i = 0; i < menu.getItemCount(); i++)
        {
            final MenuItem item = menu.getItem(i);
            if(item.getLabel().equals(label))
            {
                onEdt(() ->
                {
                    for(final ActionListener l : item.getActionListeners())
                        l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                    return null;
                });
                return;
            }
        }
        throw new AssertionError("no tray menu item " + label);
    } // pick
    
    /**
     * Pick a tray menu item that opens a modal dialog, without waiting for it.
     * 
     * @param   label   the item's label
     */
    void pickLater(final String label)
    {
        new Thread(() ->
        {
            try
            {
                pick(label);
            }
            catch(final Exception e)
            {
                throw new RuntimeException(e);
            }
        }).start();
    } // pickLater
    
    /**
     * Pick a program menu item and wait for the window it opens.
     * 
     * @param   label   the item's label
     * @param   title   the window's title
     * @return          the window
     */
    <T extends Frame> T open(final String label, final String title) throws Exception
    {
        pick(label);
        return frame(title);
    }
    
    /**
     * @param   title   a window title
     * @return          the showing frame of that title
     */
    @SuppressWarnings("unchecked")
    static <T extends Frame> T frame(final String title) throws Exception
    {
        return (T)waitFor(() -> showing(title, Frame.class));
    }
    
    /**
     * @param   title   a dialog title
     * @return          the showing dialog of that title
     */
    static JDialog dialog(final String title) throws Exception
    {
        return waitFor(() -> showing(title, JDialog.class));
    }
    
    private static <T extends Window> T showing(final String title, final Class<T> type)
    {
        for(final Window w : Window.getWindows())
        {
            final String t = (w instanceof Frame) ? ((Frame)w).getTitle() : (w instanceof JDialog) ? ((JDialog)w).getTitle() : null;
            if(type.isInstance(w) && w.isShowing() && title.equals(t))
                return type.cast(w);
        }
        return null;
    } // showing
    
    /**
     * Wait for a dialog, take what it says and press one of its buttons.
     * 
     * @param   title   the dialog's title
     * @param   button  the button's text
     * @return          the dialog's message: its text, or the text of the labels and text areas in it
     */
    static String answer(final String title, final String button) throws Exception
    {
        final JDialog d = dialog(title);
        return onEdt(() ->
        {
            final JOptionPane pane = find(d, JOptionPane.class, null);
            final Object message = pane.getMessage();
            final String text = (message instanceof Component) ? texts((Component)message) : String.valueOf(message);
            find(d, AbstractButton.class, button).doClick();
            return text;
        });
    } // answer
    
    /**
     * Type text into a dialog's text field, then press one of its buttons.
     */
    static void type(final String title, final String text, final String button) throws Exception
    {
        final JDialog d = dialog(title);
        onEdt(() ->
        {
            find(d, JTextComponent.class, null).setText(text);
            find(d, AbstractButton.class, button).doClick();
            return null;
        });
    } // type
    
    /**
     * @return  the labels' and text components' texts in a component, a line each
     */
    static String texts(final Component c)
    {
        final StringBuilder sb = new StringBuilder();
        if(c instanceof JLabel)
            sb.append(((JLabel)c).getText()).append('\n');
        if(c instanceof JTextComponent)
            sb.append(((JTextComponent)c).getText()).append('\n');
        if(c instanceof Container)
            for(final Component child : ((Container)c).getComponents())
                sb.append(texts(child));
        return sb.toString();
    } // texts
    
    /**
     * Find a component of a type, with the given text if that isn't null, depth first.
     */
    static <T> T find(final Component c, final Class<T> type, final String text)
    {
        if(type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText())))
            return type.cast(c);
        if(c instanceof Container)
            for(final Component child : ((Container)c).getComponents())
            {
                final T found = find(child, type, text);
                if(found != null)
                    return found;
            }
        return null;
    } // find
    
    /**
     * Right-click a component and take an item of the popup menu that its program shows.
     * 
     * @param   c       component
     * @param   label   the item's text
     * @return          the item
     */
    static JMenuItem popupItem(final JComponent c, final String label) throws Exception
    {
        return onEdt(() ->
        {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                                           MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            final JPopupMenu popup = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
            popup.setVisible(false);
            return find(popup, JMenuItem.class, label);
        });
    } // popupItem
    
    /**
     * Dispatch an event to its source component on the event thread and wait for its work to end.
     */
    static void dispatch(final AWTEvent e) throws Exception
    {
        onEdt(() ->
        {
            ((Component)e.getSource()).dispatchEvent(e);
            return null;
        });
    }
    
    /**
     * Click a button or menu item on the event thread, without waiting, for one that opens a modal dialog.
     */
    static void clickLater(final AbstractButton b)
    {
        SwingUtilities.invokeLater(b::doClick);
    }
    
    /**
     * Click a button or menu item on the event thread and wait for its work to end.
     */
    static void click(final AbstractButton b) throws Exception
    {
        onEdt(() ->
        {
            b.doClick();
            return null;
        });
    }
    
    /**
     * Press a key on a component, through the key bindings of its window.
     */
    static void key(final JComponent c, final int keyCode) throws Exception
    {
        onEdt(() -> SwingUtilities.processKeyBindings(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                                                    0, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }
    
    /**
     * Read a private field, such as what a display shows.
     * 
     * @param   o       object, or the class for a static field
     * @param   name    the field's name
     */
    @SuppressWarnings("unchecked")
    static <T> T field(final Object o, final String name) throws Exception
    {
        final Field f = ((o instanceof Class) ? (Class<?>)o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(o);
    }
    
    /**
     * Run on the event thread, directly when called there, and wait for the result.
     */
    static <T> T onEdt(final Callable<T> c) throws Exception
    {
        if(SwingUtilities.isEventDispatchThread())
            return c.call();
        final AtomicReference<T> result = new AtomicReference<T>();
        final List<Exception> failure = new ArrayList<Exception>();
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result.set(c.call());
            }
            catch(final Exception e)
            {
                failure.add(e);
            }
        });
        if(!failure.isEmpty())
            throw failure.get(0);
        return result.get();
    } // onEdt
    
    /**
     * Wait until a condition gives a result other than null or false.
     * 
     * @param   c   condition, run on the event thread
     * @return      the result
     */
    static <T> T waitFor(final Callable<T> c) throws Exception
    {
        final long end = System.currentTimeMillis() + TIMEOUT_MILLISECONDS;
        while(true)
        {
            final T t = onEdt(c);
            if(t != null && !Boolean.FALSE.equals(t))
                return t;
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    } // waitFor
    
} // Desk

// end of file
