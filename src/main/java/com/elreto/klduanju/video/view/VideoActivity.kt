package com.elreto.klduanju.video.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.main.VideoDrawFragment

/**
 * Full-screen short-video feed. It hosts the same VideoDrawFragment as the 小视频 tab, which builds
 * the DP draw widget through DPHolder once the SDK has started and runs the watch-time task.
 */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, VideoDrawFragment())
                .commit()
        }
    }
}
