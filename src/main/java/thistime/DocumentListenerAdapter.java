package thistime;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Document listener whose methods do nothing; subclasses override the ones they need.
 */
class DocumentListenerAdapter implements DocumentListener
{
    /**
     * Does nothing.
     * 
     * @param   e   document event
     */
    public void insertUpdate(final DocumentEvent e)
    {
    } // insertUpdate
    
    /**
     * Does nothing.
     * 
     * @param   e   document event
     */
    public void removeUpdate(final DocumentEvent e)
    {
    } // removeUpdate
    
    /**
     * Does nothing.
     * 
     * @param   e   document event
     */
    public void changedUpdate(final DocumentEvent e)
    {
    } // changedUpdate
    
} // DocumentListenerAdapter

// end of file
