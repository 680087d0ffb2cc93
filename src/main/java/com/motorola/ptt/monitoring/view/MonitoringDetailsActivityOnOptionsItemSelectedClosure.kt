/*
 * Binds MonitoringDetailsActivity.alert() to one activity instance as a Function0; the receiver
 * given to the constructor must be that activity, or invoke fails on the cast.
 */
package com.motorola.ptt.monitoring.view

import android.app.Dialog
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MonitoringDetailsActivity.alert()
internal final class MonitoringDetailsActivityOnOptionsItemSelectedClosure(o: Any) :
	FunctionReferenceImpl(0, o, MonitoringDetailsActivity::class.java, "alert", "alert()Landroid/app/Dialog;", 0), Function0<Any?> {
	/**
	 * Casts the bound receiver back to the activity; the arity 0 in the constructor matches this
	 * no-argument call.
	 */
	override operator fun invoke(): Any? {
		return (this.receiver as MonitoringDetailsActivity).alert()
	}
}
