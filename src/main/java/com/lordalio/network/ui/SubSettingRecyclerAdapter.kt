/*
 * Shows each subscription's remarks and url, reading directly from the activity's subscriptions
 * list and keeping no copy of its own.
 */
package com.lordalio.network.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.network.R

/** Lists the activity's subscriptions; a row's edit action opens SubEditActivity for its id. */
class SubSettingRecyclerAdapter(val activity: SubSettingActivity) :
    RecyclerView.Adapter<SubSettingRecyclerAdapter.MainViewHolder>() {

    class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val url: TextView = itemView.findViewById(R.id.tv_url)
        val edit: View = itemView.findViewById(R.id.layout_edit)
    }

    /**
     * The count follows the activity's list, so the adapter must be notified after that list
     * changes for the rows to match.
     */
    override fun getItemCount() = activity.subscriptions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return MainViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recycler_sub_setting, parent, false))
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val (subId, item) = activity.subscriptions[position]
        holder.name.text = item.remarks
        holder.url.text = item.url
        // The listener is set again on every bind, so a recycled row always opens the id of the
        // subscription now at its position.
        holder.edit.setOnClickListener {
            activity.startActivity(Intent(activity, SubEditActivity::class.java).putExtra("subId", subId))
        }
    }
}
