package thistime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * List model with quick find functionality.
 */
class QuickFindListModel extends AbstractListModel
{
    private static final long TIMER_REFRESH_INTERVAL_MILLISECONDS = 200;
    
    /**
     * Holds pending search terms; quickFind keeps at most one, so only the latest term is
     * filtered.
     */
    private final Queue<String> quickFindTerms = new ArrayDeque<String>();
    private final Timer timer;
    private final String[] masterList;
    /**
     * Entries are upper-cased once here, so each search only has to upper-case the term.
     */
    private final String[] masterListUpperCase;
    private final List<String> activeList;
    
    /**
     * Create a new list model with quick find functionality based on the given contents.
     * 
     * @param   contents    array of entries for the list model
     */
    QuickFindListModel(final String[] contents)
    {
        // The array is used as given; every entry must be non-null, because it is upper-cased.
        masterList = contents;
        masterListUpperCase = new String[contents.length];
        activeList = new ArrayList<String>(contents.length);
        
        for(int i=0; i<contents.length; ++i)
        {
            masterListUpperCase[i] = masterList[i].toUpperCase();
            activeList.add(masterList[i]);
        }
        
        // begin timer to keep track of quick find terms
        timer = new Timer("Quick-Find-List-Model-Timer", true);
        // Filtering runs on this daemon timer every 200 ms instead of on the caller's thread.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // get quick find term, if any
                final String term;
                synchronized(quickFindTerms)
                {
                    term = quickFindTerms.poll();
                }
                
                // No new term since the last tick leaves the active list unchanged.
                if(term == null)
                    return;
                
                // refresh active list with list entries containing quick find term (case-insensitive); loop forward
                final String termUpperCase = term.toUpperCase();
                final int activeContentsSize;
                // The list is rebuilt under its own lock, so getSize and getElementAt see either
                // the old or the new contents, never a partial list.
                synchronized(activeList)
                {
                    activeList.clear();
                    for(int i=0; i<masterList.length; ++i)
                    {
                        if(masterListUpperCase[i].contains(termUpperCase))
                            activeList.add(masterList[i]);
                    }
                    
                    activeContentsSize = activeList.size();
                }
                
                // notify listeners that contents has changed
                final boolean refreshList;
                // If a newer term arrived during filtering, the notification is skipped; the next
                // tick filters again and notifies then.
                synchronized(quickFindTerms)
                {
                    refreshList = quickFindTerms.isEmpty();
                }
                // Listeners are Swing components, so they are told on the event dispatch thread.
                if(refreshList)
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            fireContentsChanged(QuickFindListModel.this, 0, activeContentsSize-1);
                        }
                    });
            } // run
        }, 0, TIMER_REFRESH_INTERVAL_MILLISECONDS);
        
    } // QuickFindListModel constructor
    
    /**
     * Implements quick find functionality.
     * 
     * @param   term    quick find term
     */
    void quickFind(final String term)
    {
        // Clearing before adding collapses a burst of keystrokes into one search for the latest
        // term.
        synchronized(quickFindTerms)
        {
            quickFindTerms.clear();
            quickFindTerms.add(term);
        }
    } // quickFind
    
    public int getSize()
    {
        final int size;
        synchronized(activeList)
        {
            size = activeList.size();
        }
        return size;
    }
    
    public Object getElementAt(final int index)
    {
        synchronized(activeList)
        {
            // An out-of-range index returns null, because the list can shrink between a getSize
            // call and this call.
            return ((index>=0)&&(index<activeList.size())) ? (activeList.get(index)) : null;
        }
    }

} // QuickFindListModel

// end of file
