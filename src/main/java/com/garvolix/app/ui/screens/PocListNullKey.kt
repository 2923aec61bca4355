package com.garvolix.app.ui.screens
