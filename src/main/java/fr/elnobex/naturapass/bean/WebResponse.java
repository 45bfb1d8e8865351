package fr.elnobex.naturapass.bean;

/**
 * Result of a server call: the HTTP code, normalised by the web service (200 for any success), and
 * the body or the error message to show.
 */
public class WebResponse {
    /**
     * Test success against 200 only; other success codes already arrive as 200.
     */
    public int code;
    public String content;

    public WebResponse() {
    }
}
