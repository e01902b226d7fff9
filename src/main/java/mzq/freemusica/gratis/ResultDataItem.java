package mzq.freemusica.gratis;

/**
 * One search result: its display title, its cover image url (empty when there is none) and the
 * link to its audio, as MusicScraper finds them.
 */
public class ResultDataItem {
    private String title;
    private String imageUrl;
    private String htmlfile;

    public ResultDataItem(String title, String imageUrl, String htmlfile) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.htmlfile = htmlfile;
    }

    public String getTitle() {
        return title;
    }

    public String getimageUrl() {
        return imageUrl;
    }

    public String getHtmlfile() {
        return htmlfile;
    }
}
