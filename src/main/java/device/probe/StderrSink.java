/*
 * Reads a stream line by line as UTF-8 and discards the text until end of stream, so a process
 * writing to it is not blocked by an unread pipe; the stream is closed on both normal end and
 * IOException.
 */
package device.probe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// 读取并丢弃输入流的全部内容，读完后关闭流。
public final class StderrSink implements Runnable
{
    public final InputStream es;

    public StderrSink(InputStream es)
    {
        this.es = es;
    }

    @Override
    public final void run()
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(es, StandardCharsets.UTF_8)))
        {
            while (reader.readLine() != null)
            {
                // swallow
            }
        }
        catch (IOException ignored)
        {
        }
    }
}
