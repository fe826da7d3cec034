/*
 * Requests to show a titled web page, dial a number, open a link, or play a video from a given
 * source and start time.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class WebDelegate {
    public abstract void showWebView(String url, String title);

    public abstract void makeCall(String phoneNumber);

    public abstract void playVideo(String videoId, VideoSource serviceEnum, float startTime);

    public abstract void openLink(String url);
}
