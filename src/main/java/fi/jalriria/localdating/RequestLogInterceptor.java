/*
 * Records each OkHttp call as a LogRocket network entry. intercept builds the entry from the
 * request's URL, method, filtered headers and body text. It then proceeds down the chain and
 * completes that same entry with the status, timing, headers and body before sending it. When the
 * chain throws IOException, the entry is completed with a placeholder response of code 0 and the
 * exception is rethrown, so callers still see the failure. Headers are flattened to one
 * comma-joined string per name, with authentication and authorization left out.
 */
package fi.jalriria.localdating;

import android.os.Build;

import com.logrocket.core.SDK;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import com.logrocket.core.NetworkRequest;

public class RequestLogInterceptor implements Interceptor {

  private NetworkRequest createRequestLog(Request request) {
    String requestBody = "";
    if (request.body() != null) {
      Request copy = request.newBuilder().build();
      Buffer buffer = new Buffer();
      try {
        //noinspection ConstantConditions
        copy.body().writeTo(buffer);
        // If reading fails, the body stays an empty string, so a read error is logged but never
        // stops the call.
        requestBody = buffer.readUtf8();
      } catch (Throwable t) {
        AppLog.Companion.logError(
                "LogRocket-Interceptor",
                "Failed to read request body",
                t);
      }
    }

    return SDK.newRequest()
        .url(request.url().toString())
        .method(request.method())
        .headers(headersToMap(request.headers()))
        .body(requestBody)
        .build();
  }

  private void logResponse(NetworkRequest log, Response response) {
    String responseBody = "";
    if (response.body() != null) {
      try {
        //noinspection ConstantConditions
        BufferedSource source = response.body().source();
        // Pulls the whole body into the source's buffer; reading from a clone leaves the original
        // bytes in place, so the caller can still consume the response body afterwards.
        source.request(Long.MAX_VALUE);
        Buffer sourceBuffer = source.getBuffer();
        // StandardCharsets is only available from KitKat onward; older devices decode with the
        // platform default charset instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          responseBody = sourceBuffer.clone().readString(StandardCharsets.UTF_8);
        } else {
          responseBody = sourceBuffer.clone().readString(Charset.defaultCharset());
        }
      } catch (Throwable t) {
        AppLog.Companion.logError(
                "LogRocket-Interceptor",
                "Failed to read response body",
                 t);
      }
    }

    // Duration is the difference in milliseconds between the response's sent and received
    // timestamps.
    log.response(response.code())
        .duration(response.receivedResponseAtMillis() - response.sentRequestAtMillis())
        .headers(headersToMap(response.headers()))
        .body(responseBody)
        .send();
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    NetworkRequest entry = createRequestLog(request);
    Response response = null;
    try {
      response = chain.proceed(request);
      logResponse(entry, response);
    } catch (IOException e) {
      // The placeholder response lets the pending entry be sent with status 0 before the original
      // exception is rethrown unchanged.
      logResponse(entry, new Response.Builder()
              .request(chain.request())
              .message("Failed request")
              .protocol(Protocol.HTTP_2)
              .code(0)
              .build());
      throw e;
    }

    return response;
  }

  private static Map<String, String> headersToMap(Headers headers) {
    Map<String, String> asMap = new HashMap<>();
    Map<String, List<String>> headersMap = headers.toMultimap();
    for (Map.Entry<String, List<String>> stringListEntry : headersMap.entrySet()) {
      String key = stringListEntry.getKey();
      // Don't send authentication headers to servers
      if (key.toLowerCase().equals("authentication") || key.toLowerCase().equals("authorization")) {
        continue;
      }

      List<String> values = stringListEntry.getValue();
      asMap.put(key, joinValues(values));
    }
    return asMap;
  }

  /**
   * Joins the values with commas and no trailing separator: ["a","b"] gives "a,b", a single value
   * is returned as is, and an empty list gives "".
   */
  private static String joinValues(List<String> values) {
    StringBuilder builder = new StringBuilder();
    String separator = ",";
    for (int i = 0; i < values.size(); i++) {
      builder.append(values.get(i));
      if (i != values.size() - 1) {
        builder.append(separator);
      }
    }
    return builder.toString();
  }
}
