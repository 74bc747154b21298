// Stand-in for LogRocket's network request/response log builders (va.*): the entries are built and dropped, nothing is recorded.
package va

/** A request log entry (from SDK.e()...c()); `d(status)` starts its response. */
class b_2 private constructor() {
    fun d(statusCode: Int): ResponseBuilder = ResponseBuilder()

    /** `d(url) e(method) b(headers) a(body) c()` */
    class RequestBuilder {
        fun d(url: String): RequestBuilder = this
        fun e(method: String): RequestBuilder = this
        fun b(headers: Map<String, String>): RequestBuilder = this
        fun a(body: String): RequestBuilder = this
        fun c(): b_2 = b_2()
    }

    /** `e(durationMillis) b(headers) a(body) c()`: c() would send the entry; it is dropped. */
    class ResponseBuilder {
        fun e(durationMillis: Long): ResponseBuilder = this
        fun b(headers: Map<String, String>): ResponseBuilder = this
        fun a(body: String): ResponseBuilder = this
        fun c() {
        }
    }
}
