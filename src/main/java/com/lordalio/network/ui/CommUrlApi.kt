package com.lordalio.network.ui

/**
 * Top-level mutable state shared across the app process.
 */
var lastGetUpdate:Int = 0
var lastCheckToken:Int = 0
/**
 * Each entry holds scheme, host and port with no trailing slash.
 */
var default_random_domain:Array<String>
    = arrayOf("https://www.primary-one.example:20000",
        "https://www.primary-two.example:20000",
        "https://www.primary-three.example:20000")
var default_backup_domain:Array<String>
    = arrayOf( "https://www.backup-one.example:20000",
        "https://www.backup-two.example:20000",
        "https://www.backup-three.example:20000")
