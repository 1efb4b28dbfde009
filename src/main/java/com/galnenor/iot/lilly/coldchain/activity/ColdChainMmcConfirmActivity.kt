/*
 * Screen that shows the MMC confirmation layout. Its title bar's left text acts as cancel and
 * closes the activity.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.os.Bundle
import android.view.View
import com.galnenor.iot.lilly.activity.BaseActivity
import com.galnenor.iot.pro2.R
import kotlinx.android.synthetic.main.activity_cold_chain_mmc_confirm.*

class ColdChainMmcConfirmActivity : BaseActivity(), View.OnClickListener {

    private fun initTitleBar() {
        tv_title_bar_center.text = resources.getText(R.string.confirm_mmc_title)
        tv_title_bar_left.text = resources.getText(R.string.str_cancel)
        tv_title_bar_left.setOnClickListener(this)
    }

    // Clicks on views other than the left title text are ignored.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_title_bar_left -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_mmc_confirm)

        // Runs after setContentView, because the synthetic view references need the inflated
        // layout.
        initTitleBar()
    }
}
