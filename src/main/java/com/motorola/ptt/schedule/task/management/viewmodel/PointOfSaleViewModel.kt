/*
 * Exposes point-of-sale lists to the UI. getPointOfSales passes the optional size, page, location
 * and name filters, together with allPointOfSales, to PointOfSaleRepository and applies the result
 * to pointOfSales through updateWith.
 */
package com.motorola.ptt.schedule.task.management.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.schedule.task.management.model.GeoLocation
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.repository.PointOfSaleRepository
import com.motorola.ptt.util.updateWith

class PointOfSaleViewModel(application: Application) : AndroidViewModel(application) {
    private val pointOfSaleRepository: PointOfSaleRepository = PointOfSaleRepository(application)
    val pointOfSales: MediatorLiveData<List<PointOfSale>> = MediatorLiveData()

    /**
     * Public mutable state that callers maintain. It is handed to the repository on every query,
     * along with currentPage.
     */
    var allPointOfSales: List<PointOfSale> = emptyList()
    var currentPage: Int = 1


    fun getPointOfSales(
            size: Int? = null,
            page: Int? = null,
            location: GeoLocation? = null,
            name: String? = null
    ) {
        pointOfSales.updateWith(pointOfSaleRepository.getPointOfSales(size, page, location, name, allPointOfSales))
    }
}
