package com.torratra.channelcheevos.tv

/**
 * Internal, so KeycloakAuthManager can return it; body may be null.
 */
internal data class HttpResult(val code: Int, val body: String?)
