/*
 * Drives MemberDataActivity under Robolectric against the pharmacy test server. A filled form is
 * posted and the screen ends with result code 2. A missing name or an age over 250 stops the post
 * with a toast. A failed post leaves the screen and its input in place.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.mellevia.yaodian.yuanzhilindayaofang.activity.MemberDataActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pharmacy.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class MemberDataActivityTest {
    private MemberDataActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        activity = Robolectric.buildActivity(MemberDataActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addsTheMemberAndEndsWithResultTwo() throws Exception {
        // The two sex tabs form a pair, the selected one disabled: tv_nan starts selected, and
        // clicking tv_nv swaps them, which the server receives as sex "2".
        assertFalse(activity.findViewById(R.id.tv_nan).isEnabled());
        activity.findViewById(R.id.tv_nv).performClick();
        assertFalse(activity.findViewById(R.id.tv_nv).isEnabled());
        assertTrue(activity.findViewById(R.id.tv_nan).isEnabled());
        type(R.id.et_bar_code, "A1001");
        type(R.id.et_name, "王芳");
        // 250 is the highest age accepted; the next test shows that 251 is refused.
        type(R.id.et_age, "250");
        type(R.id.et_pathogen, "头晕");
        activity.findViewById(R.id.btn_add).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The screen finishes itself after the server's answer; the new member is the last entry
        // of MEMBERS, with et_pathogen's text sent as symptoms.
        TestHost.await(activity::isFinishing);
        assertEquals(2, shadowOf(activity).getResultCode());
        Map<String, String> member = PharmacyServer.MEMBERS.get(PharmacyServer.MEMBERS.size() - 1);
        assertEquals("A1001", member.get("bar_code"));
        assertEquals("王芳", member.get("name"));
        assertEquals("2", member.get("sex"));
        assertEquals("250", member.get("age"));
        assertEquals("头晕", member.get("symptoms"));
    }

    @Test
    public void emptyNameOrAgeOverLimitSendsNothing() {
        // Counting MEMBERS first shows that neither refused click reached the server.
        int members = PharmacyServer.MEMBERS.size();
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals("请输入会员姓名", ShadowToast.getTextOfLatestToast());
        type(R.id.et_name, "王芳");
        type(R.id.et_age, "251");
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals("年龄不得超过250", ShadowToast.getTextOfLatestToast());
        // No busy dialog was ever shown, so the checks run before anything is sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(members, PharmacyServer.MEMBERS.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failureKeepsTheScreenAndItsInput() throws Exception {
        // With only the name filled the form is still sent, so the other fields may stay empty;
        // the stopped server makes the post fail.
        TestHost.stop();
        type(R.id.et_name, "王芳");
        activity.findViewById(R.id.btn_add).performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        TestHost.await(() -> !hud.isShowing());
        // After the failure the dialog closes, but the activity stays open and keeps the typed
        // name.
        assertFalse(hud.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("王芳", ((EditText) activity.findViewById(R.id.et_name)).getText().toString());
    }

    @Test
    public void backFinishes() {
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
