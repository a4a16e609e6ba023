/*
 * Holds one hot search keyword and its hit count, defaulting to empty and zero.
 */
package com.pritatec.app.data

data class HotKeyword(val keyword: String = "", val hits: Int = 0)
