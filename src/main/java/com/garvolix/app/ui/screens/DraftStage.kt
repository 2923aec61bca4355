/*
 * Enum of the two draft stages; by ordinal, LISTEN comes before ORGANIZE.
 */
package com.garvolix.app.ui.screens

enum class DraftStage { LISTEN, ORGANIZE }
