/*
 * Holds a phone with access and refresh tokens and their epoch-millisecond expiry times.
 */
package com.garvolix.app.data

data class Session(
  val phone: String,
  val accessToken: String,
  val refreshToken: String,
  val accessExpiresAtEpochMs: Long,
  val refreshExpiresAtEpochMs: Long,
) {
  /**
   * Expiry is inclusive, so an expiry equal to now counts as expired; pass now for repeatable
   * checks.
   */
  fun isAccessExpired(now: Long = System.currentTimeMillis()) = accessExpiresAtEpochMs <= now
  fun isRefreshExpired(now: Long = System.currentTimeMillis()) = refreshExpiresAtEpochMs <= now
}
