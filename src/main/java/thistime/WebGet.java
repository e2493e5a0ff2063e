package thistime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

/**
 * Downloads text over HTTP and tells its observers how the download goes.
 */
class WebGet extends Observable
{
    private static final int MAX_ATTEMPTS = 3;
    
    /**
     * Kinds of observation.
     */
    enum ObservationType
    {
        PROGRESS_TEXT,          // value is the progress text
        PROGRESS_TEXT_PERCENT,  // value is {progress text, Integer percent}
        COMPLETED,              // value is null
        ERROR,                  // value is the error's text; the download failed
        WARNING                 // value is the error's text; the download is tried again
    } // ObservationType
    
    /**
     * What the observers are told.
     */
    static class Observation
    {
        final ObservationType observationType;
        final Object value;
        
        /**
         * @param   observationType kind of observation
         * @param   value           value for that kind
         */
        Observation(final ObservationType observationType, final Object value)
        {
            this.observationType = observationType;
            this.value = value;
        }
    } // Observation
    
    private volatile boolean cancelled = false;
    private volatile HttpURLConnection connection = null;
    
    /**
     * Read the text at the given URL, trying again after a failed attempt.
     * 
     * @param   url         URL to read
     * @param   description what is read, for the progress text
     * @param   contents    receives the text
     * @return              true if the text was read; false if every attempt failed or the get was cancelled
     */
    boolean get(final URL url, final String description, final StringBuilder contents)
    {
        cancelled = false;
        for(int attempt = 1; attempt <= MAX_ATTEMPTS && !cancelled; attempt++)
        {
            HttpURLConnection c = null;
            try
            {
                tell(ObservationType.PROGRESS_TEXT, "Connecting to retrieve " + description);
                c = (HttpURLConnection)url.openConnection();
                connection = c;
                final int code = c.getResponseCode();
                if(code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + ' ' + c.getResponseMessage());
                
                final int length = c.getContentLength();
                final String text = "Downloading " + description;
                final InputStream in = c.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int n;
                while((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                    if(length > 0)
                        tell(ObservationType.PROGRESS_TEXT_PERCENT, new Object[] {text, out.size() * 100 / length});
                    else
                        tell(ObservationType.PROGRESS_TEXT, text);
                }
                in.close();
                
                contents.append(out.toString("UTF-8"));
                tell(ObservationType.COMPLETED, null);
                return true;
            }
            catch(final IOException e)
            {
                if(cancelled)
                    return false;
                tell(attempt < MAX_ATTEMPTS ? ObservationType.WARNING : ObservationType.ERROR, e.toString());
            }
            finally
            {
                if(c != null)
                    c.disconnect();
            }
        }
        return false;
    } // get
    
    /**
     * End a get under way; it returns false and tells no error.
     */
    void cancel()
    {
        cancelled = true;
        final HttpURLConnection c = connection;
        if(c != null)
            c.disconnect();
    } // cancel
    
    /**
     * Tell the observers.
     * 
     * @param   observationType kind of observation
     * @param   value           value for that kind
     */
    private void tell(final ObservationType observationType, final Object value)
    {
        setChanged();
        notifyObservers(new Observation(observationType, value));
    } // tell
    
} // WebGet

// end of file
