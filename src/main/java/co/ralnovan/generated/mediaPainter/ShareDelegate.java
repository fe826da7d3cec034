/*
 * Declares abstract share callbacks. shareContent takes a payload, and sendEmail takes an address,
 * a subject and a text. Each gets a ShareResponseHandler for the outcome and returns a flag.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to ShareInterface.Register.
 */
public abstract class ShareDelegate {
    public abstract boolean shareContent(String payload, ShareResponseHandler responseHandler);

    public abstract boolean sendEmail(String email, String subject, String text, ShareResponseHandler responseHandler);
}
