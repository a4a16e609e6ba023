package com.pritatec.app.data

/** core 接口返回的结构化错误：错误码 + 消息。 */
class CoreApiException(
    val code: String,
    override val message: String,
) : Exception(message)
