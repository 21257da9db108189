/*
 * A null-safe check that text holds at least one character.
 */
package com.syvonix.lib.applet.modules.ext

object StringUtils {

    fun isNotNullOrEmpty(text: String?): Boolean = !text.isNullOrEmpty()
}
