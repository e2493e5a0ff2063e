/*
 * An unchecked exception that carries a process exit code; main shows its message and exits with
 * getExitCode(). The message-only constructor uses no cause and code 1.
 */
package thistime;

@SuppressWarnings("serial")
class TerminatingException extends RuntimeException
{
    private final int exitCode;
    
    TerminatingException(final String message, final Throwable cause, final int exitCode)
    {
        super(message, cause);
        this.exitCode = exitCode;
    }
    
    TerminatingException(final String message)
    {
        this(message, null, 1);
    }
    
    int getExitCode()
    {
        return exitCode;
    }
    
} // TerminatingException

// end of file
