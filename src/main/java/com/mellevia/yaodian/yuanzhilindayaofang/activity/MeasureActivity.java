/*
 * Records a member's blood pressure and heart rate, either from a Bluetooth meter run through
 * TonzeHelper or by manual entry, and posts each result to a server. Meter callbacks do not touch
 * views; each one is wrapped in a Message for mHandler. Its codes 2, 3, 4, 5, 7 and 8 carry the
 * match result, connect result, live pressure, final reading, battery level and error. Final
 * readings go through postMeasureResult to MEASUREMENTS_URL and manual ones to SAVE_URL, and a
 * success opens WebViewActivity. The flags isConnection, needShowDialog, firstComing and isShowing
 * are shared by the callbacks, the handler and the dialog buttons.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevia.yaodian.yuanzhilindayaofang.R;
import com.mellevia.yaodian.yuanzhilindayaofang.bluetooth.MeterProcessData;
import com.mellevia.yaodian.yuanzhilindayaofang.bluetooth.MeterResultData;
import com.mellevia.yaodian.yuanzhilindayaofang.bluetooth.TonzeHelper;
import com.mellevia.yaodian.yuanzhilindayaofang.utils.Constant;
import com.mellevia.yaodian.yuanzhilindayaofang.utils.PrefUtils;
import com.mellevia.yaodian.yuanzhilindayaofang.utils.Utils;
import com.mellevia.yaodian.yuanzhilindayaofang.view.RoundProgressBarWidthNumber;
import com.mellevia.yaodian.yuanzhilindayaofang.view.loadingView.ProgressDialog;
import com.mellevia.yaodian.yuanzhilindayaofang.view.picker.DateTimePicker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zhy.autolayout.AutoLayoutActivity;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureActivity extends AutoLayoutActivity implements View.OnClickListener {

    /**
     * Ring that shows the live cuff pressure during an automatic reading; onCreate sets its max to
     * 300, so a pressure value is drawn directly as a share of 300.
     */
    private RoundProgressBarWidthNumber progress;
    private TextView tv_auto_measure, tv_manual_measure, tv_time, tv_power;
    private LinearLayout ll_manual, ll_auto;
    private TonzeHelper tonzeHelper;
    private TextView tv_state;
    /**
     * Member id from the launching Intent; when null, requests send the stored cookie instead of a
     * member_id parameter.
     */
    private String member_id, curTime;
    private EditText et_bph, et_bpl, et_hr;
    /**
     * Set only by the save branch of onClick from the manual fields; the automatic path passes its
     * values straight to postMeasureResult.
     */
    private int high_pressure, low_pressure, heart_rate;
    /**
     * True until the first pressure sample of a connection arrives; that sample triggers one
     * battery request, and a disconnect sets it back to true so the next connection asks again.
     */
    private boolean firstComing = true;
    /**
     * Must be true, with the automatic panel visible, for a match result of 2 to open the tip
     * dialog; a successful connect sets it to true.
     */
    private boolean needShowDialog = true;
    /**
     * Loading dialog, created only for manual saves; both response handlers dismiss it if it is
     * showing.
     */
    private ProgressDialog hud;
    /**
     * The error dialog opened by message 8; it is closed by its button or by a disconnect.
     */
    private Dialog errorDialog;
    /**
     * Stops a second error dialog from stacking on the first; cleared by the error dialog's button
     * or by a disconnect.
     */
    private boolean isShowing;
    /**
     * Set from the connect result; while true, choosing automatic mode starts no new scan.
     */
    private boolean isConnection;
    private String check_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure);
        // The "id" extra may be absent, leaving member_id null, which makes postMeasureResult
        // authenticate by cookie.
        member_id = getIntent().getStringExtra("id");

        tv_auto_measure = findViewById(R.id.tv_auto_measure);
        progress = findViewById(R.id.progress);
        // A scale of 300 lets the pressure values of message 4 be drawn as they come, without
        // conversion.
        progress.setMax(300);
        findViewById(R.id.ibtn_about).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_record).setOnClickListener(this);
        findViewById(R.id.btn_start_measure).setOnClickListener(this);
        findViewById(R.id.btn_save_record).setOnClickListener(this);
        tv_time = findViewById(R.id.tv_time);
        tv_time.setOnClickListener(this);
        tv_state = findViewById(R.id.tv_state);
        tv_power = findViewById(R.id.tv_power);
        tv_auto_measure.setOnClickListener(this);
        tv_manual_measure = findViewById(R.id.tv_manual_measure);
        tv_manual_measure.setOnClickListener(this);
        et_bph = findViewById(R.id.et_bph);
        et_bpl = findViewById(R.id.et_bpl);
        et_hr = findViewById(R.id.et_hr);
        ll_manual = findViewById(R.id.ll_manual);
        ll_auto = findViewById(R.id.ll_auto);
        et_bph.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit. A value above 280, or exactly 0, is cleared with a long
                // toast: typing 2, 9, 0 keeps 29 but clears 290. Clearing re-enters this watcher
                // with empty text, which the isEmpty check lets through.
                String s = editable.toString();
                if (!TextUtils.isEmpty(s)) {
                    if (Integer.parseInt(s) > 280) {
                        Toast.makeText(MeasureActivity.this, "高压值不得超过280", Toast.LENGTH_LONG).show();
                        et_bph.setText("");
                    } else if (Integer.parseInt(s) == 0) {
                        Toast.makeText(MeasureActivity.this, "高压值必须大于0", Toast.LENGTH_LONG).show();
                        et_bph.setText("");
                    }
                }
            }
        });
        et_bpl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the systolic field: values above 280, or exactly 0, are cleared.
                String s = editable.toString();
                if (!TextUtils.isEmpty(s)) {
                    if (Integer.parseInt(s) > 280) {
                        Toast.makeText(MeasureActivity.this, "低压值不得超过280", Toast.LENGTH_LONG).show();
                        et_bpl.setText("");
                    } else if (Integer.parseInt(s) == 0) {
                        Toast.makeText(MeasureActivity.this, "低压值必须大于0", Toast.LENGTH_LONG).show();
                        et_bpl.setText("");
                    }
                }
            }
        });
        et_hr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Heart rate has a ceiling of 160: 17 is kept, but the next digit making 170
                // clears the field; 0 is also cleared.
                String s = editable.toString();
                if (!TextUtils.isEmpty(s)) {
                    if (Integer.parseInt(s) > 160) {
                        Toast.makeText(MeasureActivity.this, "心率不得超过160", Toast.LENGTH_LONG).show();
                        et_hr.setText("");
                    } else if (Integer.parseInt(s) == 0) {
                        Toast.makeText(MeasureActivity.this, "心率必须大于0", Toast.LENGTH_LONG).show();
                        et_hr.setText("");
                    }
                }
            }
        });
