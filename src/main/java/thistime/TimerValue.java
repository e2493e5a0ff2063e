package thistime;

class TimerValue { // just a data holder
    /**
     * The sign is kept here, so h, m and s hold magnitudes.
     */
    boolean negative; // because -0h 0m 0s is distinct from 0h 0m 0s
    
    /*  Note that when accessing this value (or this class), always
        hold any TimerUnit reference's value monitor so as not to
        read/write an "inconsistent state". */
    
    long h;
    int  m;
    int  s;
}
