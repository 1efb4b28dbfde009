/*
 * Drives a multi-device shipment from form input to server registration, optionally talking to a
 * BLE service first to read and configure the device. Fragments hand data in through onDataUpdated
 * and onDataFailed. Tag 22 binds the service and starts the handshake, 317 checks a container's
 * status, 319 registers devices without Bluetooth, and 312 fetches goods profiles. Service replies
 * and request errors both land in ResultHandler, while server replies land in onResponse, keyed by
 * the request tag. One loading dialog covers each step. Dialog changes made while the activity is
 * stopped are recorded in dialogState and applied in onResume.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.adapter.FragmentAdapter;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.fragment.BaseFragment;
import com.galnenor.iot.lilly.fragment.SendMultipleShipFragment;
import com.galnenor.iot.lilly.fragment.SendMultipleTagFragment;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.lilly.widget.ViewPagerNotSlide;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMultipleActivity extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback,
		View.OnClickListener {

	private ImageView logoView;
	private TextView leftTitleView;
	private TextView shipTabView;
	private TextView tagTabView;
	private ViewPagerNotSlide viewPager;
	private SendMultipleShipFragment shipFragment;
	private SendMultipleTagFragment tagFragment;

	private FragmentManager fragmentManager;
	/**
	 * Besides receiving service replies, this handler times the connection through
	 * ConnectTimeoutTask and is emptied whenever -22 is sent.
	 */
	private ResultHandler handler;
	private ModuleUser user;
	/**
	 * Set when BleService binds and cleared on disconnect; sendToService drops messages while it
	 * is null.
	 */
	private Messenger serviceMessenger;
	/**
	 * Wraps handler and is attached as replyTo to every outgoing message, so the service's replies
	 * reach ResultHandler.
	 */
	private Messenger replyMessenger;

	private ServiceConnection serviceConnection;
	private CustomDialog dialog;
	/**
	 * Pending dialog action while paused: 1 means show on resume, -1 means dismiss on resume, 0
	 * means nothing pending.
	 */
	private int dialogState;
	/**
	 * True from onStop or onSaveInstanceState until onResume; dialog changes are deferred
	 * meanwhile because fragment transactions after the state is saved throw
	 * IllegalStateException.
	 */
	private boolean isPaused;
	/**
	 * Shared order fields for the current batch; openResultPage sets it to null, so a new batch
	 * must arrive through onDataUpdated before the next connect.
	 */
	private ModuleOrder baseOrder;
	/**
	 * Per-device items; entries whose local insert fails are removed before upload, so after an
	 * upload it holds only stored items.
	 */
	private ArrayList<ModuleOrder> orderItems;
	/**
	 * Passed to the result page only for type 1 (device registration), and cleared afterwards.
	 */
	private ArrayList<String> containerIds;
	/**
	 * Container id from the last status query, reused when MmcConfirmActivity is opened for
	 * request 317.
	 */
	private String mmcId;

	/**
	 * Holds the activity weakly so queued service replies and the 30-second timeout don't keep a
	 * destroyed activity alive; once it is gone every message is dropped.
	 */
	private static class ResultHandler extends Handler {

		private WeakReference<SendMultipleActivity> activityRef;

		ResultHandler(SendMultipleActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			SendMultipleActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Replies from the service drive the handshake in this order. 20 with arg2 22 asks for
			// 25. 25 carries the model number and asks for 24. 24 carries the software version and
			// either sends 23 or finishes with -22. 23 reports whether the settings were accepted.
			// Failures of 317, 312, 318 and 319 arrive through reportError.
			switch (msg.what) {
				case 20: // 连接状态返回
					// Only arg1 2 with arg2 22 moves the handshake on; other connection states are
					// ignored here, so the pending timeout ends such an attempt.
					if (msg.arg1 == 2) {
						if (msg.arg2 == 22) {
							Message modelRequest = new Message();
							modelRequest.what = 25;
							activity.sendToService(modelRequest);
							activity.dialog.setContent(
									activity.getResources().getString(R.string.bt_connecting));
						}
					}
					break;
				case 25: // 连接成功，填写订单部分信息
					String modelNum = msg.obj.toString();
					// Any model number containing "DA" is recorded as "MOT-U201"; all others are
					// stored unchanged.
					if (modelNum.contains("DA")) {
						modelNum = "MOT-U201";
					}
					activity.baseOrder.setModel_num(modelNum);
					Message versionRequest = new Message();
					versionRequest.what = 24;
					activity.sendToService(versionRequest);
					break;
				case 24: // 填写订单部分信息
					String softwareVer = msg.obj.toString();
					activity.baseOrder.setSoftware_ver(softwareVer);
					Message nextMessage = new Message();
					// Example: if getVersionDigits yields "210", softwareVerInt is 210 and the
					// settings write (23) follows; a value of 200 or less skips it, releases with
					// -22 and stores and uploads at once.
					int softwareVerInt = Integer.parseInt(AppUtils.getVersionDigits(softwareVer));
					if (softwareVerInt > 200) {
						int delayed = activity.baseOrder.getDelayed();
						// The record interval is doubled and cast to int, so 5 gives 10.
						int record = (int) (2 * activity.baseOrder.getRecord_interval());
						// delayed is divided by 5 before packing, so 30 becomes 6.
						byte[] params = buildCommandBytes(delayed / 5, record);
						Bundle bundle = new Bundle();
						bundle.putByteArray("value", params);
						nextMessage.what = 23;
						nextMessage.setData(bundle);
					} else {
						nextMessage.what = -22;
						removeExistingOrders(activity);
						uploadOrders(activity);
					}
					// Both branches send nextMessage; for -22, sendToService also empties the
					// handler, which cancels the connect timeout.
					activity.sendToService(nextMessage);
					break;
				case 23:
					// arg1 0 means the device accepted the settings; only then are orders stored,
					// uploaded and the link released. On any other value just the toast shows and
					// no -22 is sent, so the connection stays until the timeout task fires.
					if (msg.arg1 == 0) {
						removeExistingOrders(activity);
						uploadOrders(activity);
						Message releaseMessage = new Message();
						releaseMessage.what = -22;
						activity.sendToService(releaseMessage);
					} else {
						Toast.makeText(activity, R.string.set_value_failed,
								Toast.LENGTH_SHORT).show();
					}
					break;

				// 318 and 319 arrive through reportError when an upload fails; the result page
				// opens with isSucceed false, type 0 for orders and type 1 for devices.
				case 318:
					Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					activity.openResultPage(false, 0);
					break;

				case 319:
					Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					activity.openResultPage(false, 1);
					break;

				// Failures of the status query (317) and the profile fetch (312) only close the
				// dialog.
				case 317:
				case 312:
					Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					activity.dismissDialog();
					break;

				default:
					break;

			}
		}

		/**
		 * Runs after removeExistingOrders, so only items stored locally are sent. The activity is
		 * passed as both response listener and error callback, so the reply reaches onResponse and
		 * a failure reaches reportError. On JSONException no request is sent.
		 */
		private void uploadOrders(SendMultipleActivity activity) {
			try {
				SimpleDateFormat simpleDateFormat =
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The body is the serialized baseOrder with extra keys on top. Items contribute
				// only their number and recipient fields under "orders". Tag "318" routes the
				// reply to case 318 in onResponse().
				JSONObject orderObject = new JSONObject(JSON.toJSONString(activity.baseOrder));
				orderObject.put("goodType", activity.baseOrder.getGood_type());
				orderObject.put("first_point", activity.baseOrder.getConn_temp());
				orderObject.put("record_interval", activity.baseOrder.getRecord_interval());
				// The timezone offset is subtracted before formatting. The 317 reply in onResponse() adds
				// it back when it parses a server time.
				orderObject.put("start_time", simpleDateFormat.format(
						activity.baseOrder.getStart_time().getTime()
								- IoTApplication.getTimezoneOffset()));
				orderObject.put("OS", 2);
				JSONArray jsonArray = new JSONArray();
				Iterator<ModuleOrder> iterator = activity.orderItems.iterator();
				while (iterator.hasNext()) {
					JSONObject itemObject = new JSONObject();
					ModuleOrder item = iterator.next();
					itemObject.put("number", item.getNumber());
					itemObject.put("compand_address", item.getCompany_address());
					itemObject.put("client_id", item.getClient_id());
					itemObject.put("contact_id", item.getContact_id());
					itemObject.put("contact_number", item.getContact_number());
					jsonArray.put(itemObject);
				}
				orderObject.put("orders", jsonArray);
				IoTApplication.getDataCenter().sendPost(activity, "iot/order/register/orders/",
						"318", activity.user.getUser_cookie(),
						orderObject, activity, activity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * For each item, builds a copy of baseOrder carrying that item's number and recipient
		 * fields, stores it, and drops the item when insertOrder returns a negative value.
		 * Example: with three items and a second insert returning -1, two items remain for
		 * uploadOrders. filterExistingOrders copies the other way, from item to baseOrder fields.
		 */
		private void removeExistingOrders(SendMultipleActivity activity) {
			DatabaseManager dbManager = DatabaseManager.getInstance(activity);
			Iterator<ModuleOrder> iterator = activity.orderItems.iterator();
			while (iterator.hasNext()) {
				ModuleOrder next = iterator.next();
				ModuleOrder item = new ModuleOrder(activity.baseOrder);
				item.setNumber(next.getNumber());
				item.setClient_id(next.getClient_id());
				item.setCompany_address(next.getCompany_address());
				item.setContact_id(next.getContact_id());
				item.setContact_number(next.getContact_number());
				if (dbManager.insertOrder(item) < 0) { // 写入本地数据库失败的订单不再提交
					iterator.remove();
				}
			}
		}

		/**
		 * Packs each value as two hex digits followed by "00". Delayed 6 and record 10 give
		 * "06000a00", which AppUtils.hexToBytes converts. Each field stays two digits wide only
		 * for values 0 to 255.
		 */
		private byte[] buildCommandBytes(int delayed, int record) {
			StringBuilder commandSb = new StringBuilder();

			commandSb.append(String.format("%02x", delayed));
			commandSb.append("00");
			commandSb.append(String.format("%02x", record));
			commandSb.append("00");

			return AppUtils.hexToBytes(commandSb.toString());
		}

	}

	/**
	 * Posted by connectDevice with a 30-second delay; it runs unless an earlier -22 emptied the
	 * handler. It is an inner class so it can reach sendToService and dialog.
	 */
	private class ConnectTimeoutTask implements Runnable {

		private String timeoutMessage;

		ConnectTimeoutTask(String timeoutMessage) {
			this.timeoutMessage = timeoutMessage;
		}

		@Override
		public void run() {
			Message message = new Message();
			// Sending -22 releases the service connection and, through sendToService, clears any
			// other pending handler work.
			message.what = -22;
			sendToService(message);
			// The timeout text replaces the loading content only while the dialog is visible; its
			// button closes through dismissDialog, so a pause still defers the dismissal.
			if (dialog != null && dialog.isVisible()) {
				dialog.showSingleButton(timeoutMessage, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
			}
		}

	}

	/**
	 * When paused, records -1 for onResume. When not paused and no dialog exists, nothing changes.
	 */
	private void dismissDialog() {
		// activity不在前台时，等回到前台再销毁
		if (isPaused) {
			dialogState = -1;
		} else {
			if (dialog != null) {
				dialog.dismiss();
				dialogState = 0;
			}
		}
	}

	/**
	 * updateTabs reads the position back from user, and saving user keeps the chosen tab for the
	 * next launch.
	 */
	private void switchTab(int position) {
		user.setSend_tab_position(position);
		updateTabs();
		IoTApplication.saveUser(getApplicationContext(), user);
	}

	private void loadLogo() {
		// 加载logo
		String url = user.getUrl();
		if (!TextUtils.isEmpty(url)) {
			// Example: a URL ending in /logos/brand.png gives logoName "brand.png" and extension
			// ".png"; a name without a dot gives "" and is later saved as JPEG.
			String logoName = url.substring(url.lastIndexOf("/") + 1, url.length());
			final String extension = logoName.contains(".") ? logoName.substring(logoName.lastIndexOf(".")) : "";
			// The cache file is looked up by name, so each logo is downloaded once. onCreate and
			// onRequestPermissionsResult call this only once WRITE_EXTERNAL_STORAGE is granted.
			File logoDir = new File(Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "mmc_iot_lilly/.logo" + File.separator + ".nomedia");
			if (!logoDir.exists()) {
				logoDir.mkdirs();
			}

			final File logoFile = new File(logoDir, logoName);
			if (logoFile.exists()) {
				try {
					Bitmap logoBitmap = BitmapFactory.decodeStream(new FileInputStream(logoFile));
					showLogo(logoBitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// The downloaded bitmap is shown first, then written to the cache as PNG for a
				// .png name and JPEG otherwise, at quality 100.
				IoTApplication.getDataCenter().loadLogo(user.getUrl(), user.getUser_cookie(), new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap logoBitmap) {
						try {
							showLogo(logoBitmap);
							FileOutputStream outputStream = new FileOutputStream(logoFile);
							Bitmap.CompressFormat format;
							if (".png".equalsIgnoreCase(extension)) {
								format = Bitmap.CompressFormat.PNG;
							} else {
								format = Bitmap.CompressFormat.JPEG;
							}
							logoBitmap.compress(format, 100, outputStream);
							outputStream.flush();
							outputStream.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * The first call creates the connection and reply messenger and binds; connectDevice then runs
	 * from onServiceConnected, once serviceMessenger exists. Later calls reuse the binding and
	 * connect at once.
	 */
	private void bindBleService() {
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					serviceMessenger = new Messenger(iBinder);
					connectDevice();
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					serviceMessenger = null;
				}
			};
			replyMessenger = new Messenger(handler);
			Intent intent = new Intent(SendMultipleActivity.this, BleService.class);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			connectDevice();
		}
	}

	/**
	 * Index 0 is the ship form and 1 the tag form; updateTabs maps position 1 to the tag form and
	 * every other value to the ship form, so this order must match.
	 */
	private void initViewPager() {
		shipFragment = new SendMultipleShipFragment();
		tagFragment = new SendMultipleTagFragment();
		ArrayList<BaseFragment> fragments = new ArrayList<>();
		fragments.add(shipFragment);
		fragments.add(tagFragment);
		FragmentAdapter fragmentPageAdapter =
				new FragmentAdapter(fragmentManager, fragments);
		viewPager.setAdapter(fragmentPageAdapter);
		viewPager.setSlide(false); // 不支持滑动切换页面
		updateTabs();
	}

	/**
	 * Device registration with no Bluetooth handshake: one object holds the recipient fields, plus
	 * a "devices" array. It runs from restoreOrders through DelayedThreadPool.
	 */
	private void registerDevices(ModuleOrder baseOrder, ArrayList<ModuleOrder> orderItems) {
		try {
			SimpleDateFormat simpleDateFormat =
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject profileObject = new JSONObject();
			profileObject.put("number", baseOrder.getNumber());
			profileObject.put("company_address", baseOrder.getCompany_address());
			profileObject.put("client_id", baseOrder.getClient_id());
			profileObject.put("contact_id", baseOrder.getContact_id());
			profileObject.put("contact_number", baseOrder.getContact_number());
			profileObject.put("contact_number", baseOrder.getContact_number());
			profileObject.put("OS", 2);
			profileObject.put("send_coordinate", IoTApplication.getLocation());
			JSONArray jsonArray = new JSONArray();
			Iterator<ModuleOrder> iterator = orderItems.iterator();
			while (iterator.hasNext()) {
				ModuleOrder item = iterator.next();
				if (item.getTraynumber().startsWith("auto_container_id_")) {
					item.setTraynumber(null); // 尾箱号是自动生成的，就置为空
				}
			}
			// Only the devices whose local row was stored are uploaded.
			filterExistingOrders(baseOrder, orderItems);
			iterator = orderItems.iterator();
			while (iterator.hasNext()) {
				ModuleOrder item = iterator.next();
				// Unlike uploadOrders, each device is serialized whole, so all of its fields are
				// sent, with start_time shifted the same way.
				JSONObject itemObject = new JSONObject(JSON.toJSONString(item));
				itemObject.put("goodType", item.getGood_type());
				itemObject.put("first_point", item.getConn_temp());
				itemObject.put("record_interval", item.getRecord_interval());
				itemObject.put("start_time", simpleDateFormat.format(
						item.getStart_time().getTime() - IoTApplication.getTimezoneOffset()));
				jsonArray.put(itemObject);
			}
			profileObject.put("devices", jsonArray);
			// Tag "319" routes the reply to case 319 in onResponse() and any error to case 319 in
			// ResultHandler.
			IoTApplication.getDataCenter().sendPost(this, "iot/order/register/devices/",
					"319", user.getUser_cookie(), profileObject, this, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each item is copied with baseOrder's number and recipient fields and then stored; items
	 * whose insert returns a negative value are removed. restoreOrders passes this.orderItems, so
	 * the removal also shrinks the list later sent to the result page.
	 */
	private void filterExistingOrders(ModuleOrder baseOrder, ArrayList<ModuleOrder> orderItems) {
		DatabaseManager dbManager = DatabaseManager.getInstance(this);
		Iterator<ModuleOrder> iterator = orderItems.iterator();
		while (iterator.hasNext()) {
			ModuleOrder next = iterator.next();
			ModuleOrder item = new ModuleOrder(next);
			item.setNumber(baseOrder.getNumber());
			item.setClient_id(baseOrder.getClient_id());
			item.setCompany_address(baseOrder.getCompany_address());
			item.setContact_id(baseOrder.getContact_id());
			item.setContact_number(baseOrder.getContact_number());
			if (dbManager.insertOrder(item) < 0) { // 写入本地数据库失败的订单不再提交
				iterator.remove();
			}
		}
	}

	/**
	 * Every message carries replyMessenger. While unbound, messages are dropped silently; a
	 * RemoteException is only printed.
	 */
	private void sendToService(Message message) {
		if (serviceMessenger != null) {
			try {
				message.replyTo = replyMessenger;
				serviceMessenger.send(message);
				// -22 ends an exchange, so every pending callback and message on handler is
				// removed, including the timeout and any unhandled replies.
				if (message.what == -22) {
					handler.removeCallbacksAndMessages(null);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void showLogo(Bitmap logoBitmap) {
		if (logoBitmap != null) {
			logoView.setImageBitmap(logoBitmap);
			logoView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams) leftTitleView.getLayoutParams();
			// The company title moves from the parent's start to just after the logo.
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
			layoutParams.addRule(RelativeLayout.END_OF, R.id.iv_title_bar_start);
			leftTitleView.setLayoutParams(layoutParams);
		}
	}

	private void updateTabs() {
		int position = user.getSend_tab_position();
		if (position == 1) {
			viewPager.setCurrentItem(1);
			tagTabView.setTextColor(getResources().getColor(R.color.bg_reset_start_item_time));
			shipTabView.setTextColor(getResources().getColor(R.color.txt_color_hint));
			tagTabView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.drawable_selected_tab);
			shipTabView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			viewPager.setCurrentItem(0);
			shipTabView.setTextColor(getResources().getColor(R.color.bg_reset_start_item_time));
			tagTabView.setTextColor(getResources().getColor(R.color.txt_color_hint));
			shipTabView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.drawable_selected_tab);
			tagTabView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	/**
	 * Creates one CustomDialog and reuses it. If it is already added, its content is left as is.
	 * While paused, it only records 1 for onResume.
	 */
	private void showLoadingDialog() {
		if (dialog == null) {
			dialog = new CustomDialog();
		}
		if (isPaused) {
			dialogState = 1;
		} else {
			if (!dialog.isAdded()) {
				dialog.setLoading(true);
				dialog.setSingleButton(false);
				dialog.setContent(getResources().getString(R.string.str_doing));
				dialog.show(fragmentManager, "doing");
				dialogState = 0;
			}
		}
	}

	/**
	 * type 0 reports an order upload (318) and type 1 a device registration (319). The extras are
	 * set and startActivity is called before the lists and forms are reset, so the result page
	 * receives the batch while this screen gets ready for the next one.
	 */
	private void openResultPage(boolean isSucceed, int type) {
		Intent intent = new Intent(this, SenderResultActivity.class);
		intent.putExtra("baseOrder", baseOrder);
		intent.putExtra("orderItems", orderItems);
		intent.putExtra("type", type);
		intent.putExtra("unit_type", user.getTemperature_unit());
		intent.putExtra("isSucceed", isSucceed);
		if (type == 1) {
			intent.putStringArrayListExtra("containerIds", containerIds);
		}
		dismissDialog();
		startActivity(intent);
		// baseOrder stays null until onDataUpdated supplies a new batch.
		baseOrder = null;
		orderItems.clear();
		shipFragment.resetForm(false);
		tagFragment.resetForm();
		if (type == 1) {
			containerIds.clear();
		}
	}

	/**
	 * Requires baseOrder, set by onDataUpdated for tag 22. Sends 22 with the MAC and arms a 30,000
	 * ms timeout on handler.
	 */
	private void connectDevice() {
		showLoadingDialog();
		Message message = new Message();
		message.what = 22;
		message.obj = baseOrder.getMac();
		sendToService(message);
		handler.postDelayed(new ConnectTimeoutTask(
				getResources().getString(R.string.bt_connect_time_out)),
				30000L);
	}

	/**
	 * containerIds is replaced from the bundle even when the orders are missing; registration
	 * starts only if both baseOrder and orderItems are present.
	 */
	private void restoreOrders(Bundle resultBundle) {
		if (resultBundle != null) {
			ModuleOrder baseOrder = resultBundle.getParcelable("baseOrder");
			ArrayList<ModuleOrder> orderItems = resultBundle.getParcelableArrayList("orderItems");
			containerIds = resultBundle.getStringArrayList("containerIds");

			if (baseOrder != null && orderItems != null) {
				showLoadingDialog();
				this.baseOrder = baseOrder;
				this.orderItems = orderItems;
				(new DelayedThreadPool()).execute(new Runnable() {
					@Override
					public void run() {
						registerDevices(baseOrder, orderItems);
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_activity_send_multiple);

		logoView = findViewById(R.id.iv_title_bar_start);
		leftTitleView = findViewById(R.id.tv_title_bar_left);
		TextView centerTitleView = findViewById(R.id.tv_title_bar_center);
		ImageView rightTabImage = findViewById(R.id.iv_title_bar_end);
		shipTabView = findViewById(R.id.tv_tab_multi_ship);
		tagTabView = findViewById(R.id.tv_tab_multi_tag);
		viewPager = findViewById(R.id.fragment_container_vp);

		user = IoTApplication.getUser(this);
		leftTitleView.setText(user.getCompany());
		centerTitleView.setText(R.string.consignor);
		handler = new ResultHandler(this);
		fragmentManager = getSupportFragmentManager();
		// 为组件设置监听事件
		rightTabImage.setOnClickListener(this);
		shipTabView.setOnClickListener(this);
		tagTabView.setOnClickListener(this);
		// loadLogo also runs from onRequestPermissionsResult once request code 1 is granted.
		if (requestPermissionIfNeeded(1, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			loadLogo();
		}
		// Must follow the user lookup above, since updateTabs reads the tab position from user.
		initViewPager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the deferred action, so showLoadingDialog and dismissDialog act now
		// instead of deferring again.
		isPaused = false;
		if (dialogState == 1) { // 回到前台，显示弹窗
			showLoadingDialog();
		} else if (dialogState == -1) { // 回到前台，销毁弹窗
			dismissDialog();
		}
	}

	@Override
	public void onResponse(JSONObject result) {
		if (result != null) {
			try {
				String resultTag = result.getString("tag");
				if (TextUtils.isEmpty(resultTag)) {
					return;
				}
				int tag = Integer.parseInt(resultTag);
				int code = Integer.parseInt(result.getString("result"));
				switch (tag) {
					case 319:
						if (code == 0) {
							// The rows were stored with operate 1, as MmcConfirmActivity builds the items.
							baseOrder.setOperate(1);
							baseOrder.setCommit_state(1); // 提交成功
							JSONArray jsonArray = result.getJSONArray("data");
							// baseOrder is reused as a carrier: each entry overwrites mac and
							// order_id and is stored, so after the loop it holds the last entry's
							// values.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								baseOrder.setMac(object.getString("mac"));
								baseOrder.setOrder_id(object.getString("order_id"));
								DatabaseManager dbManager = DatabaseManager.getInstance(this);
								dbManager.updateCommitState(baseOrder);
							}
							openResultPage(true, 1);
						} else {
							openResultPage(false, 1);
						}
						break;
					case 318:
						if (code == 0) {
							baseOrder.setCommit_state(1); // 提交成功
							JSONArray jsonArray = result.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								// Same carrier pattern as 319, but with the number instead of the
								// mac.
								baseOrder.setNumber(object.getString("number"));
								baseOrder.setOrder_id(object.getString("order_id"));
								DatabaseManager dbManager = DatabaseManager.getInstance(this);
								dbManager.updateCommitState(baseOrder);
							}
							openResultPage(true, 0);
						} else {
							openResultPage(false, 0);
						}
						break;
					case 317:
						if (code == 0) { // 箱子没被使用
							dismissDialog();
							Intent intent = new Intent(SendMultipleActivity.this,
									MmcConfirmActivity.class);
							intent.putExtra("mmc_id", mmcId);
							// Request code 317 brings the confirmation back to onActivityResult.
							startActivityForResult(intent, tag);
						} else {
							SimpleDateFormat sdf =
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							long time = sdf.parse(result.getString("data")).getTime()
									+ IoTApplication.getTimezoneOffset();
							// 43,200,000 ms is 12 hours. A container in use longer than that gets
							// only a notice and a form reset; within 12 hours the user may confirm
							// and continue. Example: used 13 hours ago gives the notice.
							if (System.currentTimeMillis() - time > 43200000L) {
								if (dialog != null) {
									dialog.showSingleButton(getResources().getString(
											R.string.device_in_transit, sdf.format(time)),
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													dialog.dismiss();
													shipFragment.resetForm(true);
												}
											});
									dialog.setDialogTag("in_transit");
								}
							} else {
								if (dialog != null) {
									dialog.showDialog(getResources().getString(
											R.string.device_in_transit_title),
											getResources().getString(
													R.string.device_in_transit_confirm,
													sdf.format(time)));
									dialog.setCancelListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											shipFragment.resetForm(true);
										}
									});
									dialog.setConfirmListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											Intent intent = new Intent(SendMultipleActivity.this,
													MmcConfirmActivity.class);
											intent.putExtra("mmc_id", mmcId);
											startActivityForResult(intent, tag);
										}
									});
									dialog.setDialogTag("in_transit");
								}
							}
						}
						break;
					case 312:
						dismissDialog();
						if (code == 200) {
							String goodsTypeString = result.getJSONArray("data").toString();
							ArrayList<ModuleProfile> profiles =
									(ArrayList<ModuleProfile>) JSON.parseArray(goodsTypeString, ModuleProfile.class);
							if (profiles.size() == 1) { // 直接使用唯一的配置
								Bundle profileBundle = new Bundle();
								ModuleProfile profile = profiles.get(0);
								// For version 1 profiles, the limits come from type 0 triggers; if
								// several exist, the last one wins.
								if (profile.getVersion() == 1) {
									ArrayList<ModuleProfileTrigger> triggers =
											AppUtils.parseTriggers(profile.getContent());
									Iterator<ModuleProfileTrigger> iterator = triggers.iterator();
									while (iterator.hasNext()) {
										ModuleProfileTrigger trigger = iterator.next();
										if (trigger.getType() == 0) {
											profile.setLow_temperature(trigger.getTemp());
											profile.setHigh_temperature(trigger.getTemp_second());
										}
									}
								}
								profileBundle.putParcelable("currProfile", profile);
								shipFragment.onDataLoaded(tag, profileBundle);
							} else { // 选择商品类型
								// Reached for any count other than one, including zero; the chosen
								// profile returns through onActivityResult with code 312.
								Intent intent = new Intent(this, SelectGoodsTypeActivity.class);
								intent.putParcelableArrayListExtra("profiles", profiles);
								intent.putExtra("unit_type", user.getTemperature_unit());
								startActivityForResult(intent, tag);
							}
						} else {
							Toast.makeText(getApplicationContext(), R.string.toast_null_profile, Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// From here on, dialog changes are deferred until onResume.
		isPaused = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also set here, since dialog transactions after the state is saved would throw.
		isPaused = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only if bindBleService ever ran.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
	}

	@Override
	public void reportError(String tag, String value) {
		// The tag string becomes the message code, so only 317, 312, 318 and 319 lead anywhere
		// in ResultHandler, and other tags fall to default. Sending through the handler moves the
		// work to its thread.
		int key = Integer.parseInt(tag);
		Message message = new Message();
		message.what = key;
		message.obj = value;
		handler.sendMessage(message);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed 317 loads the order form and a confirmed 312 passes on the chosen profile; a
		// cancelled 317 resets the form, and a cancelled 312 does nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 317) {
				shipFragment.loadBaseOrder(data);
			} else if (requestCode == 312) {
				shipFragment.onDataLoaded(requestCode, data.getExtras());
			}
		} else if (requestCode == 317) {
			shipFragment.resetForm(true);
		}
	}

	@Override
	public void onDataUpdated(int tag, Bundle resultBundle) {
		super.onDataUpdated(tag, resultBundle);
		// Queries the status of the container with mmc_id sent as "mac"; the answer arrives in
		// onResponse case 317.
		if (tag == 317) {
			if (resultBundle != null) {
				try {
					showLoadingDialog();
					mmcId = resultBundle.getString("mmc_id");
					JSONObject param = new JSONObject();
					param.put("mac", mmcId);
					IoTApplication.getDataCenter().sendPost(this, "iot/order/get/devicestatus/", "" + tag,
							user.getUser_cookie(), param, this, this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (tag == 22) {
			// Tag 22 starts the Bluetooth path: the batch is replaced, then the service is bound
			// or reused to connect.
			baseOrder = resultBundle.getParcelable("baseOrder");
			orderItems = resultBundle.getParcelableArrayList("orderItems");
			bindBleService();
		} else if (tag == 319) {
			restoreOrders(resultBundle);
		}
	}

	@Override
	public void onDataFailed(int tag, Bundle resultBundle) {
		super.onDataFailed(tag, resultBundle);
		// A 312 failure from the fragment triggers a GET of the account's profiles, answered in
		// onResponse case 312.
		if (tag == 312) {
			showLoadingDialog();
			IoTApplication.getDataCenter().sendGet(this,
					"iot/account/get/device/profiles/", "" + tag,
					user.getUser_cookie(), this, this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults, as for a cancelled request, is ignored.
		if (requestCode == 1 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadLogo();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_title_bar_end:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.tv_tab_multi_ship:
				switchTab(0);
				break;
			case R.id.tv_tab_multi_tag:
				switchTab(1);
				break;
			// Closes the dialog directly, without dismissDialog's pause check.
			case R.id.btn_cancel_dialog:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
		}
	}

}
