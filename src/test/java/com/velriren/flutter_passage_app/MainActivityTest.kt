package com.velriren.flutter_passage_app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : HostTest() {
    @Test
    fun appStartsAsTheHostStartsIt() {
        val main = startMain()
        assertTrue(app is MyApplication)
        assertSame(app, MyApplication.context)
        assertNotNull(MainActivity.channel)
        assertFalse(MyApplication.isBackToHome)
        main.pause().stop()
        assertTrue(MyApplication.isBackToHome)
    }
}
