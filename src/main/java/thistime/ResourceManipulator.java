package thistime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ResourceManipulator
{
    /**
     * Read a class-path resource as UTF-8 text.
     * 
     * @param   path    absolute resource path
     * @return          text of the resource
     * @throws  IOException if the resource is missing or can't be read
     */
    static String resourceAsString(final String path) throws IOException
    {
        final InputStream in = ResourceManipulator.class.getResourceAsStream(path);
        if(in == null)
            throw new IOException("Resource not found: " + path);
        
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    } // resourceAsString
    
} // ResourceManipulator

// end of file
