package com.zennorel.tech.chilat.model;

/**
 * One downloadable audio entry: the title that is listed and the URL of its file.
 */
public class Episode {
    private String title;
    private String link;

    public Episode(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
