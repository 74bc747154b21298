package app.rpc;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;
import qe.RequestBody;

import java.util.Map;

public final class RequestLog extends
    GeneratedMessageLite<
        RequestLog, RequestLog.LogBuilder> implements
    MessageLiteOrBuilder {
  private RequestLog() {
    headers_ = MapFieldLite.emptyMapField();
    reqId_ = "";
    url_ = "";
    release_ = "";
    browserUseragent_ = "";
    userName_ = "";
    userEmail_ = "";
    ip_ = "";
    operationName_ = "";
    operationType_ = "";
    browserHref_ = "";
  }
  public static final int REQID_FIELD_NUMBER = 1;
  private java.lang.String reqId_;
  /**
   * <code>string reqId = 1;</code>
   * @return The reqId.
   */
  public java.lang.String getReqId() {
    return reqId_;
  }
  /**
   * <code>string reqId = 1;</code>
   * @param value The reqId to set.
   */
  private void setReqId(
      java.lang.String value) {
    java.lang.Class<?> valueClass = value.getClass();
  
    reqId_ = value;
  }

  public static final int STATUS_FIELD_NUMBER = 2;
  private int status_;
  /**
   * <code>int32 status = 2;</code>
   * @return The status.
   */
  public int getStatus() {
    return status_;
  }
  /**
   * <code>int32 status = 2;</code>
   * @param value The status to set.
   */
  private void setStatus(int value) {
    
    status_ = value;
  }

  public static final int HEADERS_FIELD_NUMBER = 3;
  private MapFieldLite<
      java.lang.String, java.lang.String> headers_;
  private MapFieldLite<java.lang.String, java.lang.String>
  internalGetMutableHeaders() {
    if (!headers_.isMutable()) {
      headers_ = headers_.mutableCopy();
    }
    return headers_;
  }
  private Map<java.lang.String, java.lang.String>
  getMutableHeadersMap() {
    return internalGetMutableHeaders();
  }

  public static final int BODY_FIELD_NUMBER = 4;
  private RequestBody body_;
  /**
   * <code>.RequestBody body = 4;</code>
   * @return The body.
   */
  public RequestBody getBody() {
    return body_ == null ? RequestBody.getDefaultInstance() : body_;
  }
  /**
   * <code>.RequestBody body = 4;</code>
   * @param value The body to set.
   */
  private void setBody(RequestBody value) {
    value.getClass();
  body_ = value;
    
    }

  public static final int URL_FIELD_NUMBER = 5;
  private java.lang.String url_;
  /**
   * <code>string url = 5;</code>
   * @return The url.
   */
  public java.lang.String getUrl() {
    return url_;
  }
  /**
   * <code>string url = 5;</code>
   * @param value The url to set.
   */
  private void setUrl(
      java.lang.String value) {
    java.lang.Class<?> valueClass = value.getClass();
  
    url_ = value;
  }

  public static final int COUNT_FIELD_NUMBER = 6;
  private int count_;
  /**
   * <code>int32 count = 6;</code>
   * @param value The count to set.
   */
  private void setCount(int value) {
    
    count_ = value;
  }

  public static final int RELEASE_FIELD_NUMBER = 7;
  private java.lang.String release_;

  public static final int BROWSERUSERAGENT_FIELD_NUMBER = 8;
  private java.lang.String browserUseragent_;

  public static final int USERNAME_FIELD_NUMBER = 9;
  private java.lang.String userName_;

  public static final int USEREMAIL_FIELD_NUMBER = 10;
  private java.lang.String userEmail_;

  public static final int IP_FIELD_NUMBER = 11;
  private java.lang.String ip_;

  public static final int METHOD_FIELD_NUMBER = 12;
  private int method_;
  /**
   * <code>.FetchMethod method = 12;</code>
   * @return The method.
   */
  public FetchMethod getMethod() {
    FetchMethod result = FetchMethod.forNumber(method_);
    return result == null ? FetchMethod.UNRECOGNIZED : result;
  }
  /**
   * <code>.FetchMethod method = 12;</code>
   * @param value The method to set.
   */
  private void setMethod(FetchMethod value) {
    method_ = value.getNumber();
    
  }

  public static final int DURATION_FIELD_NUMBER = 13;
  private double duration_;
  /**
   * <code>double duration = 13;</code>
   * @return The duration.
   */
  public double getDuration() {
    return duration_;
  }
  /**
   * <code>double duration = 13;</code>
   * @param value The duration to set.
   */
  private void setDuration(double value) {
    
    duration_ = value;
  }

  public static final int OPERATIONNAME_FIELD_NUMBER = 14;
  private java.lang.String operationName_;

  public static final int OPERATIONTYPE_FIELD_NUMBER = 15;
  private java.lang.String operationType_;

  public static final int BROWSERHREF_FIELD_NUMBER = 16;
  private java.lang.String browserHref_;

  public static LogBuilder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }

  public static final class LogBuilder extends
      GeneratedMessageLite.Builder<
          RequestLog, LogBuilder> implements
      MessageLiteOrBuilder {
    private LogBuilder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>string reqId = 1;</code>
     * @return The reqId.
     */
    public java.lang.String getReqId() {
      return instance.getReqId();
    }
    /**
     * <code>string reqId = 1;</code>
     * @param value The reqId to set.
     * @return This builder for chaining.
     */
    public LogBuilder setReqId(java.lang.String value) {
      copyOnWrite();
      (instance).setReqId(value);
      return this;
    }
    /**
     * <code>int32 status = 2;</code>
     * @return The status.
     */
    public int getStatus() {
      return instance.getStatus();
    }
    /**
     * <code>int32 status = 2;</code>
     * @param value The status to set.
     * @return This builder for chaining.
     */
    public LogBuilder setStatus(int value) {
      copyOnWrite();
      (instance).setStatus(value);
      return this;
    }

    /**
     * <code>map&lt;string, string&gt; headers = 3;</code>
     */

    public LogBuilder putAllHeaders(
        Map<java.lang.String, java.lang.String> values) {
      copyOnWrite();
      instance.getMutableHeadersMap().putAll(values);
      return this;
    }

    /**
     * <code>.RequestBody body = 4;</code>
     */
    public RequestBody getBody() {
      return instance.getBody();
    }
    /**
     * <code>.RequestBody body = 4;</code>
     */
    public LogBuilder setBody(RequestBody value) {
      copyOnWrite();
      instance.setBody(value);
      return this;
      }
    /**
     * <code>.RequestBody body = 4;</code>
     */
    public LogBuilder setBody(
        RequestBody.Builder builderForValue) {
      copyOnWrite();
      instance.setBody(builderForValue.build());
      return this;
    }

    /**
     * <code>string url = 5;</code>
     * @return The url.
     */
    public java.lang.String getUrl() {
      return instance.getUrl();
    }
    /**
     * <code>string url = 5;</code>
     * @param value The url to set.
     * @return This builder for chaining.
     */
    public LogBuilder setUrl(
        java.lang.String value) {
      copyOnWrite();
      instance.setUrl(value);
      return this;
    }

    /**
     * <code>int32 count = 6;</code>
     * @param value The count to set.
     * @return This builder for chaining.
     */
    public LogBuilder setCount(int value) {
      copyOnWrite();
      (instance).setCount(value);
      return this;
    }

    /**
     * <code>.FetchMethod method = 12;</code>
     * @return The method.
     */
   public FetchMethod getMethod() {
      return instance.getMethod();
    }
    /**
     * <code>.FetchMethod method = 12;</code>
     * @param value The method to set.
     * @return This builder for chaining.
     */
    public LogBuilder setMethod(FetchMethod value) {
      copyOnWrite();
      instance.setMethod(value);
      return this;
    }

    /**
     * <code>double duration = 13;</code>
     * @return The duration.
     */
    public double getDuration() {
      return instance.getDuration();
    }
    /**
     * <code>double duration = 13;</code>
     * @param value The duration to set.
     * @return This builder for chaining.
     */
    public LogBuilder setDuration(double value) {
      copyOnWrite();
      (instance).setDuration(value);
      return this;
    }
  }

  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  @java.lang.Override
  protected final java.lang.Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new RequestLog();
      }
      case NEW_BUILDER: {
        return new LogBuilder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "reqId_",
            "status_",
            "headers_",
            LogHeadersDefaults.headersDefault,
            "body_",
            "url_",
            "count_",
            "release_",
            "browserUseragent_",
            "userName_",
            "userEmail_",
            "ip_",
            "method_",
            "duration_",
            "operationName_",
            "operationType_",
            "browserHref_",
          };
          java.lang.String info =
              "";
          return newMessageInfo(
              DEFAULT_INSTANCE,
              info,
              objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<RequestLog> parser = PARSER;
        if (parser == null) {
          synchronized (RequestLog.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new GeneratedMessageLite.DefaultInstanceBasedParser<RequestLog>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final RequestLog DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new RequestLog();
    GeneratedMessageLite.registerDefaultInstance(
        RequestLog.class, DEFAULT_INSTANCE);
  }

  private static volatile Parser<RequestLog> PARSER;


  private static final class LogHeadersDefaults {
    static final MapEntryLite<java.lang.String,java.lang.String> headersDefault =
      MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING,"",WireFormat.FieldType.STRING,"");
  }
}
