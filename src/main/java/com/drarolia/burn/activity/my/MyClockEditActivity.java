/*
 * An Android screen that creates or edits a sports alarm Clock. It fills its form from a Clock
 * passed in the intent extras. The user picks the time in a TimePickerDialog, the temperature
 * range, weather and pm value on wheel panels, and the repeat cycles on a separate activity that
 * returns a result. On save, the field texts are copied into the Clock and written to the database
 * on a background thread. After that, the shared list held by Clock is updated, all alarms are
 * rebuilt from it, and the screen finishes with a result.
 */
package com.drarolia.burn.activity.my;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.activity.my.clock.AlarmManagerUtil;
import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyClockEditActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Set while a background save is running so that a second tap on save is ignored; it is
	 * cleared in onPostExecute.
	 */
	boolean ispost = false;
	/**
	 * Stays true unless the intent carries a Clock with a non-null id; saveClock uses it to choose
	 * between appending the clock and replacing it in the shared list.
	 */
	boolean isAdd = true;
	TextView topbar_save, topbar_title;
	LinearLayout topbar_back;
	WheelView wheel_temperature_min, wheel_skycon, wheel_pm, wheel_temperature_max;
	TextView tv_save_temperature, tv_save_skycon, tv_save_pm;
	LinearLayout lin_pm, lin_skycon, lin_temperature;
	EditText edt_clock_pm, edt_clock_skycon, edt_clock_time, edt_clock_cycles, edt_clock_temperature;
	// 时间Dialog
	private TimePickerDialog timePickerDialog;
	// 选择的时间
	int timeHour, timeMinute = 0;
	/**
	 * cycles holds the raw cycle string that is saved, because the cycles field only shows its
	 * formatted text. The other four hold wheel picks, but save reads pm, skycon and temperature
	 * from the EditText texts.
	 */
	String cycles = "", temperature_min = "", temperature_max = "", skycon = "", pm = "";
	View topView;
	Clock clock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_edit);
		topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
		topbar_title = (TextView) findViewById(R.id.topbar_title);
		topbar_save = (TextView) findViewById(R.id.topbar_save);
		tv_save_temperature = (TextView) findViewById(R.id.tv_save_temperature);
		tv_save_skycon = (TextView) findViewById(R.id.tv_save_skycon);
		tv_save_pm = (TextView) findViewById(R.id.tv_save_pm);
		wheel_temperature_min = (WheelView) findViewById(R.id.wheel_temperature_min);
		wheel_temperature_max = (WheelView) findViewById(R.id.wheel_temperature_max);
		wheel_skycon = (WheelView) findViewById(R.id.wheel_skycon);
		wheel_pm = (WheelView) findViewById(R.id.wheel_pm);
		edt_clock_pm = (EditText) findViewById(R.id.edt_clock_pm);
		edt_clock_skycon = (EditText) findViewById(R.id.edt_clock_skycon);
		edt_clock_time = (EditText) findViewById(R.id.edt_clock_time);
		edt_clock_cycles = (EditText) findViewById(R.id.edt_clock_cycles);
		edt_clock_temperature = (EditText) findViewById(R.id.edt_clock_temperature);
		lin_temperature = (LinearLayout) findViewById(R.id.lin_temperature);
		lin_skycon = (LinearLayout) findViewById(R.id.lin_skycon);
		lin_pm = (LinearLayout) findViewById(R.id.lin_pm);
		topbar_title.setText("设置运动闹钟");
		topbar_back.setOnClickListener(this);
		topbar_save.setOnClickListener(this);
		tv_save_temperature.setOnClickListener(this);
		tv_save_skycon.setOnClickListener(this);
		tv_save_pm.setOnClickListener(this);
		edt_clock_time.setOnClickListener(this);
		edt_clock_pm.setOnClickListener(this);
		edt_clock_skycon.setOnClickListener(this);
		edt_clock_cycles.setOnClickListener(this);
		edt_clock_temperature.setOnClickListener(this);
		topbar_save.setVisibility(View.VISIBLE);
		Bundle bundle = getIntent().getExtras();
		// A passed Clock without an id is treated as new: a fresh Clock replaces it, so none of
		// its values reach the form.
		if (bundle != null && bundle.getSerializable("obj") != null) {
			clock = (Clock) bundle.getSerializable("obj");
			if (clock != null && clock.getId() != null) {
				isAdd = false;
			} else {
				clock = new Clock();
			}
		} else {
			clock = new Clock();
		}
		// Only existing clocks prefill the form. A time like "07:05" is split so the picker can
		// reopen at 7:05. Without exactly one colon, the hour and minute stay 0, but the text is
		// still shown.
		if (clock.getId() != null) {
			if (clock.getTime() != null) {
				String[] times = clock.getTime().split(":");
				if (times.length == 2) {
					timeHour = Integer.parseInt(times[0]);
					timeMinute = Integer.parseInt(times[1]);
				}
				edt_clock_time.setText(clock.getTime());
			}
			// Cycles containing "null" are skipped, which leaves both the field and cycles empty.
			if (clock.getCycles() != null && !clock.getCycles().contains("null")) {
				edt_clock_cycles.setText(Waiter.getcycles(clock.getCycles()));
				cycles = clock.getCycles();
			}
			if (clock.getTemperature() != null) {
				edt_clock_temperature.setText(clock.getTemperature());
			}
			if (clock.getSkycon() != null) {
				edt_clock_skycon.setText(clock.getSkycon());
			}
			if (clock.getPm() != null) {
				edt_clock_pm.setText(clock.getPm());
			}

		}
		// The dialog is built once, in 24-hour mode, starting at 0:00; showDialog moves it to the
		// stored time.
		timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				timeHour = hourOfDay;
				timeMinute = minute;
				// Hour and minute are zero-padded, so 7 and 5 give "07:05", the same form that
				// onCreate splits on ":".
				String s = timeHour + "";
				if (timeHour < 10) {
					s = "0" + timeHour;
				}
				if (minute < 10) {
					edt_clock_time.setText(s + ":0" + minute);
				} else {
					edt_clock_time.setText(s + ":" + minute);
				}
			}
		}, 0, 0, true);
		initWheels();
	}

	private void initWheels() {
		lists = new ArrayList<String>();
		// This builds 50 entries from -10℃ to 39℃, so index i means i-10 degrees; select(20)
		// starts the wheel at 10℃.
		for (int i = -10; i < 40; i++) {
			lists.add(i + "℃");
		}
		wheel_temperature_min.lists(lists).fontSize(35).showCount(5).selectTip("低温").select(20).listener(new WheelView.OnWheelViewItemSelectListener() {
			@Override
			public void onItemSelect(int position) {
				temperature_min = lists.get(position);
			}
		}).build();
		// This list holds the same values as the min list, so indexes from both wheels compare as
		// temperatures.
		lists_max = new ArrayList<String>();
		for (int i = -10; i < 40; i++) {
			lists_max.add(i + "℃");
		}
		wheel_temperature_max.lists(lists_max).fontSize(35).showCount(5).selectTip("高温").select(20).listener(new WheelView.OnWheelViewItemSelectListener() {
			@Override
			public void onItemSelect(int position) {
				temperature_max = lists_max.get(position);
			}
		}).build();
		lists_skycon = new ArrayList<String>();
		lists_skycon.add("晴");
		lists_skycon.add("阴");
		lists_skycon.add("多云");
		lists_skycon.add("雨");
		lists_skycon.add("雪");
		// The skycon and pm wheels both start at their first entry.
		wheel_skycon.lists(lists_skycon).fontSize(35).showCount(5).selectTip("").select(0).listener(new WheelView.OnWheelViewItemSelectListener() {
			@Override
			public void onItemSelect(int position) {
				skycon = lists_skycon.get(position);
			}
		}).build();
		lists_pm = new ArrayList<String>();
		lists_pm.add("60");
		lists_pm.add("70");
		lists_pm.add("80");
		lists_pm.add("90");
		lists_pm.add("100");
		lists_pm.add("110");
		wheel_pm.lists(lists_pm).fontSize(35).showCount(5).selectTip("").select(0).listener(new WheelView.OnWheelViewItemSelectListener() {
			@Override
			public void onItemSelect(int position) {
				pm = lists_pm.get(position);
			}
		}).build();
	}

	/**
	 * These lists are filled in initWheels, and the listeners and panel save handlers index them
	 * by wheel position.
	 */
	List<String> lists, lists_max, lists_pm, lists_skycon;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		case R.id.topbar_save:
			// The clock is saved only when Waiter.CheckEditText accepts both the cycles field and
			// the time field; otherwise an error alert is shown.
			if (Waiter.CheckEditText(edt_clock_cycles) && Waiter.CheckEditText(edt_clock_time)) {
				// A new clock gets a 32-character lowercase hex id (a UUID without dashes), a
				// create time and status "1"; an edited clock keeps the values it already has.
				if (clock.getId() == null) {
					clock.setId(UUID.randomUUID().toString().replace("-", "").toLowerCase());
					clock.setCreateTime(System.currentTimeMillis());
					clock.setStatus("1");
				}
				clock.setTime(edt_clock_time.getText().toString());
				clock.setCycles(cycles);
				clock.setPm(edt_clock_pm.getText().toString());
				clock.setSkycon(edt_clock_skycon.getText().toString());
				clock.setTemperature(edt_clock_temperature.getText().toString());
				clock.setUpdateTime(System.currentTimeMillis());
				saveClock();
			} else {
				Waiter.alertErrorMessage("信息不全", this);
			}
			break;
		case R.id.tv_save_temperature:
			// Indexes are compared directly because both lists map an index to the same
			// temperature. For example, min index 25 (15℃) against max index 20 (10℃) is rejected
			// and the panel stays open.
			int temperature_min_index = wheel_temperature_min.getSelectItem();
			int temperature_max_index = wheel_temperature_max.getSelectItem();
			temperature_min = lists.get(temperature_min_index);
			temperature_max = lists_max.get(temperature_max_index);
			if (temperature_min_index > temperature_max_index) {
				Waiter.alertErrorMessage("最低温不能高于最高温", getApplicationContext());
				return;
			}
			lin_temperature.setVisibility(View.GONE);
			// The ℃ of the minimum is swapped for a tilde, so 10℃ and 25℃ become "10～25℃".
			edt_clock_temperature.setText(temperature_min.replace("℃", "～") + temperature_max);
			break;
		case R.id.tv_save_skycon:
			lin_skycon.setVisibility(View.GONE);
			int index = wheel_skycon.getSelectItem();
			skycon = lists_skycon.get(index);
			edt_clock_skycon.setText(skycon);
			break;
		case R.id.tv_save_pm:
			lin_pm.setVisibility(View.GONE);
			int index_pm = wheel_pm.getSelectItem();
			pm = lists_pm.get(index_pm);
			edt_clock_pm.setText(pm);
			break;
		case R.id.edt_clock_time:
			showDialog();
			break;
		case R.id.edt_clock_pm:
			// All panels are hidden first so that only one wheel panel shows at a time.
			initLin();
			lin_pm.setVisibility(View.VISIBLE);
			break;
		case R.id.edt_clock_skycon:
			initLin();
			lin_skycon.setVisibility(View.VISIBLE);
			break;
		case R.id.edt_clock_temperature:
			initLin();
			lin_temperature.setVisibility(View.VISIBLE);
			break;
		case R.id.edt_clock_cycles:
			// Request code 1 is the one onActivityResult handles; the current cycles are passed as
			// the "cycles" extra when they are present.
			Intent intent = new Intent(this, MyClockCyclesActivity.class);
			if (clock.getCycles() != null) {
				intent.putExtra("cycles", clock.getCycles());
			}
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	private void initLin() {
		lin_pm.setVisibility(View.GONE);
		lin_temperature.setVisibility(View.GONE);
		lin_skycon.setVisibility(View.GONE);
	}

	protected void showDialog() {
		// Nothing is shown once the activity is finishing.
		if (getApplicationContext() == null || isFinishing()) {
			return;
		}
		if (timePickerDialog != null && !timePickerDialog.isShowing()) {
			// When both are 0 (midnight or never set), updateTime is skipped and the dialog keeps
			// its last time, which starts at 0:00.
			if (timeHour > 0 || timeMinute > 0) {
				timePickerDialog.updateTime(timeHour, timeMinute);
			}
			timePickerDialog.show();
		}
	}

	public void saveClock() {
		if (ispost) {
			return;
		}
		ispost = true;
		new AsyncTask<Void, Void, Integer>() {
			protected Integer doInBackground(Void... arg0) {
				// The database write runs off the UI thread, and its boolean result is mapped to 0
				// for success and -1 for failure.
				boolean result = new DBHelper(getApplicationContext()).clockToSql(clock);
				if (result) {
					return 0;
				} else {
					return -1;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				ispost = false;
				// On failure, only ispost is cleared and the screen stays open for another try.
				if (result == 0) {
					ArrayList<Clock> clocks = Clock.getClocks();
					if (clocks == null) {
						clocks = new ArrayList<>();
					}
					// A new clock is appended. An edited clock replaces the first entry with the
					// same id, and if none matches, the list is left unchanged.
					if (isAdd) {
						clocks.add(clock);
					} else {
						if (clocks.size() > 0) {
							for (int i = 0; i < clocks.size(); i++) {
								if (clocks.get(i).getId().equals(clock.getId())) {
									clocks.set(i, clock);
									break;
								}
							}
						}
					}
					Clock.setClocks(clocks);
					// Alarms are cleared and then registered again from the whole updated list, in
					// that order.
					AlarmManagerUtil.clearAlarm(MyClockEditActivity.this);
					AlarmManagerUtil.initAlarm(clocks, MyClockEditActivity.this);
					Intent intent = new Intent(MyClockEditActivity.this, MyClockListActivity.class);
					// The result code is 0, with an intent aimed at MyClockListActivity.
					setResult(0, intent);
					finish();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The method returns when there is no result data, for example when the cycles screen
		// closes without setting a result.
		if (data == null || data.equals("")) {
			return;
		}
		if (requestCode == 1) {
			// The returned cycles update both the pending cycles value and the Clock, and the
			// field shows them formatted by Waiter.getcycles.
			cycles = data.getStringExtra("cycles");
			clock.setCycles(cycles);
			edt_clock_cycles.setText(Waiter.getcycles(cycles));
			return;
		}
	}
}
