/*
 * Lists orders fetched from the server and lets the user pick several, then reset their start time
 * or bind them to a scanned gateway. The order list reply (tag 32) is parsed on the task pool
 * thread and reaches the list through UiHandler messages 3 and 4. A picked time is checked against
 * every selected order, then the orders are sent one at a time from the end of the selection. Each
 * reply (tag 31 or 316) removes that order and sends the next one. Gateway binds post the order
 * ids (tag 320). Both flows end on a result page, whose reply returns through onActivityResult.
 */
package com.galnenor.iot.lilly.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.adapter.ResetStartTimeAdapter;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.callback.VolleyRequestUtil;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.util.ToastUtil;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.lilly.widget.ListScrollListener;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单重置同修改首次起飞的时间页
 */
public class ResetStartTimeActivity extends BaseActivity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback, Response.Listener<JSONObject>, ErrorCallback {
	private TextView selectTimeText, bindGatewayText, selectAllText;
	private LinearLayout selectBar;
	private TextView rightBarText;
	private EditText searchEdit;
	private LinearLayout searchContainer;
	private SwipeRefreshLayout refresher;
	private ListView orderListView;
	private ResetStartTimeAdapter orderAdapter;
	/**
	 * Full list from the last load that returned rows; search filtering reads it while the adapter
	 * may hold a filtered subset. It is null until such a load completes.
	 */
	private ArrayList<ModuleOrder> orderList;
	private UiHandler uiHandler;
	private DelayedThreadPool taskPool;

	/**
	 * Created once and reused: setOrder swaps in the next order before each execute, and the next
	 * order is only scheduled from the handling of the previous reply.
	 */
	private OrderSubmitTask submitTask;
	/**
	 * Ids sent by the latest time reset. It is set to null when a reset starts, and uploadGateway
	 * uses it when the selection has already been emptied.
	 */
	private ArrayList<String> selectedOrderIds;
	private CustomDialog loadingDialog;
	/**
	 * Chosen start time, shared by the submit task, which sends it, and the 31/316 replies, which
	 * store it on the order.
	 */
	private Date resetStartDate;

