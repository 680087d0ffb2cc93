/*
 * A function object that returns the size of whatever list it is given.
 */
package com.motorola.ptt.util

object KotlinUtilsTransposeClosure : (List<*>) -> Int {

    override fun invoke(list: List<*>): Int = list.size
}
