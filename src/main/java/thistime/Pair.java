/*
 * A generic pair ordered first by e1 and then by e2, with results normalized to -1, 0 or 1. An
 * element is only compared when it is Comparable.
 */
package thistime;

/**
 * Generic Pair.
 */
class Pair<S,T> implements Comparable<Pair<S,T>>
{
    final S e1;
    final T e2;
    
    /**
     * Fixed at construction from each element's runtime type; a null element counts as not
     * comparable.
     */
    final boolean e1Comparable;
    final boolean e2Comparable;
    
    
    Pair(final S e1, final T e2)
    {
        this.e1 = e1;
        this.e2 = e2;
        
        this.e1Comparable = (e1 instanceof Comparable);
        this.e2Comparable = (e2 instanceof Comparable);
    }
    
    public int compareTo(final Pair<S,T> o)
    {
        // A non-comparable e1 is skipped and ordering falls through to e2; two pairs with no
        // comparable elements compare as 0.
        if(e1Comparable)
        {
            final int k = ((Comparable)this.e1).compareTo(o.e1);
            if(k > 0)
                return 1;
            else if(k < 0)
                return -1;
        }
        
        if(e2Comparable)
        {
            @SuppressWarnings("unchecked") // e2 explicitly checked for comparability before execution
            final int k = ((Comparable)this.e2).compareTo(o.e2);
            if(k > 0)
                return 1;
            else if(k < 0)
                return -1;
        }
        
        return 0;
    } // compareTo
    
    @Override
    public boolean equals(final Object obj)
    {
        if(obj instanceof Pair<?,?>)
        {
            @SuppressWarnings("unchecked")
            final Pair<S,T> o = (Pair<S,T>)obj;
            // Both elements must be equal.
            return this.e1.equals(o.e1) && this.e2.equals(o.e2);
        }
        else
            return false;
    }
    
    @Override
    public int hashCode()
    {
        int hash = 3;
        
        // Null elements contribute 0, so hashing tolerates nulls.
        hash = 19 * hash + (this.e1 != null ? this.e1.hashCode() : 0);
        hash = 19 * hash + (this.e2 != null ? this.e2.hashCode() : 0);
        
        return hash;
    }

} // Pair

// end of file
