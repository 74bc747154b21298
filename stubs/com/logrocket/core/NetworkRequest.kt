// Stand-in for LogRocket's network request/response log builders: the entries are built and dropped, nothing is recorded.
package com.logrocket.core

/** A request log entry (from SDK.newRequest()...build()); `response(status)` starts its response. */
class NetworkRequest private constructor() {
    fun response(statusCode: Int): ResponseBuilder = ResponseBuilder()

    /** `url(url) method(method) headers(headers) body(body) build()` */
    class RequestBuilder {
        fun url(url: String): RequestBuilder = this
        fun method(method: String): RequestBuilder = this
        fun headers(headers: Map<String, String>): RequestBuilder = this
        fun body(body: String): RequestBuilder = this
        fun build(): NetworkRequest = NetworkRequest()
    }

    /** `duration(durationMillis) headers(headers) body(body) send()`: send() would send the entry; it is dropped. */
    class ResponseBuilder {
        fun duration(durationMillis: Long): ResponseBuilder = this
        fun headers(headers: Map<String, String>): ResponseBuilder = this
        fun body(body: String): ResponseBuilder = this
        fun send() {
        }
    }
}
