package com.lordalio.network.ui

class FaqItem {
    /**
     * Any value other than 1 is laid out as an answer.
     */
    var region: Int = 0   // 1 question, otherwise answer
    var state: Int = 0; // 1 open, otherwise closed
    var q: String = "" //question
    var a: String = "" //answer
}
