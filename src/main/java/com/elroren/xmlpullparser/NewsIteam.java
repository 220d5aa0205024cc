/*
 * Holds one news entry. Title, page link, image link and article ID are fixed when it is
 * constructed, and content is the only field that can be set later.
 */
package com.elroren.xmlpullparser;

public class NewsIteam {
    private final String title;
    private final String newsWebPageLink;
    private final String imageLink;
    private final String articleID;
    /**
     * Starts as an empty string, so getContent returns "" rather than null until setContent is
     * called.
     */
    private String content = "";

    public NewsIteam(String title, String newsWebPageLink, String imageLink, String articleID) {
        this.title = title;
        this.newsWebPageLink = newsWebPageLink;
        this.imageLink = imageLink;
        this.articleID = articleID;
    }

    public String getTitle() {
        return title;
    }

    public String getnewsWebPageLink() {
        return newsWebPageLink;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getArticleID() {
        return articleID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
