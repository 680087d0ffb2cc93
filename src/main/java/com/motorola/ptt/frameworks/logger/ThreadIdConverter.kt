package com.motorola.ptt.frameworks.logger

import android.os.Process
import ch.qos.logback.classic.pattern.ClassicConverter
import ch.qos.logback.classic.spi.ILoggingEvent

/** %tid of the end-user log pattern: the Linux id of the thread that logs the line. */
class ThreadIdConverter : ClassicConverter() {
    /**
     * Read from the thread that runs convert. The event itself is not consulted.
     */
    override fun convert(event: ILoggingEvent): String = Process.myTid().toString()
}
