/*
 * Package-level mutable state shared across classes: the time of the last ad reload in seconds, a
 * flag for showing a notice, and an init flag.
 */
package com.lordalio.network

var lastReloadAd = 0

/**
 * Starts true, and getUpdate sets it to true again whenever a new notice id arrives.
 */
var isNeedShowNotice = true

var isInitElva = false