//........................................................蓝牙.......................................................
        tonzeHelper = new TonzeHelper(this, new TonzeHelper.ITonzeBLEListener() {
            @Override
            public void notSupportBLE() {

            }

            @Override
            public void notFoundDevices() {
                Log.e("notFoundDevices", "没找到设备！");
            }

            @Override
            public void startScan() {
            }

            // Forwards the match code as message 2; mHandler acts only on code 2.
            @Override
            public void matchResult(int result) {
                Message msg = Message.obtain();
                msg.what = 2;
                msg.arg1 = result;
                mHandler.sendMessage(msg);
            }

            // Success is encoded as arg1 1 or 0 for message 3.
            @Override
            public void connectResult(boolean success) {
                Message msg = Message.obtain();
                msg.what = 3;
                msg.arg1 = success ? 1 : 0;
                mHandler.sendMessage(msg);
            }

            @Override
            public void powerValue(int value) {
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = value;
                mHandler.sendMessage(msg);
            }

            // Each pressure sample becomes message 4. The first sample after a connection also
            // requests the battery level, whose reply returns through powerValue as message 7.
            @Override
            public void meterProcessData(MeterProcessData processData) {
                if (firstComing) {
                    tonzeHelper.getPower();
                    firstComing = false;
                }
                Message msg = Message.obtain();
                msg.what = 4;
                Bundle bundle = new Bundle();
                bundle.putInt("data", processData.getPressureValue());
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

            // A finished reading becomes message 5 with the three values and heartrate_range. That
            // flag is 0 when the meter reports a heart rate and 1 when it does not.
            @Override
            public void meterResultData(MeterResultData resultData) {
                Message msg = Message.obtain();
                msg.what = 5;
                Bundle bundle = new Bundle();
                bundle.putInt("high_pressure", resultData.getHighPressure());
                bundle.putInt("low_pressure", resultData.getLowPressure());
                bundle.putInt("heart_rate", resultData.getHeartRate());
                if (resultData.isHasHeartRate()) {
                    bundle.putInt("heartrate_range", 0);
                } else {
                    bundle.putInt("heartrate_range", 1);
                }
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

            // Errors are logged, and the empty message 8 resets the ring and opens the error
            // dialog.
            @Override
            public void meterErrorData(String errorMsg) {
                Log.e("meterErrorData", errorMsg);
                mHandler.sendEmptyMessage(8);
            }

            @Override
            public void meterOtherData(String otherData) {
                Log.e("meterOtherData", otherData);
            }

            @Override
            public void meterClose() {

            }
        });
        // Starts Bluetooth through the helper with the listener above; scanning is started
        // separately, by the automatic tab and after a failed connect.
        tonzeHelper.initBluetooth();

    }

    /**
     * Built with the no-argument constructor while the activity is created, so it runs on that
     * thread's Looper and its cases may update views.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Log.e("showTipDialog", "" + msg.arg1);
                    // Only match code 2 shows the tip dialog, with the layout's own text (null)
                    // and only in automatic mode. Its button then rescans for 4000 ms after a 2000
                    // ms delay.
                    if (msg.arg1 == 2) {
                        if (needShowDialog && ll_auto.getVisibility() == View.VISIBLE) {
                            showTipDialog(null);
                        }
                    }
                    break;
                case 3:
                    // Every connect result ends the running scan before success or failure is
                    // handled.
                    tonzeHelper.stopScanLeDevice();
                    if (msg.arg1 == 1) {
                        Log.e("Connection", "来了");
                        tv_state.setText("已连接");
                        isConnection = true;
                        needShowDialog = true;
                    } else {
                        Log.e("断开", "这里1" + needShowDialog);
                        // On a failed connect or a disconnect, a 5000 ms scan is posted after 1000
                        // ms and an open error dialog is closed. The ring, battery text and flags
                        // are also reset, so the next connection starts fresh, including a new
                        // battery request.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tonzeHelper.scanLeDevice(5000);
                            }
                        }, 1000);
                        if (isShowing) {
                            isShowing = false;
                            errorDialog.dismiss();
                            errorDialog.cancel();
                        }
                        progress.setProgress(0);
                        tv_power.setText("");
                        firstComing = true;
                        isConnection = false;
                        tv_state.setText("正在连接中...");
                    }

                    break;
                case 4:
                    int value = msg.getData().getInt("data");
                    // The value goes onto the 0–300 ring unchanged; a pressure of 150 fills half
                    // of it.
                    progress.setProgress(value);
                    break;
                case 5:
                    int high_pressure = msg.getData().getInt("high_pressure");
                    int low_pressure = msg.getData().getInt("low_pressure");
                    int heart_rate = msg.getData().getInt("heart_rate");
                    int heartrate_range = msg.getData().getInt("heartrate_range");
                    Log.e("high_pressure", high_pressure + "    " + low_pressure + "    " + heart_rate + "      " + heartrate_range);
                    // Automatic results are posted at once to MEASUREMENTS_URL with no check_date;
                    // postMeasureResult adds device_type 1 and keeps the heartrate_range flag.
                    postMeasureResult(true, Constant.MEASUREMENTS_URL, high_pressure, low_pressure, heart_rate, heartrate_range, null);
                    break;
                case 7:
                    // Shown as a percentage, so 85 becomes "85%".
                    tv_power.setText(msg.arg1 + "%");
                    break;
                case 8:
                    progress.setProgress(0);
                    // Repeated errors open only one dialog until its button clears isShowing.
                    if (!isShowing) {
                        errorDialog = showTipDialog("错误，请重新测量！");
                        isShowing = true;
                    }

                    break;
            }

        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        } else if (view.getId() == R.id.ibtn_about) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("prePage", 1);
            startActivity(intent);
        } else if (view.getId() == R.id.tv_record) {
            Intent intent = new Intent(this, WebViewActivity.class);
            if (member_id != null) {
                intent.putExtra("member_id", member_id);
            }
            intent.putExtra("prePage", 3);
            startActivityForResult(intent, 7);
        } else if (view.getId() == R.id.tv_auto_measure) {
            // Automatic mode disables its own tab, shows the meter panel and scans for 5000 ms
            // unless already connected.
            tv_auto_measure.setEnabled(false);
            tv_manual_measure.setEnabled(true);
            ll_manual.setVisibility(View.GONE);
            ll_auto.setVisibility(View.VISIBLE);
            if (!isConnection) {
                tonzeHelper.scanLeDevice(5000);
            }

        } else if (view.getId() == R.id.tv_manual_measure) {
            tv_auto_measure.setEnabled(true);
            tv_manual_measure.setEnabled(false);
            ll_manual.setVisibility(View.VISIBLE);
            ll_auto.setVisibility(View.GONE);
            // Manual mode fills the time field with the current time as "yyyy-MM-dd HH:mm"; that
            // text later becomes check_date.
            curTime = Utils.getCurrentTime("yyyy-MM-dd HH:mm");
            tv_time.setText(curTime);

        } else if (view.getId() == R.id.btn_start_measure) {
            // Asks the meter to start a reading and zeroes the ring; progress then arrives as
            // message 4.
            tonzeHelper.startMeter();
            progress.setProgress(0);

        } else if (view.getId() == R.id.tv_time) {
            Calendar calendar = Calendar.getInstance();
            // The picker allows years 2000 to 2050.
            DateTimePicker picker = new DateTimePicker(this, 3);
            picker.setRange(2000, 2050);
            // Calendar months count from 0, hence the +1; for example, March gives 2 + 1 = 3.
            // Calendar.HOUR_OF_DAY is the 24-hour field (0–23) that the picker and tv_time
            // use.
            picker.setSelectedItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
            picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                @Override
                public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                    // The parts are joined as "year-month-day hour:minute", matching the
                    // "yyyy-MM-dd HH:mm" format that manual mode starts with.
                    tv_time.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute);
                }
            });
            picker.show();
        } else if (view.getId() == R.id.btn_save_record) {
            // Fields are checked in order: systolic, diastolic, heart rate. The first empty one
            // shows its toast and stops the save, but values parsed before it stay in the fields.
            String bph = et_bph.getText().toString();
            if (TextUtils.isEmpty(bph)) {
                Toast.makeText(this, "高压值不能为空", Toast.LENGTH_SHORT).show();
                return;
            } else {
                high_pressure = Integer.parseInt(bph);
            }
            String bpl = et_bpl.getText().toString();
            if (TextUtils.isEmpty(bpl)) {
                Toast.makeText(this, "低压值不能为空", Toast.LENGTH_SHORT).show();
                return;
            } else {
                low_pressure = Integer.parseInt(bpl);
            }
            String hr = et_hr.getText().toString();
            if (TextUtils.isEmpty(hr)) {
                Toast.makeText(this, "心率值不能为空", Toast.LENGTH_SHORT).show();
                return;
            } else {
                heart_rate = Integer.parseInt(hr);
            }
            check_date = tv_time.getText().toString();
            // Manual saves go to SAVE_URL with heartrate_range -1, which postMeasureResult leaves
            // out, and with the time text as check_date.
            postMeasureResult(false, Constant.SAVE_URL, high_pressure, low_pressure, heart_rate, -1, check_date);
        }
    }

    /**
     * Shows a dialog from dialog_no_bluetooth that cannot be cancelled, and returns it. A null
     * text keeps the layout's message, and its button rescans for 4000 ms after 2000 ms. Any other
     * text replaces the message, and its button clears isShowing.
     */
    private Dialog showTipDialog(String text) {
        final Dialog dialog;
        View noTipView = View.inflate(this, R.layout.dialog_no_bluetooth, null);
        if (text != null) {
            TextView tv_content = noTipView.findViewById(R.id.tv_content);
            tv_content.setText(text);
        }
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The custom view is set on the window after show(); an exception from show() is only
        // logged.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("Dialog", "干");
        }
        dialog.getWindow().setContentView(noTipView);
        noTipView.findViewById(R.id.btn_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (text == null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tonzeHelper.scanLeDevice(4000);
                        }
                    }, 2000);
                } else {
                    isShowing = false;
                }
                dialog.dismiss();
                dialog.cancel();
            }
        });
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages and delayed rescans so none run after the activity is gone, then
        // releases Bluetooth through the helper.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        if (tonzeHelper != null) tonzeHelper.destroyBLE();
    }

    /**
     * Posts one reading as form parameters. isAutoSave adds device_type 1 and shows no loading
     * dialog; otherwise hud stays up until the response. A heartrate_range of -1 or a null
     * check_date leaves that parameter out, and without member_id the stored cookie goes in a
     * header. On success the JSON field url is read and WebViewActivity opens with that url
     * (automatic) or with prePage 2 (manual).
     */
    private void postMeasureResult(final boolean isAutoSave, final String url, int high_pressure, int low_pressure, int heart_rate, int heartrate_range, String check_date) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        client.setEnableRedirects(true);
        params.put("high_pressure", high_pressure);
        params.put("low_pressure", low_pressure);
        params.put("heart_rate", heart_rate);
        Log.e("postMeasureResult", "" + heartrate_range);
        if (isAutoSave) {
            params.put("device_type", 1);
        } else {
            hud = new ProgressDialog(this);
            hud.show();
        }
        if (heartrate_range != -1) {
            params.put("heartrate_range", heartrate_range);
        }
        if (member_id != null) {
            params.put("member_id", member_id);
        } else {
            String cookie = PrefUtils.getString(this, "cookie", null);
            client.addHeader("cookie", cookie);
        }
        if (check_date != null) {
            params.put("check_date", check_date);
        }
        client.post(this, url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                throwable.printStackTrace();
                Log.e("postMeasureResult1", "" + i);
                Log.e("postMeasureResult1", throwable.getMessage());
                // A failure is only logged and the loading dialog closed; the screen stays as it
                // is, with no message to the user.
                if (hud != null && hud.isShowing()) hud.dismiss();
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (hud != null && hud.isShowing()) hud.dismiss();
                Log.e("postMeasureResult", s);
                // If the body is not JSON or has no url field, the exception is printed and url
                // stays null, but the page still opens.
                String url = null;
                try {
                    JSONObject json = new JSONObject(s);
                    url = (String) json.get("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(MeasureActivity.this, WebViewActivity.class);
                if (isAutoSave) {
                    intent.putExtra("url", url);
                } else {
                    intent.putExtra("prePage", 2);
                }
                // The ring is zeroed before the next page opens, so returning shows an empty ring.
                progress.setProgress(0);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 8 from the records page puts the screen back in automatic mode unless it is
        // already there; no scan starts here.
        if (resultCode == 8) {
            if (ll_auto.getVisibility() == View.GONE) {
                tv_auto_measure.setEnabled(false);
                tv_manual_measure.setEnabled(true);
                ll_manual.setVisibility(View.GONE);
                ll_auto.setVisibility(View.VISIBLE);
            }
        }

    }
}
