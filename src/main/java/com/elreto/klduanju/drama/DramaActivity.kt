package com.elreto.klduanju.drama

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.drama.fragment.DramaHomeFragment

/**
 * Drama home screen (from the More panel): the same DramaHomeFragment the 追剧 tab shows, with the
 * custom player for a tapped drama.
 */
class DramaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, DramaHomeFragment.newInstance(true, true, true, true, true))
                .commit()
        }
    }
}
