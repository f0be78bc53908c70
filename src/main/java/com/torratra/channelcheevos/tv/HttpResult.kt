package com.torratra.channelcheevos.tv

/**
 * Top-level private, so visible only within this file; body may be null.
 */
private data class HttpResult(val code: Int, val body: String?)
