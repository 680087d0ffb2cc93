/*
 * Top-level helpers for collections, pairs, formatting and background work: null-aware pair
 * destructuring, cartesian products, merging lists by key, a blocking parallel coroutine loop, a
 * blocking Glide load of circle-cropped notification icons, number formatting, and delayed
 * callbacks. The functions do not depend on one another, except transpose, which calls argMax. The
 * only shared state is the private Timer, which doAfter schedules on and getGlobalTimer returns.
 */
package com.motorola.ptt.util

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64
import com.motorola.ptt.frameworks.logger.OLog
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutionException
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

const val TAG = "KotlinUtils"

/**
 * If either component is null, action is never called and the result is null; for example, Pair(1,
 * null).let { a, b -> a + b } gives null.
 */
fun <A, B, C> Pair<A?, B?>.let(action: (A, B) -> C): C? {
  val first = this.first ?: return null
  val second = this.second ?: return null
  return action(first, second)
}

fun <A, B> Pair<A?, B?>.also(action: (A, B) -> Unit): Unit? {
  return let(action)
}

/**
 * Pairs every left element with every right element, left-major: [1,2] times [a,b] gives
 * (1,a),(1,b),(2,a),(2,b), and an empty side gives an empty result.
 */
infix fun <A, B> Iterable<A>.times(other: Iterable<B>): Iterable<Pair<A, B>> {
  return flatMap { left -> other.map { right -> left to right } }
}

fun <A, B, C> Iterable<A>.times(other: Iterable<B>, on: (A, B) -> C): List<C> {
  return (this times other).map { on(it.first, it.second) }
}

fun <T> Iterable<T>.firstOrNull(predicate: (T) -> Boolean): T? {
  return find(predicate)
}

/**
 * zip stops at the shorter input, so extra trailing elements are dropped.
 */
fun <T, R, S> Iterable<T>.zipWith(other: Iterable<R>, block: (T, R) -> S): List<S> {
  return zip(other).map { block(it.first, it.second) }
}

fun <K, V> Map<out K, V>.forEach(action: (K, V) -> Unit): Unit {
  for (element in this) action(element.key, element.value)
}

fun <A, B> Iterable<A>.runForEach(block: A.() -> B): List<B> =
  map { it.block() }

fun <A, B> Iterable<A>.runForEachNotNull(block: A.() -> B?): List<B> =
  mapNotNull { it.block() }

fun <A, B, C> List<Pair<A, B>>.mapPairs(transform: (A, B) -> C): List<C> =
  map { transform(it.first, it.second) }

fun <A, B> List<Pair<A, B>>.filterPairs(transform: (A, B) -> Boolean): List<Pair<A, B>> =
  filter { transform(it.first, it.second) }

/**
 * A null receiver counts as equal to anything, and a null other is replaced by the receiver
 * itself, so both cases return 0.
 */
operator fun <T : Comparable<T>> T?.compareTo(other: T?): Int {
  return if (this == null) 0 else this.compareTo(other ?: this)
}


inline operator fun <reified A : Comparable<A>, reified B : Comparable<B>> Pair<A?, B?>.compareTo(
  other: Pair<A?, B?>
): Int {
  // The first components are weighted double so they outrank the second; with Int comparisons
  // (2,9) against (1,0) sums -2 + -1 = -3, and 0.compareTo(-3) is 1, so the receiver ranks higher.
  return 0.compareTo(other.first.compareTo(this.first) * 2 + other.second.compareTo(this.second))
}

fun <A> Collection<A>.forEachParallel(f: suspend (A) -> Unit): Unit =
  runBlocking { map { async(GlobalScope.coroutineContext) { f(it) } }.forEach { it.await() } }

/**
 * Each key's group in this is replaced wholesale by other's group when other has that key, and
 * keys found only in other are appended afterwards; keyed by letter, [a1,b1] merged with [b2,c2]
 * gives [a1,b2,c2].
 */
fun <T, R> Iterable<T>.mergeWith(other: Iterable<T>, selector: (T) -> R): List<T> {

  val result = ArrayList<T>()

  val otherGroups = other.groupBy(selector)
  val thisGroups = this.groupBy(selector)

  for ((key, group) in thisGroups) {
    result.addAll(otherGroups[key] ?: group)
  }

  val otherKeys = otherGroups.keys.toSet()
  val thisKeys = thisGroups.keys.toSet()
  val onlyInOther = otherKeys - thisKeys
  for (key in onlyInOther) {
    result.addAll(otherGroups[key] ?: continue)
  }

  return result.toList()
}

