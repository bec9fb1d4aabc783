/*
 * Holds one line's name, description and action text as mutable strings.
 */
package com.lordalio.network.ui

class Line{
    var name:String=""
    var desc:String=""
    var action:String=""
}
