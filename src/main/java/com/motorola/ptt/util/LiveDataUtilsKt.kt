/*
 * These LiveData helpers are built on MediatorLiveData. map derives a value from one source, and
 * combine pairs the latest values of two sources. updateWith and update forward another source
 * into a mediator or fold it into one. A mediator only listens to its sources while it is active,
 * so outputs emit only while observed.
 */
package com.motorola.ptt.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

infix fun <S, T> LiveData<S>.map(function: (S) -> T): MutableLiveData<T> {
    val outputLiveData = MediatorLiveData<T>()

    outputLiveData.addSource(this) {
        outputLiveData.value = function(it)
    }

    return outputLiveData
}

fun <A, B> combine(a: LiveData<A>, b: LiveData<B>) : LiveData<Pair<A, B>> {
    val data = MediatorLiveData<Pair<A, B>>()
    // lastA and lastB keep each source's latest value between callbacks; update and both addSource
    // lambdas share them.
    var lastA: A? = null
    var lastB: B? = null

    fun update() {
        // Emits once both sources have a value, then on every change of either (Pair.let in
        // KotlinUtils skips a pair with a null side).
        Pair(lastA, lastB).let { first, second -> data.value = Pair(first, second) }
    }

    data.addSource(a) {
        lastA = it
        update()
    }

    data.addSource(b) {
        lastB = it
        update()
    }

    return data
}

@JvmName("combineWith")
infix fun <A, B> LiveData<A>.combine(b: LiveData<B>): LiveData<Pair<A, B>> = combine(this, b)

fun <A, B> MediatorLiveData<A>.updateWith(other: LiveData<B>, f: (current: A, other: B) -> A) {
    this.addSource(other) {
        // While the mediator holds no value (null), f is not called and the value stays null; it
        // only folds into an existing value.
        this.value = this.value?.let { data -> f(data, it) }
    }
}

infix fun <A>MediatorLiveData<A>.updateWith(source: LiveData<A>) {
    this.addSource(source) {
        this.value = it
    }
}

/**
 * This is the reversed form: source update target does the same as target updateWith source.
 */
infix fun <A> LiveData<A>.update(target: MediatorLiveData<A>) = target.updateWith(this@update)
