/*
 * Shows records from the local store in a list, lets the user search, select and delete them, and
 * fetches more records from the server. The store comes from the host activity, and `showOrders`
 * builds the adapter, so it must run before any click, search or message uses `adapter`. A server
 * reply tagged 32 is parsed on `task`'s thread by `ResponseParser`, which inserts each record into
 * the store and posts it to `RecordHandler`. The handler then changes the adapter's list on the
 * main thread. Clear, delete and open requests go out through `getListener()` with numeric codes.
 */
package com.galnenor.iot.lilly.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.adapter.LocalRecordAdapter;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.callback.VolleyRequestUtil;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalRecordFragment extends BaseFragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback,
		Response.Listener<JSONObject>, ErrorCallback {
	private ListView listView;
	private TextView rightButton;
	private SwipeRefreshLayout refresher;
	private EditText searchInput;
	private LinearLayout searchContainer;

	private LocalRecordAdapter adapter;
	private DatabaseManager dao;
	private ArrayList<ModuleOrder> orders;

	/**
	 * Index, in whichever list the adapter showed when tapped (full or search result), of the
	 * record last opened; -1 until a tap.
	 */
	private int selectedPosition = -1;   // 用于单条替换记录

	/**
	 * Created in `onCreate` on the main thread, so its messages run there and may touch views.
	 */
	private RecordHandler handler;
	/**
	 * Runs `ResponseParser` off the main thread so store inserts do not block the UI.
	 */
	private DelayedThreadPool task;

	private TextView uncommitText;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be a `LocalRecordActivity`; with no activity attached,
		// `dao` stays null.
		LocalRecordActivity activity = (LocalRecordActivity) getActivity();
		if (activity != null){
			dao = activity.getRecordStore();
		}
		handler = new RecordHandler(this);
		task = new DelayedThreadPool();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_fragment_local_record, container, false);

		TextView tvTitleLeft = view.findViewById(R.id.tv_title_bar_left);
		TextView tvTitleCenter = view.findViewById(R.id.tv_title_bar_center);
		rightButton = view.findViewById(R.id.tv_title_bar_right);
		uncommitText = view.findViewById(R.id.tv_uncommit_left);
		searchContainer = view.findViewById(R.id.container_search);
		searchInput = view.findViewById(R.id.et_search);

		listView = view.findViewById(R.id.lv_receive_record);
		refresher = view.findViewById(R.id.swipe_refresher);
		// Pull-to-refresh starts switched off.
		refresher.setEnabled(false);

		tvTitleLeft.setText(R.string.str_back);
		tvTitleCenter.setText(R.string.local_data);
		rightButton.setText(R.string.clear);
		listView.setEmptyView(view.findViewById(R.id.tv_empty));

		tvTitleLeft.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		searchInput.addTextChangedListener(searchWatcher);
		// A long press outside select mode enters select mode with the pressed row selected and
		// relabels the right button as delete. Returning true consumes the gesture so the item
		// click does not also fire.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!adapter.isSelectMode()) {
					adapter.setSelectMode(true);
					adapter.toggleSelection(position);
					rightButton.setText(R.string.delete);
				}
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Outside select mode a tap sends the record and its operate value under code 12
				// and remembers the position for `replaceSelectedOrder`. In select mode a tap only
				// toggles the row.
				if (!adapter.isSelectMode()){
					Bundle data = new Bundle();
					data.putInt("operate", adapter.getOrders().get(position).getOperate());
					data.putParcelable("order", adapter.getOrders().get(position));
					getListener().onDataFailed(12, data);

					selectedPosition = position; // 用于单条替换记录
				} else {
					adapter.toggleSelection(position);
				}
			}
		});

		return view;
	}

	/**
	 * Re-reads the opened record from the store by operate, mac and number, and puts it back at
	 * the same index of the list it was tapped in (the full list or a search result).
	 * selectedPosition must be a valid index into that list.
	 */
	public void replaceSelectedOrder() {
		ModuleOrder order = adapter.getOrders().get(selectedPosition);
		ModuleOrder newOrder = dao.findOrder(order.getOperate(), order.getMac(), order.getNumber());
		// Removing and re-adding at the same index keeps the row's place in the list.
		adapter.getOrders().remove(selectedPosition);
		adapter.getOrders().add(selectedPosition, newOrder);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDataLoaded(int type, Bundle data) {
		// Code 11 is the back action: it first leaves select mode and restores the clear label,
		// and only closes the activity when not selecting.
		if (type == 11){
			if (adapter != null && adapter.isSelectMode()){
				adapter.setSelectMode(false);
				rightButton.setText(R.string.clear);
			} else {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}
	}

	@Override
	public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
		// Reports that the list can still scroll up unless row 0 is the first visible row. This
		// lets a pull start a refresh only at the top.
		return listView.getFirstVisiblePosition() != 0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

	@Override
	public void reportError(String error, String tag) {
	}

	@Override
	public void onDataUpdated(int type, Bundle data) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.tv_title_bar_left:
				onDataLoaded(11, null);
				break;
			case R.id.tv_title_bar_right:
				// Nothing happens on an empty list. The clear label outside select mode sends code
				// 42. Otherwise a non-empty selection sends its indices under "deleteData" with
				// code 40, and an empty selection does nothing.
				if (adapter.getCount()>0){
					if (rightButton.getText().equals(getResources().getString(R.string.clear)) && !adapter.isSelectMode()){
						getListener().onDataUpdated(42, null);
					} else if (adapter.getSelectedPositions() != null && adapter.getSelectedPositions().size()>0) {
						Bundle bundle = new Bundle();
						bundle.putIntegerArrayList("deleteData", adapter.getSelectedPositions());
						getListener().onDataUpdated(40, bundle);
					}
				}
				break;
		}
	}

	@Override
	public void onResponse(JSONObject data) {
		// Both fields arrive as strings; a missing key or non-numeric value is caught and the
		// reply is dropped. For tag 32, result 200 starts parsing, and any other result still
		// posts message 4 so search is re-enabled.
		if (data == null) return;
		try {
			int tag = Integer.parseInt(data.getString("tag"));
			int result = Integer.parseInt(data.getString("result"));
			if (tag == 32 && (result == 200)) {
				task.execute(new ResponseParser(data));
			} else if (tag == 32){
				handler.sendEmptyMessage(4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showOrders(int operate, int uncommit, ArrayList<ModuleOrder> orders) {
		// Kept as the full list that search and `restoreList` return to, separate from what the
		// adapter currently shows.
		this.orders = orders;
		updateUncommitText(uncommit, orders.size());
		adapter = new LocalRecordAdapter(getActivity(), operate, orders);
		listView.setAdapter(adapter);
		if (adapter.getCount() > 0) {
			searchContainer.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		} else {
			searchContainer.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		}
	}

	private void updateUncommitText(int uncommit, int size) {
		// Hidden only when both counts are zero; INVISIBLE keeps its layout space.
		if (uncommit == 0 && size == 0) {
			uncommitText.setVisibility(View.INVISIBLE);
		} else {
			uncommitText.setVisibility(View.VISIBLE);
		}
		// Integer percentage of committed rows. For example, size 8 and uncommit 3 give (5*100)/8
		// = 62, so "62%". A size of 0 is answered with "100%" before any division.
		String commit = size == 0 ? "100%" : (size - uncommit) * 100 / size + "%";
		uncommitText.setText(getResources().getString(R.string.uncommit_left, uncommit, commit));
	}

	/**
	 * Runs on `task`'s thread; it touches the store directly but the list only through `handler`.
	 */
	private class ResponseParser implements Runnable{
		private JSONObject resultObject;
		ResponseParser(JSONObject resultObject){
			this.resultObject = resultObject;
		}
		@Override
		public void run() {
			JSONArray jsonArray;
			try {
				jsonArray = resultObject.getJSONArray("data");
				if (jsonArray != null && jsonArray.length() > 0) {
					JSONObject item;
					for (int i=0; i < jsonArray.length(); i++) {
						item = jsonArray.getJSONObject(i);
						// `getString` throws when "start_time" or "battery_level" is missing. That
						// ends the whole loop in the catch, keeps rows already inserted and skips
						// message 4.
						String startTime = item.getString("start_time");
						if (item.has("end_time")) {
							String endTime = item.getString("end_time");
							if (!TextUtils.isEmpty(endTime)) {
								// Replaces "T" with a space and drops "Z" so the text has the form
								// the mapping below receives; empty values are left untouched.
								item.put("end_time", endTime.replace("T", " ").replace("Z", ""));
							}
						}
						String batLevel = item.getString("battery_level");
						if (!TextUtils.isEmpty(startTime)) {
							String time_str= startTime.replace("T", " ");
							time_str= time_str.replace("Z","");
							item.put("start_time", time_str);
						}
						if (TextUtils.isEmpty(batLevel)){
							// An empty battery level is stored as 0.
							item.put("battery_level", 0);
						}
						ModuleOrder order = JSON.toJavaObject((JSON) JSON.parse(item.toString()), ModuleOrder.class);
						// Shifts the parsed start time by the application's timezone offset and
						// sets operate and commit_state to 1 before the insert.
						order.setStart_time(new Date(order.getStart_time().getTime() + IoTApplication.getTimezoneOffset()));
						order.setOperate(1);
						order.setCommit_state(1);
						long res = dao.insertOrder(order);
						// Only rows the store reports as inserted (res > 0) are added to the list.
						// The list itself is changed on the main thread, where the list view reads it.
						if (res > 0) {
							handler.obtainMessage(3, order).sendToTarget();
						}
					}
				}
				// Sent also for an empty array, so the UI is restored after every parse that
				// reaches this point.
				handler.sendEmptyMessage(4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each edit with text runs a store search and shows its results. Clearing the text shows
	 * `orders` again, or does nothing while `orders` is still null.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!TextUtils.isEmpty(s)) {
				ArrayList<ModuleOrder> results = dao.searchOrders(s.toString());
				adapter.setOrders(results);
			} else if (orders != null) {
				adapter.setOrders(orders);
			}
		}
	};

	/**
	 * Leaves select mode and shows the full list again. With no rows left it hides the right
	 * button and search bar.
	 */
	public void restoreList() {
		adapter.setSelectMode(false);
		adapter.setOrders(orders);
		if (orders.size() > 0) {
			rightButton.setText(R.string.clear);
		} else {
			rightButton.setVisibility(View.GONE);
			searchContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		loadOrders();
	}

	private void loadOrders() {
		// Search is disabled while the fetch runs; handler message 4, or -1 with arg1 32, enables
		// it again.
		if (searchContainer.getVisibility() == View.VISIBLE) {
			searchInput.setEnabled(false);
		}
		ModuleUser user = IoTApplication.getUser(getActivity());
		String url = "iot/order/get/orderinfo/";
		VolleyRequestUtil vr = VolleyRequestUtil.getInstance();
		// The "32" tag is the value onResponse() checks for in the response.
		vr.sendGet(getActivity(), url, "32", user.getUser_cookie(), this, this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; messages are dropped once
	 * the fragment has been collected.
	 */
	private static class RecordHandler extends Handler {
		WeakReference<LocalRecordFragment> fragmentRef;
		RecordHandler(LocalRecordFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LocalRecordFragment fragment = fragmentRef.get();
			if (fragment != null) {
				switch (msg.what) {
					case 3:
						// Appends to the adapter's current list, which is a search result list if
						// a search is showing.
						fragment.adapter.getOrders().add((ModuleOrder) msg.obj);
						fragment.adapter.notifyDataSetChanged();
						break;
					case -1:
						// Shows `msg.obj` as text. Tag 32 in arg1 also re-enables search.
						Toast.makeText(fragment.getActivity().getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
						if (32 == msg.arg1) {
							fragment.searchInput.setEnabled(true);
						}
						break;
					case 4:
						fragment.adapter.notifyDataSetChanged();
						fragment.searchInput.setEnabled(true);
						// Reveals the search bar and right button once rows exist; it never hides
						// them.
						if (fragment.adapter.getCount() > 0) {
							fragment.searchContainer.setVisibility(View.VISIBLE);
							fragment.rightButton.setVisibility(View.VISIBLE);
						}
						break;
				}
			}
		}
	}
}
