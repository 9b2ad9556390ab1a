/*
 * Builds a report form entirely in code: a title, a radio list of REASONS, a free-text box and a
 * submit button. Submitting without a reason shows a toast and stays on the page. Otherwise the
 * group id, the reason and the text are written to ElretoLog, a confirmation toast appears and the
 * page finishes.
 */
package com.elreto.klduanju.drama

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.utils.ElretoLog

/**
 * Report page for a drama (extra drama_group_id): pick a reason, optionally describe it, submit.
 */
class DramaCustomReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 when the extra is absent; it then appears only in the log line.
        val groupId = intent.getLongExtra("drama_group_id", -1)
        // Turns 16 dp into pixels, so at density 3.0 the padding is 48 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val reasons = RadioGroup(this)
        // Ids start at 1 because an empty RadioGroup reports -1. Id i + 1 maps back to REASONS[i];
        // for example "其他" has id 5 and index 4.
        REASONS.forEachIndexed { i, reason ->
            reasons.addView(RadioButton(this).apply { id = i + 1; text = reason })
        }
        val detail = EditText(this).apply { hint = "补充说明（选填）"; minLines = 3 }
        val submit = Button(this).apply { text = "提交" }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(TextView(this@DramaCustomReportActivity).apply {
                text = "举报短剧"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setTextColor(Color.BLACK)
            })
            addView(reasons)
            addView(detail)
            addView(submit)
        }
        setContentView(root)
        submit.setOnClickListener {
            val checked = reasons.checkedRadioButtonId
            // Covers the -1 that RadioGroup returns when nothing is selected.
            if (checked <= 0) {
                Toast.makeText(this, "请选择举报原因", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // checked - 1 undoes the +1 offset above. The detail text may be empty.
            ElretoLog.d(TAG, "report gid=$groupId reason=${REASONS[checked - 1]} detail=${detail.text}")
            Toast.makeText(this, "举报已提交，我们会尽快处理", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    companion object {
        private const val TAG = "DramaCustomReport"
        private val REASONS = listOf("色情低俗", "暴力血腥", "违法违规", "侵权盗版", "其他")
    }
}
