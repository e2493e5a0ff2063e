/*
 * A mutable record of one displayed time reading: format flag, AM flag, and hour, minute and
 * second. The clock timer compares it with equals to detect a visible change.
 */
package thistime;

/**
 * Clock display value.
 */
class ClockValue
{
    boolean hour24;
    boolean am;
    /**
     * 0–23 when hour24 is true, otherwise 1–12.
     */
    int h;
    int m;
    int s;
    
    
    /**
     * All five fields must match, so switching the format alone also counts as a change.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if(obj instanceof ClockValue)
        {
            final ClockValue o = (ClockValue)obj;
            return (    (this.hour24 == o.hour24)
                    &&  (this.am == o.am)
                    &&  (this.h == o.h)
                    &&  (this.m == o.m)
                    &&  (this.s == o.s) );
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        int hash = 7;
        
        hash = 31 * hash + (this.hour24 ? 1 : 0);
        hash = 31 * hash + (this.am ? 1 : 0);
        hash = 31 * hash + this.h;
        hash = 31 * hash + this.m;
        hash = 31 * hash + this.s;
        
        return hash;
    }
    
} // ClockValue

// end of file
