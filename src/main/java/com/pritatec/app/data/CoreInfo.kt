/*
 * Holds the core's listen address and session token; baseUrl joins them into an HTTP root.
 */
package com.pritatec.app.data

/** core 的就绪信息：监听地址 + session token。 */
data class CoreInfo(
    val addr: String = "127.0.0.1",
    val port: Int = 0,
    val token: String = "",
    val apiVersion: String = "",
    val coreVersion: String = "",
) {
    val baseUrl: String get() = "http://$addr:$port"
}
