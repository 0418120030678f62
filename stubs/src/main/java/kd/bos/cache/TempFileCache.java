/* Stand-in of the platform host: the temporary file cache; uploaded files are kept in memory under their url. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.EntityStore;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes and returns the url to read them back by (kept for the run, whatever the timeout). */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        String url = "tempfile/" + EntityStore.newId() + "/" + fileName;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        if (bytes == null) {
            throw new IllegalArgumentException("no temporary file at " + url);
        }
        return new ByteArrayInputStream(bytes);
    }
}