fun <T> T.similar(other: T, simplify: (T) -> Any?): Boolean {
  return simplify(this) == simplify(other)
}

fun <T> getLargeIconForDrawable(context: Context, source: T): Bitmap? {
  val largeIconWidth = context.resources
    .getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
  val largeIconHeight = context.resources
    .getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
  var bitmapLargeIcon: Bitmap? = null
  // submit().get() blocks the calling thread until Glide finishes decoding.
  try {
    bitmapLargeIcon = Glide.with(context)
      .asBitmap()
      .load(source)
      .apply(
        RequestOptions()
          .signature(ObjectKey(System.currentTimeMillis()))
          .centerCrop()
          .override(largeIconWidth, largeIconHeight)
          .circleCrop()
      )
      .submit()
      .get()
  } catch (e: InterruptedException) {
    // An interrupted or failed load leaves the result null.
    OLog.e(TAG, "Error to load bitmap", e)
  } catch (e: ExecutionException) {
    OLog.e(TAG, "Error to load bitmap", e)
  }
  return bitmapLargeIcon
}

/**
 * Builds a new list with element appended only when it is absent; the receiver is unchanged, so
 * callers must use the return value.
 */
fun<E>  List<E>.plusAssign(element: E): List<E>{
  return if (!this.contains(element))(this.plus(element))
  else this
}

fun <E, R : Comparable<R>> List<E>.argMax(op: (E) -> R): R? = this.map(op).maxOrNull()

// Rows shorter than the longest one are padded with nulls.
inline fun <reified E> List<List<E>>.transpose(): List<List<E?>> {
  // An empty outer list gives width 0 and so an empty result.
  val width = argMax { it.size } ?: 0
  return Array(width) { column ->
    Array<E?>(size) { row -> getOrNull(row)?.getOrNull(column) }.toList()
  }.toList()
}

fun <T> List<T>.enumerate():List<Pair<Int, T>>{
  return mapIndexed{index, element -> Pair(index, element)}
}

fun <E> List<E>.mode(): E? {

  // eachCount keeps the order of first appearance and maxByOrNull keeps the first maximum, so ties
  // go to the earliest value; an empty list gives null.
  return this
    .groupingBy { it }
    .eachCount()
    .maxByOrNull { it.value }?.key

}

fun List<Double>.averageOrNull(): Double? {
  return when(this.size){
    0 -> null
    else -> this.average()
  }
}

fun Double.format(digits: Int = 2, round: Boolean = true): String {
  if(this.isNaN()) return ""
  // TO formatted string manual round
  val rounded = this.roundToLong() //  Math.round(x)
  // Double.MIN_VALUE is the smallest positive double, so this holds only for exact whole numbers:
  // 3.0 gives "3", while 3.456 gives "3.46".
  return when(round && (abs(this - rounded) < Double.MIN_VALUE)) {
    true  ->  rounded.toString()
    false -> "%.${digits}f".format(this)
  }
}

inline fun<T> MutableList<T>.findAndReplace(element: T, filter: (T) -> Boolean) {
  // Every matching item is overwritten, not only the first.
  this.forEachIndexed{index, item -> if(filter(item)) this[index] = element }
}

fun ArrayList<String>.startsWith(element: String): Boolean{
  this.forEach{ if(it.startsWith(element)) return true}
  return false
}

fun String.startsWithAny(list: ArrayList<String>): Boolean{
  list.forEach{ if(this.startsWith(it)) return true}
  return false
}

/**
 * Timer runs its tasks one after another on a single thread, so a slow doAfter callback delays the
 * later ones.
 */
private val globalTimer = Timer()

fun doAfter(delayInMilliseconds: Long, doAfter: () -> Unit) {
  globalTimer.schedule(object : TimerTask() {
    override fun run() {
      doAfter()
    }
  }, delayInMilliseconds)
}

fun getGlobalTimer(): Timer{
  return globalTimer
}

fun String.toBase64(): String {
  return Base64.encodeBytes(this.toByteArray())
}

fun String.simplify(): String {
  // Lowercasing with Locale.ROOT keeps the result the same whatever the device language is.
  return StringUtils.getNormalizedString(this.lowercase(Locale.ROOT).trim())
}

fun Boolean.toInt(): Int = if(this) 1 else 0
