/** Stand-in for the Gigya SDK (not served by any registry): the answer to a request. */
package com.gigya.socialize;

/**
 * The answer to a request: error code 0 means success; the data holds the answer's values.
 */
public class GSResponse {
    private final String methodName;
    private final int errorCode;
    private final GSObject data;

    public GSResponse(String methodName, int errorCode, GSObject data) {
        this.methodName = methodName;
        this.errorCode = errorCode;
        this.data = data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public GSObject getData() {
        return data;
    }

    @Override
    public String toString() {
        return "GSResponse{method=" + methodName + ", errorCode=" + errorCode + ", data=" + data + "}";
    }
}
