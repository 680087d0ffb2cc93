package com.motorola.ptt.schedule.trade.form.view
