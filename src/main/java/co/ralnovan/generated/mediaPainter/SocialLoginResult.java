package co.ralnovan.generated.mediaPainter;

/**
 * Record: the fields are fixed at construction and read through the getters.
 */
public final class SocialLoginResult {

    /*package*/ final String uid;

    /*package*/ final String signature;

    /*package*/ final String timestamp;

    /*package*/ final String email;

    public SocialLoginResult(String uid,
            String signature,
            String timestamp,
            String email) {
        this.uid = uid;
        this.signature = signature;
        this.timestamp = timestamp;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getSignature() {
        return signature;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getEmail() {
        return email;
    }
}
