/*
 * Defines a protobuf-lite message for one fetch call: a request id, a URL, a string-to-string
 * header map, a nested RequestBody, a method enum, and referrer, mode and credentials strings.
 * Callers cannot change an instance directly because every setter is private. Changes go through
 * RequestBuilder, which calls copyOnWrite and then the matching private setter. The protobuf
 * runtime calls dynamicMethod to create instances and builders and to get the field layout and the
 * parser. DEFAULT_INSTANCE is created and registered when the class loads, and every builder
 * starts from it.
 */
package app.rpc;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;
import qe.RequestBody;

import java.util.Map;

public final class FetchRequest extends
    GeneratedMessageLite<
        FetchRequest, FetchRequest.RequestBuilder> implements
    MessageLiteOrBuilder {
  /**
   * Every string starts as "" and headers starts as a shared empty map field, so getters never
   * return null for them; body_ stays null and getBody substitutes the default.
   */
  private FetchRequest() {
    headers_ = MapFieldLite.emptyMapField();
    reqId_ = "";
    url_ = "";
    referrer_ = "";
    mode_ = "";
    credentials_ = "";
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
    // Calling getClass on a null value throws NullPointerException, so a null reqId is rejected
    // before the field changes.
    java.lang.Class<?> valueClass = value.getClass();
  
    reqId_ = value;
  }

  public static final int URL_FIELD_NUMBER = 2;
  private java.lang.String url_;
  /**
   * <code>string url = 2;</code>
   * @param value The url to set.
   */
  private void setUrl(
      java.lang.String value) {
    // Same null rejection as in setReqId, here for url.
    java.lang.Class<?> valueClass = value.getClass();
  
    url_ = value;
  }

  public static final int HEADERS_FIELD_NUMBER = 3;
  private MapFieldLite<
      java.lang.String, java.lang.String> headers_;
  private MapFieldLite<java.lang.String, java.lang.String>
  internalGetMutableHeaders() {
    // headers_ can be the shared immutable empty field from the constructor, so it is copied
    // before the first write to keep that shared instance unchanged.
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
    // An unset body reads as RequestBody's default instance rather than null.
    return body_ == null ? RequestBody.getDefaultInstance() : body_;
  }
  /**
   * <code>.RequestBody body = 4;</code>
   * @param value The body to set.
   */
  private void setBody(RequestBody value) {
    // Throws NullPointerException on a null body before assigning it.
    value.getClass();
  body_ = value;
    
    }

  public static final int METHOD_FIELD_NUMBER = 5;
  private int method_;
  /**
   * <code>.FetchMethod method = 5;</code>
   * @param value The method to set.
   */
  private void setMethod(FetchMethod value) {
    // Stores the enum as its int number; before any call, method_ holds 0.
    method_ = value.getNumber();
    
  }

  public static final int REFERRER_FIELD_NUMBER = 6;
  private java.lang.String referrer_;

  public static final int MODE_FIELD_NUMBER = 7;
  private java.lang.String mode_;

  public static final int CREDENTIALS_FIELD_NUMBER = 8;
  private java.lang.String credentials_;

  public static FetchRequest.RequestBuilder newBuilder() {
    // The builder wraps DEFAULT_INSTANCE and copies it on the first write, so the default instance
    // itself never changes.
    return DEFAULT_INSTANCE.createBuilder();
  }

  public static final class RequestBuilder extends
      GeneratedMessageLite.Builder<
          FetchRequest, FetchRequest.RequestBuilder> implements
      MessageLiteOrBuilder {
    private RequestBuilder() {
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
    public FetchRequest.RequestBuilder setReqId(java.lang.String value) {
      // copyOnWrite runs before the private setter, so an instance already returned by build() is
      // never changed afterwards.
      copyOnWrite();
      (instance).setReqId(value);
      return this;
    }
    /**
     * <code>string url = 2;</code>
     * @param value The url to set.
     * @return This builder for chaining.
     */
    public FetchRequest.RequestBuilder setUrl(java.lang.String value) {
      copyOnWrite();
      (instance).setUrl(value);
      return this;
    }

    /**
     * <code>map&lt;string, string&gt; headers = 3;</code>
     */

    public FetchRequest.RequestBuilder putAllHeaders(
        Map<java.lang.String, java.lang.String> values) {
      copyOnWrite();
      // Uses Map.putAll semantics: incoming keys overwrite existing ones. For example, {a:1}
      // merged with {a:2,b:3} gives {a:2,b:3}.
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
    public FetchRequest.RequestBuilder setBody(RequestBody value) {
      copyOnWrite();
      instance.setBody(value);
      return this;
      }
    /**
     * <code>.RequestBody body = 4;</code>
     */
    public FetchRequest.RequestBuilder setBody(
        RequestBody.Builder builderForValue) {
      copyOnWrite();
      // The nested builder is built at this call, so later edits to builderForValue do not reach
      // this request.
      instance.setBody(builderForValue.build());
      return this;
    }

    /**
     * <code>.FetchMethod method = 5;</code>
     * @param value The method to set.
     * @return This builder for chaining.
     */
    public FetchRequest.RequestBuilder setMethod(FetchMethod value) {
      copyOnWrite();
      instance.setMethod(value);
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
        return new FetchRequest();
      }
      case NEW_BUILDER: {
        return new FetchRequest.RequestBuilder();
      }
      case BUILD_MESSAGE_INFO: {
          // Field names are listed in field-number order, with the map's default entry directly
          // after headers_; renaming a field means updating its string here.
          java.lang.Object[] objects = new java.lang.Object[] {
            "reqId_",
            "url_",
            "headers_",
            RequestHeadersDefaults.headersDefault,
            "body_",
            "method_",
            "referrer_",
            "mode_",
            "credentials_",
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
        // Double-checked locking reads the volatile PARSER once and locks only when it is null. It
        // checks again inside the lock, so only one parser is ever published.
        Parser<FetchRequest> parser = PARSER;
        if (parser == null) {
          synchronized (FetchRequest.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new GeneratedMessageLite.DefaultInstanceBasedParser<FetchRequest>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      // Always reports the message as initialized, and the SET case stores nothing.
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    // Any MethodToInvoke not handled above throws.
    throw new UnsupportedOperationException();
  }


  private static final FetchRequest DEFAULT_INSTANCE;
  static {
    // DEFAULT_INSTANCE must exist before newBuilder runs, because the builder's constructor passes
    // it to super.
    DEFAULT_INSTANCE = new FetchRequest();
    GeneratedMessageLite.registerDefaultInstance(
        FetchRequest.class, DEFAULT_INSTANCE);
  }

  /**
   * volatile so the unlocked read in GET_PARSER sees a fully built parser.
   */
  private static volatile Parser<FetchRequest> PARSER;


  private static final class RequestHeadersDefaults {
    /**
     * Default map entry with "" as key and value; BUILD_MESSAGE_INFO uses it to describe the
     * headers map.
     */
    static final MapEntryLite<java.lang.String,java.lang.String> headersDefault =
      MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING,"",WireFormat.FieldType.STRING,"");
  }
}
