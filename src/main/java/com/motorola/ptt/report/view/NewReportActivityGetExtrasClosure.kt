/*
 * Captures the generic type List<Form> in a TypeToken subclass so Gson can deserialize it.
 */
package com.motorola.ptt.report.view

import com.google.gson.reflect.TypeToken
import com.motorola.ptt.schedule.trade.form.model.Form

class NewReportActivityGetExtrasClosure internal constructor() : TypeToken<List<Form>>()
