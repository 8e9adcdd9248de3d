package fm.pelnofen.qtsdk.entity;

import java.util.List;

/** Stand-in for the partner audio SDK's edition of a program (one quality): the urls that play it. */
public class Edition {
    private final List<String> url;

    public Edition(List<String> url) {
        this.url = url;
    }

    public List<String> getUrl() {
        return url;
    }
}