	private DatabaseManager dao;

	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit reschedules the same SearchTask with mode 1, so typing filters the list
			// without reloading it; the filtering itself happens in UiHandler message 1.
			searchTask.setKeyword(s.toString());
			searchTask.setSearchMode(1);
			taskPool.execute(searchTask);
		}
	};

	private CustomDialog confirmDialog;

	private void updateSelectionUi() {
		// With no orders or no selection list, the method returns early, so the label and buttons
		// keep their previous state.
		if(orderAdapter.getSelectedOrders() == null || orderAdapter.getCount() <= 0) return;
		// Equal sizes mean every shown order is selected. For example, 3 of 3 shows unselect-all
		// and 2 of 3 shows select-all. The select-all click reads this label to decide what to do.
		if(orderAdapter.getSelectedOrders().size() == orderAdapter.getCount()) {
			// 当前有订单列表，且表中每一项都已选中
			selectAllText.setText(R.string.str_unselect_all);
		}else selectAllText.setText(R.string.str_select_all);

		// The time and gateway actions are enabled only while at least one order is selected.
		if(orderAdapter.getSelectedOrders().size() > 0) {
			selectTimeText.setEnabled(true);
			selectTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_time_normal, 0, 0);
			bindGatewayText.setEnabled(true);
			bindGatewayText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_bind_gateway_able, 0, 0);
		}else {
			selectTimeText.setEnabled(false);
			selectTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_time_disabled, 0, 0);
			bindGatewayText.setEnabled(false);
			bindGatewayText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_bind_gateway, 0, 0);
		}
	}

	private void initData() {
		dao = DatabaseManager.getInstance(getApplicationContext());

		uiHandler = new UiHandler(this);
		taskPool = new DelayedThreadPool();
		searchTask = new SearchTask();
		searchTask.setSearchMode(1);
		orderAdapter = new ResetStartTimeAdapter(this, uiHandler);
		orderListView.setAdapter(orderAdapter);
		orderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// 长按进入选择模式
				if(!orderAdapter.isSelectMode()) setSelectMode(true, position);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 选择模式下单击订单，实际上是选中或取消选中订单
				if(orderAdapter.isSelectMode()) {
					orderAdapter.toggleSelection(position);
					updateSelectionUi();
				}
			}
		});

		// The spinner is started before loading, so setSelectMode refuses to act until message 4
		// or a failure stops it.
		refresher.setRefreshing(true);
		loadOrders();
	}

	private SearchTask searchTask;

	/**
	 * 每次从后台更新订单信息时，进行联网请求获取数据
	 */
	private void loadOrders() {
		// The box is only disabled when it is shown; it is hidden until a load leaves orders in
		// the adapter.
		if(searchContainer.getVisibility() == View.VISIBLE) searchEdit.setEnabled(false);
		ModuleUser user = IoTApplication.getUser(this);
		// Tag "32" routes the reply to case 32 in onResponse(). The search box stays disabled until message
		// 4, or a failure of this request, re-enables it.
		VolleyRequestUtil.getInstance().sendGet(this, "iot/order/get/orderinfo/", "32", user.getUser_cookie(), this, this);
	}

	// 初始化视图控件
	private void initViews() {
		// The layout is set here rather than in onCreate, so initViews must run before initData,
		// which uses orderListView and refresher.
		setContentView(R.layout.app_activity_reset_start_time);
		TextView titleBarLeftView = findViewById(R.id.tv_title_bar_left);
		TextView titleBarCenterView = findViewById(R.id.tv_title_bar_center);
		rightBarText = findViewById(R.id.tv_title_bar_right);

		searchContainer = findViewById(R.id.container_search);
		searchEdit = findViewById(R.id.et_search);
		refresher = findViewById(R.id.swipe_refresher);
		orderListView = findViewById(R.id.lv_nedd_reset_record);
		selectBar = findViewById(R.id.parent_select);
		selectAllText = findViewById(R.id.tv_select_all);
		selectTimeText = findViewById(R.id.tv_select_time);
		bindGatewayText = findViewById(R.id.tv_select_bind_gateway);

		titleBarLeftView.setText(R.string.str_back);
		titleBarCenterView.setText(R.string.reset_start_time_title);
		rightBarText.setText(R.string.str_select);
		// The tag holds the select-mode flag. The right-button click casts it to Boolean, so it
		// must be set before any click.
		rightBarText.setTag(false);
		refresher.setColorSchemeResources(R.color.colorPrimaryDark);
		orderListView.setEmptyView(findViewById(R.id.tv_empty));

		titleBarLeftView.setOnClickListener(this);
		rightBarText.setOnClickListener(this);
		searchEdit.addTextChangedListener(searchWatcher);
		selectAllText.setOnClickListener(this);
		selectTimeText.setOnClickListener(this);
		bindGatewayText.setOnClickListener(this);
		refresher.setOnRefreshListener(this);
		// Pull-to-refresh only begins when canChildScrollUp reports the first row at position 0.
		refresher.setOnChildScrollUpCallback(this);
		orderListView.setOnScrollListener(new ListScrollListener(refresher));
	}

	/**
	 * 设置是否是选择模式
	 *
	 * @param select		是否是选择模式
	 * @param actionPosition	点击的，或被按住的 ItemView 的位置
	 */
	private void setSelectMode(boolean select, int actionPosition) {
		// While a load runs, every call is ignored, including the exits that pass -1, so select
		// mode stays as it is during a refresh.
		if(refresher.isRefreshing()) return;
		searchContainer.setEnabled(!select);
		searchEdit.setEnabled(!select);
		refresher.setEnabled(!select);
		// 设置 Adapter 为选择模式，并初始化被选中的 ItemView 的位置
		orderAdapter.setSelectMode(select, actionPosition);
		// 将“选择/取消”按钮置于它该有的状态（即选择模式/非选择模式）
		rightBarText.setTag(select);
		rightBarText.setText(select ? R.string.str_cancel : R.string.str_select);
		// 隐藏或显示 BottomBar
		selectBar.setVisibility(select ? View.VISIBLE : View.GONE);
		updateSelectionUi();
	}

	/**
	 * 上传指定的网关id
	 * @param gatewayMac	网关mac
	 */
	private void uploadGateway(String gatewayMac) {
		// One dialog is shared with the time reset flow; submitNextOrder and the error paths
		// dismiss it.
		if(loadingDialog == null) loadingDialog = new CustomDialog();
		loadingDialog.setLoading(true);
		loadingDialog.setContent(getResources().getString(R.string.uploading));
		loadingDialog.show(getSupportFragmentManager(), "doing");

		// 订单id json数组
		JSONArray orderIds = new JSONArray();
		// The current selection is bound. After a time reset has emptied it, the ids that reset sent
		// (selectedOrderIds) are bound instead. Every id must parse as an int, or
		// NumberFormatException is thrown.
		if(orderAdapter.getSelectedOrders().size() > 0) {
			for(int i= 0; i < orderAdapter.getSelectedOrders().size(); i ++) {
				orderIds.put(Integer.parseInt(orderAdapter.getSelectedOrders().get(i).getOrder_id()));
			}
		}else {
			for(int i= 0; i < selectedOrderIds.size(); i++) {
				orderIds.put(Integer.parseInt(selectedOrderIds.get(i)));
			}
		}

		try {
			JSONObject param = new JSONObject();
			param.put("order_ids", orderIds);
			// gate_way_id carries the scanned mac text. The reply comes back to onResponse under
			// tag 320.
			param.put("gate_way_id", gatewayMac);
			ModuleUser user = IoTApplication.getUser(this);
			VolleyRequestUtil.getInstance().sendPost(this, "iot/current/set/currentinfo/", "320", user.getUser_cookie(), param, this, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleScanResult(Intent data) {
		// The scan text must be a JSON object with a mac field; anything else shows a toast and
		// sends nothing.
		final String scannerContent = data.getStringExtra("extra_scan_result");
		final String mac;
		try {
			JSONObject contentJson = new JSONObject(scannerContent);
			mac = contentJson.getString("mac");
		} catch (JSONException e) {
			ToastUtil.show(R.string.str_must_scan_gateway_qr);
			e.printStackTrace();
			return;
		}

		// 校验扫描到的二维码的有效性，是的需要包含指定组件的信息。这里已经完全面向我们定义的二维码内容进行校验
		if(!mac.startsWith("L2") && !mac.startsWith("V") && !mac.startsWith("P")) {
			ToastUtil.show(R.string.str_must_scan_gateway_qr);
			return;
		}

		// The dialog is reused, and its listeners are replaced on every scan, so confirm always
		// binds the mac from the latest scan.
		if(confirmDialog == null) confirmDialog = new CustomDialog();
		confirmDialog.setLoading(false);
		confirmDialog.setSingleButton(false);
		confirmDialog.setTitle(getResources().getString(R.string.title_confirm_bind));
		confirmDialog.setContent(getResources().getString(R.string.message_confirm_bind) + mac);
		confirmDialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				// The bind request is only sent after the user confirms.
				uploadGateway(mac);
			}
		});
		confirmDialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show(getSupportFragmentManager(), "bindGateway");
	}

	/**
	 * 逐个上传选中的订单：每次提交最后一个选中项，回调中将其移除后再调用本方法
	 */
	private void submitNextOrder() {
		if(orderAdapter.getSelectedOrders().size() > 0) {
			// The last element is taken so that each reply handler (tags 31 and 316, and UiHandler
			// -1) can find the same in-flight order by reading the last element again.
			int lastIndex = orderAdapter.getSelectedOrders().size() - 1;
			// 上传最后一个选中的订单
			ModuleOrder order = orderAdapter.getSelectedOrders().get(lastIndex);
			// 记录已提交的订单id
			String orderId = order.getOrder_id();
			// Ids of this reset are appended here, so a gateway bind from the result page binds them.
			if(selectedOrderIds == null) selectedOrderIds = new ArrayList<>();
			selectedOrderIds.add(orderId);
			if(submitTask == null) submitTask = new OrderSubmitTask(this, this);
			submitTask.setOrder(order);
			taskPool.execute(submitTask);
		}else {
			// 全部上传完毕，退出选择模式
			if(loadingDialog != null) {
				setSelectMode(false, -1);
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * 选择新的开始时间后，先检查它是否早于选中订单的开始时间，再上传选中项
	 * @param data	携带了选中的时间
	 */
	private void handleTimeResult(Intent data) {
		// 选择时间界面，传回来的选中时间
		resetStartDate = ((Calendar) data.getSerializableExtra("extra_value")).getTime();

		// 选中的项
		ArrayList<ModuleOrder> currSelectedOrders = orderAdapter.getSelectedOrders();
		// 重置开始时间不能早于选中订单的开始时间
		for(int i = 0; i < currSelectedOrders.size(); i ++) {
			// Any selected order that starts after the chosen time aborts the whole batch before
			// anything is sent. For example, orders starting at 10:00 and 12:00 with 11:00 chosen
			// show the toast, and neither is submitted.
			ModuleOrder order = currSelectedOrders.get(i);
			if(order.getStart_time().after(resetStartDate)) {
				// 提示日期超出范围
				Toast.makeText(getApplicationContext(), R.string.date_out_of_range, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Created lazily and kept for reuse by later uploads.
		if(loadingDialog == null) loadingDialog = new CustomDialog();
		loadingDialog.setLoading(true);
		loadingDialog.setContent(getResources().getString(R.string.uploading));
		loadingDialog.show(getSupportFragmentManager(), "doing_other");

		// 上传已选中的项，只记录本次提交的订单id
		selectedOrderIds = null;
		// Starts the one-by-one chain. Each reply removes one order and calls submitNextOrder
		// again until the selection is empty.
		submitNextOrder();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 44 is this page's own time picker. Request 2 is shared by the scanner and the
		// result page, and the result code tells them apart.
		if(requestCode == 44 && resultCode == Activity.RESULT_OK) {
			// 选择时间界面，传回来的选中时间
			handleTimeResult(data);
		}else if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// 二维码扫描页传回来的扫描结果文本
			handleScanResult(data);
		}else if(requestCode == 2 && resultCode == 45) {
			// 选择时间页面，编辑重启时间成功，传回来的选中时间（结果页）
			handleTimeResult(data);
		}else if(requestCode == 2 && resultCode == 55) {
			// 结果页面点击返回，取消选择模式
			setSelectMode(false, -1);
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves select mode first; only the next press closes the page.
		if(orderAdapter.isSelectMode()) setSelectMode(false, -1);
		else super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
			case R.id.tv_title_bar_left:
				// 点返回也能关闭选择模式
				if(orderAdapter.isSelectMode()) setSelectMode(false, -1);
				else finish();
				break;
			case R.id.tv_title_bar_right:
				// 看一下点击前是否处于选择模式
				boolean select = !(Boolean) rightBarText.getTag();
				// 进入或脱离选择模式
				setSelectMode(select, -1);
				break;
			case R.id.tv_select_time:
				// 选择时间按钮点击
				Intent selectTimeIntent = new Intent(ResetStartTimeActivity.this, SetTimeActivity.class);
				selectTimeIntent.putExtra("extra_type", 44);
				startActivityForResult(selectTimeIntent, 44);
				break;
			case R.id.tv_select_all:
				// 点击全选或取消全选
				String selectAllLabel = selectAllText.getText().toString();
				// The label's current text picks the direction: if it shows select-all, every
				// order is selected, otherwise all are cleared. updateSelectionUi then flips the
				// label.
				boolean selectAll = selectAllLabel.equals(getResources().getString(R.string.str_select_all));
				orderAdapter.selectAll(selectAll);

				updateSelectionUi();
				break;
			case R.id.tv_select_bind_gateway:
				// 扫码绑定网关
				Intent scanIntent = new Intent(this, QRScannerActivity.class);
				scanIntent.putExtra("scan_type", 3);
				startActivityForResult(scanIntent, 2);
				break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		// initData needs the views found by initViews, and it starts the first load.
		initData();
	}

	/**
	 * 下拉刷新时重新加载订单
	 */
	@Override
	public void onRefresh() {
		// Runs the same request as the first load. The spinner is stopped by message 4 or a
		// failure.
		loadOrders();
	}

	/**
	 * 解析服务器返回的订单数据并更新适配器
	 */
	private class OrderParseTask implements Runnable {
		private JSONObject response;

		OrderParseTask(JSONObject response) {
			this.response = response;
		}

		@Override
		public void run() {
			try {
				// This runs on taskPool's thread. Any JSONException skips message 4, so the
				// refresh spinner keeps running.
				JSONArray data = response.getJSONArray("data");
				JSONObject obj;
				if(data.length() > 0) {
					// A new list is built only when the server returned rows. An empty data array
					// keeps the previous list and adapter contents and only ends the refresh.
					orderList = new ArrayList<>();
					// 有服务器中存储的数据进行更新
					for(int i = 0; i < data.length(); i ++) {
						obj = data.getJSONObject(i);
						String startTime = obj.getString("start_time");
						if(obj.has("end_time")) {
							String endTime = obj.getString("end_time");
							// T is replaced by a space and Z is dropped before the object is
							// mapped to ModuleOrder.
							if(!TextUtils.isEmpty(endTime)) obj.put("end_time", endTime.replace("T", " ").replace("Z", ""));
						}
						String batteryLevel = obj.getString("battery_level");
						if(!TextUtils.isEmpty(startTime)) obj.put("start_time", startTime.replace("T", " ").replace("Z", ""));
						// An empty battery level is stored as 0 before mapping.
						if(TextUtils.isEmpty(batteryLevel)) obj.put("battery_level", 0);

						ModuleOrder order = JSON.toJavaObject((JSON) JSON.parse(obj.toString()), ModuleOrder.class);
						Date startDate = order.getStart_time();
						// Shifts the start time by the app timezone offset. OrderSubmitTask
						// subtracts the same offset when sending, so a time shown here is sent
						// back in the server's form.
						order.setStart_time(new Date(startDate.getTime() + IoTApplication.getTimezoneOffset()));
						// Commit state 1 marks server orders as already registered, so
						// OrderSubmitTask sends them to the reset endpoint (316) rather than the
						// register one.
						order.setOperate(1);
						order.setCommit_state(1);

						orderList.add(order);
					}
					// 服务器返回的订单数量
					int existCount = orderList.size();
					// 记录订单数量
					AppPreferences.saveRestartCount(ResetStartTimeActivity.this, existCount);
					// Message 3 swaps the adapter data and notifies the list on the main thread.
					uiHandler.obtainMessage(3, orderList).sendToTarget();
				}
				// Sent even when no rows came back, so the spinner stops and search is re-enabled
				// after every parsed reply.
				uiHandler.sendEmptyMessage(4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		// A null response is ignored and leaves the spinner and the loading dialog as they are.
		if(response != null)
		try {
			// 按请求的 tag 分别处理
			int tag = Integer.parseInt(response.getString("tag"));
			int dataResult = Integer.parseInt(response.getString("result"));
			switch (tag) {
				default:
					break;
				case 316:
					// 重置订单的请求回调
					ModuleOrder selectOrder = orderAdapter.getSelectedOrders().get(orderAdapter.getSelectedOrders().size() - 1);
					// Order calls report success as 0, while the list and gateway calls use 200.
					if(dataResult == 0) {
						// 请求成功，更新数据
						selectOrder.setCommit_state(1);
						selectOrder.setStart_time(resetStartDate);
						selectOrder.setReset_start_times(selectOrder.getReset_start_times() + 1);
						dao.updateResetStartTimes(selectOrder);
						// 在可重置的订单列表队列中删除它
						orderAdapter.getOrders().remove(selectOrder);
					}
					// 无论成功与否都从选中项中移除
					orderAdapter.getSelectedOrders().remove(selectOrder);
					// The stored count set by the list load drops by one per reset reply, whether
					// or not the reset succeeded.
					int restartCount = AppPreferences.getRestartCount(this);
					AppPreferences.saveRestartCount(this, restartCount - 1);
					orderAdapter.notifyDataSetChanged();
					// When the selection is now empty, submitNextOrder has already left select
					// mode and closed the dialog, and the result page is opened next.
					submitNextOrder();
					if(orderAdapter.getSelectedOrders().size() == 0) {
						// is_set_gateway becomes need_other; when it is true, the result page
						// hides its bind button.
						boolean isSetGateway = response.getBoolean("is_set_gateway");
						Intent successIntent = new Intent(this, ResetBindSuccessActivity.class);
						successIntent.putExtra("extra_type", 1);
						successIntent.putExtra("need_other", isSetGateway);
						startActivityForResult(successIntent, 2);
					}
					break;
				case 31:
					// 注册订单的请求回调
					ModuleOrder selectedOrder = orderAdapter.getSelectedOrders().get(orderAdapter.getSelectedOrders().size() - 1);
					if(dataResult == 0) {
						// Registration returns the server id. Storing it on the order lets a later
						// gateway bind send it through selectedOrderIds.
						String serverOrderId = response.getString("order_id");
						selectedOrder.setOrder_id(serverOrderId);
						selectedOrder.setCommit_state(1);
						selectedOrder.setStart_time(resetStartDate);
						selectedOrder.setReset_start_times(selectedOrder.getReset_start_times() + 1);
						dao.updateCommitState(selectedOrder);
						// 在可重置的订单列表队列中删除它
						orderAdapter.getOrders().remove(selectedOrder);
					}
					// 无论成功与否都从选中项中移除
					orderAdapter.getSelectedOrders().remove(selectedOrder);
					orderAdapter.notifyDataSetChanged();
					submitNextOrder();
					break;
				case 32:
					// Parsing is moved to the pool thread; a failed result skips parsing and only
					// ends the refresh.
					if(dataResult == 200) taskPool.execute(new OrderParseTask(response));
					else uiHandler.sendEmptyMessage(4);
					break;
				case 320:
					// 修改订单的网关地址
					if(dataResult == 200) {
						// 移除加载中弹窗
						if(loadingDialog != null) loadingDialog.dismiss();
						// is_set_time becomes need_other; when it is true, the result page hides
						// its time button.
						boolean isSetTime = response.getBoolean("is_set_time");
						Intent successIntent = new Intent(this, ResetBindSuccessActivity.class);
						successIntent.putExtra("extra_type", 2);
						successIntent.putExtra("need_other", isSetTime);
						startActivityForResult(successIntent, 2);
					}else {
						if(loadingDialog != null) loadingDialog.dismiss();
						// The server's message text is shown as-is when the bind fails.
						ToastUtil.showText(response.getString("message"));
					}
					break;
			}
		}catch (Exception e) {
			// 处理响应数据发生错误时
			e.printStackTrace();
			if(loadingDialog != null) loadingDialog.dismiss();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Failures without a parsed body close the loading dialog but leave the selection and the
		// chain untouched.
		if(loadingDialog != null) loadingDialog.dismiss();
		// Only the order list request refreshes; end it as its -1 failure does.
		if(refresher.isRefreshing()) {
			refresher.setRefreshing(false);
			searchEdit.setEnabled(true);
		}
	}

	/**
	 * 请求返回失败信息时，交给主线程提示并处理
	 */
	@Override
	public void reportError(String tag, String message) {
		// An empty tag is dropped. Any other tag must be numeric ("32", "320", "31" or "316"
		// here), or Integer.parseInt throws.
		if(!TextUtils.isEmpty(tag)) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = Integer.parseInt(tag);
			msg.obj = message;
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
		// Reports that the list can scroll up whenever its first visible row is not position 0,
		// which blocks the pull.
		return orderListView.getFirstVisiblePosition() != 0;
	}

	/**
	 * 在主线程更新订单列表和选择状态
	 */
	private static class UiHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected while messages are still queued;
		 * messages handled after that are dropped.
		 */
		private WeakReference<ResetStartTimeActivity> activityRef;

		UiHandler(ResetStartTimeActivity activity) {
			super();
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ResetStartTimeActivity activity = activityRef.get();
			if(activity != null)
			switch (msg.what) {
				case 2:
					// 更新选择栏状态
					activity.updateSelectionUi();
					break;
				case 1:
					// 按关键字过滤订单列表
					String keyword = (String) msg.obj;
					ArrayList<ModuleOrder> subOrderList = new ArrayList<>();
					// contains is case-sensitive, and an empty keyword matches every order, so
					// clearing the box restores the full list.
					for(int i = 0; i < activity.orderList.size(); i ++) {
						// 过滤出符合关键字的订单
						ModuleOrder order = activity.orderList.get(i);
						String macStr = order.getMac();
						String numberStr = order.getNumber();
						if(macStr.contains(keyword) || numberStr.contains(keyword)) subOrderList.add(order);
					}
					activity.orderAdapter.setOrders(subOrderList);
					activity.orderAdapter.notifyDataSetChanged();
					if(subOrderList.size() == 0) {
						// 没搜到时隐藏右上角按钮
						activity.rightBarText.setVisibility(View.GONE);
						// 关键字为空时搜索栏也不显示
						if(msg.arg1 == 1) activity.searchContainer.setVisibility(View.GONE);
					}else activity.rightBarText.setVisibility(View.VISIBLE);
					// arg2 carries SearchTask's mode. The watcher uses mode 1, so typing only
					// filters, while mode 0 also starts a fresh load.
					if(msg.arg2 == 0) {
						// 刷新页面数据
						activity.refresher.setRefreshing(true);
						activity.loadOrders();
					}
					break;
				case 3:
					// 加载数据成功后刷新列表
					activity.orderAdapter.setOrders((ArrayList<ModuleOrder>) msg.obj);
					activity.orderAdapter.notifyDataSetChanged();
					break;
				case 4:
					// 订单列表请求结束后恢复刷新和搜索状态
					activity.refresher.setRefreshing(false);
					activity.searchEdit.setEnabled(true);
					// The search box is shown only once a finished load leaves orders in the
					// adapter.
					if(activity.orderAdapter.getCount() > 0) activity.searchContainer.setVisibility(View.VISIBLE);
					activity.orderAdapter.notifyDataSetChanged();
					break;
				case -1:
					Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					// 订单列表请求失败时结束刷新，否则跳过当前订单继续提交
					if(32 == msg.arg1) {
						activity.refresher.setRefreshing(false);
						activity.searchEdit.setEnabled(true);
					}else if(320 == msg.arg1) {
						// 绑定网关失败，移除加载中弹窗
						if(activity.loadingDialog != null) activity.loadingDialog.dismiss();
					}else {
						// A failed order call drops the in-flight order, the last selected one, and
						// continues with the next.
						ModuleOrder selectOrder = activity.orderAdapter.getSelectedOrders().get(activity.orderAdapter.getSelectedOrders().size() - 1);
						activity.orderAdapter.getSelectedOrders().remove(selectOrder);
						activity.submitNextOrder();
					}
					break;
			}
		}
	}

	private class SearchTask implements Runnable {
		// 为 0 时过滤后重新加载列表
		private int searchMode;
		private String keyword;

		void setSearchMode(int searchMode) {
			this.searchMode = searchMode;
		}

		void setKeyword(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void run() {
			Message message = uiHandler.obtainMessage();
			message.what = 1;
			message.arg2 = searchMode;
			message.obj = keyword;
			// arg1 1 marks an empty keyword. Message 1 uses it to hide the search box when nothing
			// matches.
			if(TextUtils.isEmpty(keyword)) message.arg1 = 1;
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * 提交订单信息任务
	 */
	private class OrderSubmitTask implements Runnable {
		// 等待提交服务器的 order
		private ModuleOrder order;
		// 请求成功的回调
		private Response.Listener<JSONObject> listener;
		// 请求出错的回调
		private ErrorCallback errorListener;
		// 当前用户，用于请求时携带 cookie
		private ModuleUser user;
		private SimpleDateFormat dateFormat;

		/**
		 * @param listener		成功提交订单信息后的后台服务器返回结果的处理回调
		 * @param errorListener		提交订单信息到后台服务器发生错误时的处理回调
		 */
		OrderSubmitTask(Response.Listener<JSONObject> listener, ErrorCallback errorListener) {
			super();
			this.listener = listener;
			this.errorListener = errorListener;
			// Uses the device's default locale and time zone to format the shifted start time.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			user = IoTApplication.getUser(getApplicationContext());
		}

		void setOrder(ModuleOrder order) {
			this.order = order;
		}

		@Override
		public void run() {
			try {
				order.setStatus(1);
				// Commit state 0 means the order has never reached the server. It is registered
				// with its full JSON plus the extra fields, while every other state goes to the
				// reset endpoint with only the id and the new time.
				if(order.getCommit_state() == 0) {
					// 从未提交过的新项，通过注册接口提交
					JSONObject param = new JSONObject(JSON.toJSONString(order));
					param.put("goodType", order.getGood_type());
					param.put("record_interval", order.getRecord_interval());
					// Removes the offset added at load time. For example, with an 8-hour offset, a
					// chosen 10:00 is sent as 02:00.
					param.put("start_time", dateFormat.format(resetStartDate.getTime() - IoTApplication.getTimezoneOffset()));
					param.put("OS", 2);
					// 保存订单信息
					IoTApplication.getDataCenter().sendPost(ResetStartTimeActivity.this, "iot/order/register/", "31", user.getUser_cookie(), param, listener, errorListener);
				}else {
					// 已提交过的项，只发送订单号和新的开始时间进行重置
					JSONObject param = new JSONObject();
					param.put("order_id", order.getOrder_id());
					param.put("start_time", dateFormat.format(resetStartDate.getTime() - IoTApplication.getTimezoneOffset()));
					// 保存订单信息
					IoTApplication.getDataCenter().sendPost(ResetStartTimeActivity.this, "iot/order/reset/", "316", user.getUser_cookie(), param, listener, errorListener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
