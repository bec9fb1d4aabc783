/*
 * Lists stored subscriptions in a RecyclerView whose adapter is built with this activity. The
 * subscriptions list is reloaded from MmkvManager on every onResume, so entries added in
 * SubEditActivity appear when the user returns. The options menu hides its delete and save items
 * and uses only add, which opens SubEditActivity.
 */
package com.lordalio.network.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.lordalio.network.R
import com.lordalio.network.databinding.ActivitySubSettingBinding
import com.lordalio.network.dto.SubscriptionItem
import com.lordalio.network.util.MmkvManager

class SubSettingActivity : BaseActivity() {
    private lateinit var binding: ActivitySubSettingBinding
    /**
     * Created on first access, which is in onCreate when it is attached to the RecyclerView.
     */
    private val adapter by lazy { SubSettingRecyclerAdapter(this) }
    /**
     * Starts empty and is replaced wholesale in onResume.
     */
    var subscriptions = listOf<Pair<String, SubscriptionItem>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySubSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.title_sub_setting)

        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onResume() {
        super.onResume()
        // notifyDataSetChanged rebinds every row, because the list is a new object with no change
        // details.
        subscriptions = MmkvManager.decodeSubscriptions()
        adapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_sub_setting, menu)
        // The safe calls leave the menu unchanged if either item is missing from the inflated
        // menu.
        menu.findItem(R.id.del_config)?.isVisible = false
        menu.findItem(R.id.save_config)?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_config -> {
                startActivity(Intent(this, SubEditActivity::class.java))
                return true
            }
        }
        // Every other item, including the home-as-up arrow enabled in onCreate, goes to the
        // superclass.
        return super.onOptionsItemSelected(item)
    }
}
