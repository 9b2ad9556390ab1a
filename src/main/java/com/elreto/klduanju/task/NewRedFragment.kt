/*
 * Shows a dialog whose close image only dismisses it. Tapping the animated button builds a task
 * event for the signed-in user. When the dialog's context is TaskCenterActivity, it hands the
 * event's JSON to that activity's web bridge on the UI thread before dismissing. Only an event
 * that createTaskEvent marked with code 1 is sent.
 */
package com.elreto.klduanju.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.elreto.klduanju.R
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.task.model.TaskEvent
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.DiscuzAPI
import com.opensource.svgaplayer.SVGAImageView

class NewRedFragment : DialogFragment() {

    companion object{

        fun newInstance(
        ): NewRedFragment {
            return NewRedFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.task_new_red_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.elreto_new_red_close).setOnClickListener {
            dismiss()
        }
        view.findViewById<SVGAImageView>(R.id.elreto_new_red_btn).setOnClickListener {
            try{
                val taskEvent = createTaskEvent()
                // The cast below needs requireContext() to be the activity itself, so any other
                // context skips sending. Errors from the context lookup or the bridge call are
                // only logged, and dismiss still runs afterwards.
                if(taskEvent.code == 1 && requireContext() is TaskCenterActivity){
                    CommonThread.runOnUiThread {
                        (requireContext() as TaskCenterActivity).WebAppInterface().sendTaskEventToJavaScript(taskEvent.toJson())
                    }
                }
            }catch (e: Exception){
                ElretoLog.d(e.message)
            }
            dismiss()
        }


    }

    /**
     * code starts at 0 and becomes 1 only for a user with uid above 0, and only then are the fixed
     * task fields filled in. With no user info the event carries code 0 alone.
     */
    private fun createTaskEvent(): TaskEvent{
        val taskEvent = TaskEvent()
        taskEvent.code = 0
        val userInfo = DiscuzAPI.getElretoUserInfo()
        if(userInfo != null && userInfo.uid > 0){
            taskEvent.code = 1
            taskEvent.uid = userInfo.uid
            taskEvent.taskId = 9
            taskEvent.taskType = "wechat_bind"
            taskEvent.eventType = "app_apply"
        }
        return taskEvent
    }


}
