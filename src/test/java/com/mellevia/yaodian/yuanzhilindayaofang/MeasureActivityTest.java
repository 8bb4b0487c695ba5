/*
 * Drives MeasureActivity under Robolectric with clicks and typed text and checks its panels, its
 * toasts, what it sends to the pharmacy test server and which screens it opens. setUp starts the
 * server and the Bluetooth setup, then builds the activity with the "id" extra "7", which the
 * saving and record tests expect back as member_id. Tests that wait for a server answer give
 * TestHost.await a condition on the busy dialog or the next started activity, then assert.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mellevia.yaodian.yuanzhilindayaofang.activity.MeasureActivity;
import com.mellevia.yaodian.yuanzhilindayaofang.activity.WebViewActivity;
import com.mellevia.yaodian.yuanzhilindayaofang.utils.Constant;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pharmacy.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class MeasureActivityTest {
    private MeasureActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.bluetooth();
        // setup carries the activity to resumed, so each test starts from its first screen.
        activity = Robolectric.buildActivity(MeasureActivity.class,
                new Intent().putExtra("id", "7")).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * setText runs the field's TextWatchers as typing would, which is what triggers the range
     * checks.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    @Test
    public void opensOnTheAutomaticPanel() {
        // Before any device connects, the automatic panel shows with its own tab disabled as the
        // current one, and the state line shows the connecting text.
        assertEquals(View.VISIBLE, view(R.id.ll_auto).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_manual).getVisibility());
        assertFalse(view(R.id.tv_auto_measure).isEnabled());
        assertEquals("正在连接中...", ((TextView) view(R.id.tv_state)).getText().toString());
    }

    @Test
    public void tabsSwitchPanelsAndManualStartsAtNow() {
        view(R.id.tv_manual_measure).performClick();
        assertEquals(View.VISIBLE, view(R.id.ll_manual).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_auto).getVisibility());
        assertFalse(view(R.id.tv_manual_measure).isEnabled());
        assertTrue(view(R.id.tv_auto_measure).isEnabled());
        // The manual panel starts its time at the current minute in the same pattern the picker
        // produces.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
                ((TextView) view(R.id.tv_time)).getText().toString());

        view(R.id.tv_auto_measure).performClick();
        assertEquals(View.VISIBLE, view(R.id.ll_auto).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_manual).getVisibility());
        assertFalse(view(R.id.tv_auto_measure).isEnabled());
    }

    @Test
    public void rangeWatchersClearOutOfRangeInput() {
        // Each pair is the text typed and the toast expected, and fields holds the matching
        // EditText. Both pressures accept 1 to 280 and heart rate 1 to 160; one past the top, or
        // 0, is refused, the field is emptied and the toast names the limit.
        String[][] cases = {
                {"281", "高压值不得超过280"}, {"0", "高压值必须大于0"},
                {"281", "低压值不得超过280"}, {"0", "低压值必须大于0"},
                {"161", "心率不得超过160"}, {"0", "心率必须大于0"}};
        int[] fields = {R.id.et_bph, R.id.et_bph, R.id.et_bpl, R.id.et_bpl, R.id.et_hr, R.id.et_hr};
        for (int i = 0; i < cases.length; i++) {
            type(fields[i], cases[i][0]);
            assertEquals(cases[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals("", ((EditText) view(fields[i])).getText().toString());
        }
        // The top values themselves stay in their fields, so the limits are inclusive.
        type(R.id.et_bph, "280");
        type(R.id.et_hr, "160");
        assertEquals("280", ((EditText) view(R.id.et_bph)).getText().toString());
        assertEquals("160", ((EditText) view(R.id.et_hr)).getText().toString());
    }

    @Test
    public void saveNamesTheFirstEmptyField() {
        // Fields are checked in the order high pressure, low pressure, heart rate, and each click
        // reports only the first empty one; no record page opens while any is empty.
        view(R.id.tv_manual_measure).performClick();
        view(R.id.btn_save_record).performClick();
        assertEquals("高压值不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.et_bph, "120");
        view(R.id.btn_save_record).performClick();
        assertEquals("低压值不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.et_bpl, "80");
        view(R.id.btn_save_record).performClick();
        assertEquals("心率值不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pickerOpensOnTheHourOfDayAndWritesTwoDigitParts() {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is afternoon now, where the 12-hour and 24-hour fields differ
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset puts local time at 15 o'clock. UTC hour 3 gives 12 and "GMT+12"; UTC hour 20
        // gives 19, which is above 14 and is written as the same clock time behind GMT, "GMT-5".
        int offset = (15 - utcHour + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 14 ? "-" + (24 - offset) : "+" + offset)));
        try {
            view(R.id.tv_manual_measure).performClick();
            view(R.id.tv_time).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            List<NumberPicker> wheels = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), wheels);
            // collect returns the wheels in the order year, month, day, hour, minute, so index 3
            // is the hour; at 15 o'clock a 12-hour field would read 3 and fail here.
            assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), wheels.get(3).getValue());

            int[] picked = {2024, 3, 5, 14, 7};
            for (int i = 0; i < picked.length; i++) {
                wheels.get(i).setValue(picked[i]);
            }
            // Confirming runs the picker's listener, which writes the zero-padded parts into
            // tv_time; idling the looper lets posted work finish first.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("2024-03-05 14:07", ((TextView) view(R.id.tv_time)).getText().toString());
        } finally {
            // Restores the zone so later tests run in the usual one.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Depth-first walk of the view tree that keeps NumberPickers in the order their parents hold
     * them and does not look inside a NumberPicker.
     */
    private static void collect(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker) {
            wheels.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }

    @Test
    public void manualSaveStoresTheReadingAndOpensTheRecordPage() throws Exception {
        view(R.id.tv_manual_measure).performClick();
        type(R.id.et_bph, "135");
        type(R.id.et_bpl, "85");
        type(R.id.et_hr, "72");
        String checkDate = ((TextView) view(R.id.tv_time)).getText().toString();
        view(R.id.btn_save_record).performClick();
        // Right after the click the busy dialog is the latest dialog, showing while the post is
        // out.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());

        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found; the record page opens with
        // prePage 2 once the server has answered.
        TestHost.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(2, next[0].getIntExtra("prePage", 0));
        assertFalse(hud.isShowing());
        // The newest reading is the last entry of READINGS. It holds the typed values, the time
        // shown in tv_time and member 7 from the "id" extra.
        Map<String, String> reading = PharmacyServer.READINGS.get(PharmacyServer.READINGS.size() - 1);
        assertEquals("135", reading.get("high_pressure"));
        assertEquals("85", reading.get("low_pressure"));
        assertEquals("72", reading.get("heart_rate"));
        assertEquals(checkDate, reading.get("check_date"));
        assertEquals("7", reading.get("member_id"));
        // A manual reading carries neither device_type nor heartrate_range.
        assertFalse(reading.containsKey("device_type"));
        assertFalse(reading.containsKey("heartrate_range"));
    }

    @Test
    public void manualSaveFailureClosesTheBusyDialogAndStays() throws Exception {
        // With the server stopped the post fails: the busy dialog is still dismissed, no page
        // opens and the manual panel stays.
        TestHost.stop();
        view(R.id.tv_manual_measure).performClick();
        type(R.id.et_bph, "135");
        type(R.id.et_bpl, "85");
        type(R.id.et_hr, "72");
        view(R.id.btn_save_record).performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        TestHost.await(() -> !hud.isShowing());
        assertFalse(hud.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, view(R.id.ll_manual).getVisibility());
    }

    @Test
    public void recordPageWayBackReturnsToTheAutomaticPanel() throws Exception {
        view(R.id.tv_manual_measure).performClick();
        // From the manual panel the record link opens the record page of member 7.
        view(R.id.tv_record).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(Constant.RECORD_URL + "?member_id=7", url);
        // The served record page contains the call app.backToMeasure(), the script side of the
        // interface WebViewActivity registers.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("app.backToMeasure()"));
        }

        // The interface object is the WebViewActivity itself, called by reflection the way a
        // script on the page would call it.
        Object app = shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("app");
        app.getClass().getMethod("backToMeasure").invoke(app);
        assertTrue(page.isFinishing());
        assertEquals(8, shadowOf(page).getResultCode());
        // Handing result code 8 back makes MeasureActivity switch from the manual panel to the
        // automatic one.
        shadowOf(activity).receiveResult(intent, 8, null);
        assertEquals(View.VISIBLE, view(R.id.ll_auto).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_manual).getVisibility());
    }

    @Test
    public void aboutOpensTheAboutPageAndBackViewsFinish() {
        // The about button opens ABOUT_URL, and the back views of both screens only finish them.
        view(R.id.ibtn_about).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(Constant.ABOUT_URL, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
        view(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
