/*
 * Two labels for an amount: part of a transaction or only a reference.
 */
package com.garvolix.app.data

enum class AmountContext { TRANSACTION, REFERENCE }
