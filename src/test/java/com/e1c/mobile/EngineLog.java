/*
 * Reads what was appended to the file named by the ENGINE_LOG environment variable after the
 * object was made, decoded as UTF-8, or an empty string on any read error.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** What the engine stand-in logged (the file ENGINE_LOG names) since this object was made. */
public final class EngineLog
{
    private final String path = System.getenv("ENGINE_LOG");
    /**
     * Set after path because fields initialise in declaration order; File.length gives 0 for a
     * missing file, so the whole file is read then.
     */
    private final long start = length();

    private long length()
    {
        return new java.io.File(path).length();
    }

    public String text()
    {
        try (RandomAccessFile file = new RandomAccessFile(path, "r"))
        {
            byte[] bytes = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return "";
        }
    }
}
