package com.motorola.ptt.frameworks.logger

import android.os.Process
import ch.qos.logback.classic.pattern.ClassicConverter
import ch.qos.logback.classic.spi.ILoggingEvent

/** %pid of the end-user log pattern: the id of the app's process. */
class ProcessIdConverter : ClassicConverter() {
    /**
     * Gives the same value for every line, and the event is not read.
     */
    override fun convert(event: ILoggingEvent): String = Process.myPid().toString()
}
