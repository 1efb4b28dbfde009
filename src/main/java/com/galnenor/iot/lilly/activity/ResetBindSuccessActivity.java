/*
 * Shows the outcome page after either a start-time reset (extra_type 1) or a gateway bind
 * (extra_type 2), and offers the other action as a follow-up. initViews must run before
 * applyResultState, because applyResultState writes into the views it finds. The follow-up screen
 * is started for a result, and its reply is passed back to the caller under a code the caller maps
 * to its own handling: 45 for a picked time, RESULT_OK for a scan, and 55 when this page is
 * closed.
 */
package com.galnenor.iot.lilly.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnenor.iot.pro2.R;

/**
 * 重置同绑定成功的结果页
 * 1、复位任务成功
 * 2、绑定网关成功
 */
public class ResetBindSuccessActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleBarLeftView, titleBarCenterView, stateTextView;
	private Button sureButton, otherButton;
	private int resultType;
	// 另一项（开始时间或网关）是否已设置
	private boolean needOther;

	private void applyResultState() {
		// Defaults to 1, so a launch without extra_type is shown as a finished time reset. Any
		// other value besides 1 or 2 keeps the texts from the layout.
		resultType = getIntent().getIntExtra("extra_type", 1);
		needOther = getIntent().getBooleanExtra("need_other", false);
		if(resultType == 1) {
			stateTextView.setText(R.string.the_departure_time_has_been_modified);
			otherButton.setText(R.string.str_select_bind_gateway);
			titleBarCenterView.setText(R.string.str_finish_change);
		}else if(resultType == 2) {
			stateTextView.setText(R.string.finished_binding_gateway);
			otherButton.setText(R.string.reset_start_time);
			titleBarCenterView.setText(R.string.str_finish_bind);
		}

		// 没有其他可以调整的项了
		if(needOther) otherButton.setVisibility(View.GONE);
		else otherButton.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		titleBarLeftView = findViewById(R.id.tv_title_bar_left);
		titleBarLeftView.setOnClickListener(this);
		titleBarCenterView = findViewById(R.id.tv_title_bar_center);

		stateTextView = findViewById(R.id.tv_success_state);
		sureButton = findViewById(R.id.tv_sure);
		sureButton.setOnClickListener(this);
		otherButton = findViewById(R.id.btn_other_click);
		otherButton.setOnClickListener(this);

		titleBarLeftView.setVisibility(View.VISIBLE);
		titleBarLeftView.setText(R.string.str_back);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_bind_success);

		initViews();
		applyResultState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 44 is the time picker started from a bind result. Its data is forwarded as
		// result 45, which the list page runs through its own time handling. A cancelled picker
		// leaves this page open.
		if(requestCode == 44 && resultCode == Activity.RESULT_OK) {
			// 选择开始时间返回结果，携带选中的开始时间
			setResult(45, data);
			finish();
		}else if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// 扫描二维码返回结果，携带结果数据
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Result 55 tells the caller to leave select mode. It is set before the base handler
		// finishes the page, which hands the result over.
		setResult(55);
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_other_click:
				// 其他操作按钮点击
				if(resultType == 2) {
					// 绑定网关成功，接着修改起飞时间
					Intent startTimeIntent = new Intent(this, SetTimeActivity.class);
					// The picker is told type 44, and the same number is used as the request code
					// that onActivityResult matches.
					startTimeIntent.putExtra("extra_type", 44);
					startActivityForResult(startTimeIntent, 44);
				}else if(resultType == 1) {
					// 修改起飞时间成功，同时绑定网关
					Intent bindGatewayIntent = new Intent(this, QRScannerActivity.class);
					// Scan type 3 is the gateway scan the list page also uses. Request 2 lets
					// onActivityResult forward the scan to the caller as RESULT_OK.
					bindGatewayIntent.putExtra("scan_type", 3);
					startActivityForResult(bindGatewayIntent, 2);
				}
				break;
			case R.id.tv_sure:
				// 确定按钮点击
				setResult(55);
				finish();
				break;
			case R.id.tv_title_bar_left:
				// 返回按钮点击
				setResult(55);
				finish();
				break;
		}
	}
}
