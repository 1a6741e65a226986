package com.sr.resounding.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextResourceLoader 
{
    /**
     * Fetch a String resource to be processed.
     * @param resourceId The id of the raw resource to read.
     * @param context An Activity or other Context subclass.
     * @return A String representation of the resource for processing.
     */
    public static String getTextResourceFromFile(int resourceId, Context context)
    {
        StringBuilder sb = new StringBuilder();

        // The streams are closed when the read ends, whether it succeeds or throws.
        try (InputStream stream = context.getResources().openRawResource(resourceId);
             // No charset is given, so the bytes are decoded with the platform default charset.
             InputStreamReader isr = new InputStreamReader(stream);
             BufferedReader bp = new BufferedReader(isr))
        {
            String nextLine;
            
            while ((nextLine = bp.readLine()) != null)
            {
                // readLine strips line endings. Appending "\n" makes the result end in a newline
                // even if the file does not. An empty resource gives "".
                sb.append(nextLine + "\n");
            }
        }
        catch (IOException ioe)
        {
            // Both failures are rethrown unchecked with the resource id, so callers need no
            // checked handling.
            throw new RuntimeException("Could not open resource: " + resourceId, ioe);
        }
        catch (Resources.NotFoundException nfe)
        {
            throw new RuntimeException("Could not locate resource: " + resourceId, nfe);
        }
        
        return sb.toString();
    }
}
