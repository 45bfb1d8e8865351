/*
 * Holds one news item's title, content, time and photo as strings behind paired getters and
 * setters; nothing is validated or defaulted, so every field is null until its setter runs.
 */
package fr.elnobex.naturapass.bean;

public class NewsData {
    private String title;
    private String content;
    private String time;
    private String photo;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
