/*
 * Shows the daily sign-in rewards as a vertical list, with one row per day holding a coin amount
 * and a colored marker, plus a button that signs in. onCreateView takes the shared SignInManager
 * and builds the adapter from its reward list and per-day status list. Each click calls signIn,
 * hands fresh copies of both lists to the adapter and toasts the returned coin count. Reading the
 * status can itself reset the stored streak inside the manager, so the list shows the state after
 * that check.
 */
package com.elreto.klduanju.task

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R

class SignInFragment : Fragment() {

    private lateinit var signInButton: Button
    private lateinit var rewardsRecyclerView: RecyclerView
    private lateinit var adapter: SignInAdapter
    private lateinit var signInManager: SignInManager

    companion object {
        fun newInstance(): SignInFragment {
            return SignInFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.task_sign_in_fragment, container, false)
        signInManager = SignInManager.getInstance(requireContext())

        signInButton = view.findViewById(R.id.sign_in_button)
        rewardsRecyclerView = view.findViewById(R.id.rewards_recycler_view)

        rewardsRecyclerView.layoutManager = LinearLayoutManager(context)
        val rewards = signInManager.getRewards()
        // getSignInStatus recomputes the current day first, so after a missed day this call clears
        // the stored streak and every row shows as not signed.
        val signInStatus = signInManager.getSignInStatus()
        adapter = SignInAdapter(rewards, signInStatus)
        rewardsRecyclerView.adapter = adapter

        signInButton.setOnClickListener {
            // signIn returns 0 when today is already recorded, so a repeat tap still refreshes the
            // list but the toast reports 0 coins.
            val coinCount = signInManager.signIn()
            adapter.updateData(signInManager.getRewards(), signInManager.getSignInStatus())
            Toast.makeText(context, "You received $coinCount gold coins!", Toast.LENGTH_SHORT).show()
        }

        return view
    }

    /**
     * Rows are indexed by day, and signInStatus is read at the same position as rewards, so both
     * lists must be the same length; the manager's mapIndexed over its reward list keeps them
     * equal.
     */
    private inner class SignInAdapter(
        private var rewards: List<Int>,
        private var signInStatus: List<Boolean>
    ) : RecyclerView.Adapter<SignInAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.task_item_sign_in, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val reward = rewards[position]
            val isSignedIn = signInStatus[position]
            holder.bind(reward, isSignedIn)
        }

        override fun getItemCount(): Int = rewards.size

        fun updateData(newRewards: List<Int>, newSignInStatus: List<Boolean>) {
            rewards = newRewards
            signInStatus = newSignInStatus
            notifyDataSetChanged()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val dayTextView: TextView = itemView.findViewById(R.id.day_text_view)
            private val rewardTextView: TextView = itemView.findViewById(R.id.reward_text_view)
            private val signInIndicator: View = itemView.findViewById(R.id.sign_in_indicator)

            fun bind(reward: Int, isSignedIn: Boolean) {
                // position is the holder's slot in the list, so slot 0 shows day 1; context is the
                // fragment's, and when it is null the plain fallback text is used instead of the
                // string resources.
                dayTextView.text = context?.getString(R.string.signin_day_title, position+1) ?: "Day ${position + 1}"
                rewardTextView.text = context?.getString(R.string.signin_day_reward_coin_count, reward) ?: "$reward"
                signInIndicator.setBackgroundColor(if (isSignedIn) Color.GREEN else Color.GRAY)
            }
        }
    }
}
