/*
 * Holds immutable login screen state: phone and code inputs, sending and verifying flags, and
 * message or error text.
 */
package com.garvolix.app.ui.screens

/**
 * All fields are val, so a change means a new instance, usually via the generated copy.
 */
data class LoginUiState(
  val phone: String = "",
  val code: String = "",
  val sending: Boolean = false,
  val verifying: Boolean = false,
  val devCode: String? = null,
  val message: String? = null,
  val error: String? = null,
  /** Sequence number of code sends. */
  val sendSeq: Int = 0,
)
