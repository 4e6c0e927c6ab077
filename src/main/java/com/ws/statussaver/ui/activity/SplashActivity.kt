package com.ws.statussaver.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.ws.statussaver.R
import com.ws.statussaver.utils.setIntValue

class SplashActivity : AppCompatActivity() {

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        setIntValue(-1)

        // MainActivity starts after 1500 ms, and this splash is finished so Back from MainActivity
        // does not return to it. Leaving the splash earlier cancels the start in onDestroy.
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 1500L)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
