// Stand-in for the archive's corpus structure library: the stored URL of an archive object.
package mpi.corpusstructure;

import java.net.MalformedURLException;
import java.net.URL;

public class ArchiveObjectURL {

    private String url;

    public ArchiveObjectURL(String url) {
        this.url = url;
    }

    public URL toURL() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("bad object URL: " + url, e);
        }
    }

    public String getPath() {
        return toURL().getPath();
    }
}
