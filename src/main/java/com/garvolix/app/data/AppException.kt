/*
 * Exception carrying a numeric code, message, and optional string error code.
 */
package com.garvolix.app.data

class AppException(val code: Int, message: String, val errorCode: String? = null) : Exception(message)
