/*
 * Edits one subscription kept through MmkvManager; an empty subId means a new entry, which is
 * saved under a fresh id. onCreate loads the fields from storage, and the action menu either
 * writes or removes the entry, closing the screen after either one.
 */
package com.lordalio.network.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.lordalio.network.R
import com.lordalio.network.dto.SubscriptionItem
import com.lordalio.network.util.MmkvManager

/** Edits remarks, url and enabled of a new subscription, or of the one whose id it is given. */
class SubEditActivity : BaseActivity() {
    /**
     * Empty when the starting intent has no subId extra; the save and delete paths treat that as a
     * new subscription.
     */
    private val subId by lazy { intent.getStringExtra("subId").orEmpty() }
    private lateinit var remarks: EditText
    private lateinit var url: EditText
    private lateinit var enabled: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_edit)
        title = getString(R.string.title_sub_setting)
        remarks = findViewById(R.id.et_remarks)
        url = findViewById(R.id.et_url)
        enabled = findViewById(R.id.chk_enable)
        // When nothing is stored under subId, including the empty id, this falls back to a blank
        // item with enabled true.
        val item = MmkvManager.decodeSubscription(subId) ?: SubscriptionItem()
        remarks.setText(item.remarks)
        url.setText(item.url)
        enabled.isChecked = item.enabled
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_sub_setting, menu)
        // Reuses the subscription list's menu but hides its add action.
        menu.findItem(R.id.add_config)?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save_config -> {
                // Remarks are required after trimming, while url may be left empty.
                if (remarks.text.toString().trim().isEmpty()) {
                    Toast.makeText(this, "备注不能为空", Toast.LENGTH_SHORT).show()
                    return true
                }
                // An empty subId makes encodeSubscription choose a time-based key, so saving a new
                // entry adds one record.
                MmkvManager.encodeSubscription(subId,
                    SubscriptionItem(remarks.text.toString().trim(), url.text.toString().trim(), enabled.isChecked))
                finish()
                return true
            }
            R.id.del_config -> {
                // A new entry that was never saved has nothing to remove, so the screen just
                // closes.
                if (subId != "") {
                    MmkvManager.removeSubscription(subId)
                }
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
