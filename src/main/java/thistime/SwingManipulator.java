package thistime;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Swing helpers; every member may be called from any thread and does its work on the event thread.
 */
class SwingManipulator
{
    /**
     * Show an error message dialog.
     * 
     * @param   parent      parent component, or null
     * @param   title       dialog title
     * @param   message     message text
     */
    static void showErrorDialog(final Component parent, final String title, final String message)
    {
        showMessageDialog(parent, title, message, JOptionPane.ERROR_MESSAGE);
    } // showErrorDialog
    
    /**
     * Show a warning message dialog.
     * 
     * @param   parent      parent component, or null
     * @param   title       dialog title
     * @param   message     message text
     */
    static void showWarningDialog(final Component parent, final String title, final String message)
    {
        showMessageDialog(parent, title, message, JOptionPane.WARNING_MESSAGE);
    } // showWarningDialog
    
    /**
     * Show an information dialog with a header line above a read-only text area.
     * 
     * @param   parent      parent component, or null
     * @param   title       dialog title
     * @param   header      header line
     * @param   text        text for the text area
     * @param   rows        number of rows of the text area
     */
    static void showInfoDialog(final Component parent,
                               final String title,
                               final String header,
                               final String text,
                               final int rows)
    {
        showMessageDialog(parent, title, headerTextPanel(header, text, rows), JOptionPane.INFORMATION_MESSAGE);
    } // showInfoDialog
    
    /**
     * Show an option dialog with a header line above a read-only text area.
     * 
     * @param   parent              parent component, or null
     * @param   header              header line
     * @param   text                text for the text area
     * @param   rows                number of rows of the text area
     * @param   title               dialog title
     * @param   optionType          option type, as for JOptionPane
     * @param   messageType         message type, as for JOptionPane
     * @param   icon                icon, or null for the message type's icon
     * @param   options             options shown as buttons
     * @param   initialOptionIndex  index of the option selected at first
     * @return                      index of the chosen option, or JOptionPane.CLOSED_OPTION
     */
    static int showOptionTextDialog(final Component parent,
                                    final String header,
                                    final String text,
                                    final int rows,
                                    final String title,
                                    final int optionType,
                                    final int messageType,
                                    final Icon icon,
                                    final Object[] options,
                                    final int initialOptionIndex)
    {
        final int[] choice = {JOptionPane.CLOSED_OPTION};
        runOnEventThread(new Runnable()
        {
            public void run()
            {
                choice[0] = JOptionPane.showOptionDialog(parent,
                                                         headerTextPanel(header, text, rows),
                                                         title,
                                                         optionType,
                                                         messageType,
                                                         icon,
                                                         options,
                                                         options[initialOptionIndex]);
            }
        }, true);
        return choice[0];
    } // showOptionTextDialog
    
    /**
     * Show the given text and percentage on a progress bar.
     * 
     * @param   bar         progress bar
     * @param   text        text shown on the bar
     * @param   percent     percentage done, or -1 for an indeterminate bar
     */
    static void updateProgressBar(final JProgressBar bar, final String text, final int percent)
    {
        runOnEventThread(new Runnable()
        {
            public void run()
            {
                bar.setString(text);
                bar.setIndeterminate(percent == -1);
                if(percent != -1)
                    bar.setValue(percent);
            }
        }, false);
    } // updateProgressBar
    
    /**
     * Get the text of a text field.
     * 
     * @param   field   text field
     * @return          text of the field
     */
    static String getTextJTextField(final JTextField field)
    {
        return field.getText();
    } // getTextJTextField
    
    /**
     * Give each text field a right-click menu with Cut, Copy, Paste and Select All.
     * 
     * @param   fields  text fields
     */
    @SuppressWarnings("serial")
    static void addStandardEditingPopupMenu(final JTextField[] fields)
    {
        for(final JTextField field : fields)
        {
            final JPopupMenu menu = new JPopupMenu();
            menu.add(new AbstractAction("Cut")
            {
                public void actionPerformed(final ActionEvent e)
                {
                    field.cut();
                }
            });
            menu.add(new AbstractAction("Copy")
            {
                public void actionPerformed(final ActionEvent e)
                {
                    field.copy();
                }
            });
            menu.add(new AbstractAction("Paste")
            {
                public void actionPerformed(final ActionEvent e)
                {
                    field.paste();
                }
            });
            menu.addSeparator();
            menu.add(new AbstractAction("Select All")
            {
                public void actionPerformed(final ActionEvent e)
                {
                    field.selectAll();
                }
            });
            field.setComponentPopupMenu(menu);
        }
    } // addStandardEditingPopupMenu
    
    /**
     * Show a message dialog of the given type.
     * 
     * @param   parent      parent component, or null
     * @param   title       dialog title
     * @param   message     message, text or component
     * @param   messageType message type, as for JOptionPane
     */
    @SuppressWarnings("serial")
    private static void showMessageDialog(final Component parent,
                                          final String title,
                                          final Object message,
                                          final int messageType)
    {
        runOnEventThread(new Runnable()
        {
            public void run()
            {
                // Long lines are broken at spaces, so a long message still fits the screen.
                final JOptionPane pane = new JOptionPane(message, messageType)
                {
                    @Override
                    public int getMaxCharactersPerLineCount()
                    {
                        return 100;
                    }
                };
                final JDialog dialog = pane.createDialog(parent, title);
                dialog.setVisible(true);
                dialog.dispose();
            }
        }, true);
    } // showMessageDialog
    
    /**
     * Build a panel with a header line above a read-only, word-wrapped text area.
     * 
     * @param   header  header line
     * @param   text    text for the text area
     * @param   rows    number of rows of the text area
     * @return          panel
     */
    private static JPanel headerTextPanel(final String header, final String text, final int rows)
    {
        final JTextArea textArea = new JTextArea(text, rows, 40);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setCaretPosition(0);
        
        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel(header), BorderLayout.NORTH);
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
        return panel;
    } // headerTextPanel
    
    /**
     * Run on the event thread: directly when called there, else through invokeAndWait or invokeLater.
     * 
     * @param   r       work to run
     * @param   wait    whether a caller on another thread waits for the work to end
     */
    private static void runOnEventThread(final Runnable r, final boolean wait)
    {
        if(SwingUtilities.isEventDispatchThread())
            r.run();
        else if(!wait)
            SwingUtilities.invokeLater(r);
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(r);
            }
            catch(final Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    } // runOnEventThread
    
} // SwingManipulator

// end of file
