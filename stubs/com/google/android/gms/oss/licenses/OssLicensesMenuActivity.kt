/*
 * Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (not served here): lists the
 * entries of the app's raw resource third_party_license_metadata ("start:length name" lines) and
 * shows an entry's text out of third_party_licenses. Only the members the app calls exist.
 */
package com.google.android.gms.oss.licenses

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

class OssLicensesMenuActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityTitle?.let { title = it }
        val text = raw("third_party_licenses").readBytes()
        val entries = raw("third_party_license_metadata").bufferedReader().readLines().filter { it.isNotBlank() }.map { line ->
            val (range, name) = line.split(' ', limit = 2)
            val (start, length) = range.split(':').map { it.toInt() }
            name to String(text, start, length, Charsets.UTF_8)
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { it.first })
        list.setOnItemClickListener { _, _, position, _ ->
            AlertDialog.Builder(this).setTitle(entries[position].first).setMessage(entries[position].second)
                .setPositiveButton(android.R.string.ok, null).show()
        }
        setContentView(list)
    }

    private fun raw(name: String) = resources.openRawResource(resources.getIdentifier(name, "raw", packageName))

    companion object {
        private var activityTitle: String? = null

        @JvmStatic
        fun setActivityTitle(title: String) {
            activityTitle = title
        }
    }
}
