/*
 * Maps each PointOfSaleResponse to a PointOfSale, keeping iteration order; JvmName fixes the
 * Java-facing class name.
 */
@file:JvmName("PointOfSaleResponseKt")

package com.motorola.ptt.schedule.task.management.remote

import com.motorola.ptt.schedule.task.management.model.PointOfSale

fun Iterable<PointOfSaleResponse>.toPointOfSales(): List<PointOfSale> =
    this.map { it.toPointOfSale() }
