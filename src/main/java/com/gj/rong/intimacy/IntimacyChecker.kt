/*
 * Decides intimacy from a level; only levels above 0 count.
 */
package com.gj.rong.intimacy

object IntimacyChecker {

    fun isIntimate(level: Int) = level > 0
}
