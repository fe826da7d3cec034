/*
 * Retrofit interface for a GET to a full URL with caller-supplied headers; @Streaming lets the
 * body be read as it arrives rather than buffered whole.
 */
package co.ralnovan.chameleon.delegates;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface Smoke {

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@HeaderMap Map<String, String> headers, @Url String url);
}
