/*
 * Collects a new member's details and posts them, with the stored cookie, to ADDMENBER_URL; only
 * the name is required. The two sex tabs act as a toggle: the disabled tab marks the choice held
 * in sex. On success the screen returns result code 2 and closes; on failure it stays open with
 * its input.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevia.yaodian.yuanzhilindayaofang.R;
import com.mellevia.yaodian.yuanzhilindayaofang.utils.Constant;
import com.mellevia.yaodian.yuanzhilindayaofang.utils.PrefUtils;
import com.mellevia.yaodian.yuanzhilindayaofang.view.loadingView.ProgressDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zhy.autolayout.AutoLayoutActivity;

import cz.msebera.android.httpclient.Header;

/**
 * 添加会员
 */
public class MemberDataActivity extends AutoLayoutActivity implements View.OnClickListener {

    private TextView tv_nan, tv_nv;
    /**
     * 1 for the tv_nan tab and 2 for tv_nv; it starts at 1 to match tv_nan being disabled in
     * onCreate.
     */
    private int sex = 1;
    private EditText et_bar_code, et_name, et_age, et_pathogen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_data);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        tv_nan = findViewById(R.id.tv_nan);
        tv_nan.setOnClickListener(this);
        tv_nv = findViewById(R.id.tv_nv);
        tv_nv.setOnClickListener(this);
        // Starts with tv_nan disabled, so the screen opens with sex 1 chosen.
        tv_nan.setEnabled(false);
        et_bar_code = findViewById(R.id.et_bar_code);
        et_name = findViewById(R.id.et_name);
        et_age = findViewById(R.id.et_age);
        et_pathogen = findViewById(R.id.et_pathogen);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_nan) {
            tv_nan.setEnabled(false);
            tv_nv.setEnabled(true);
            sex = 1;
        } else if (view.getId() == R.id.tv_nv) {
            tv_nv.setEnabled(false);
            tv_nan.setEnabled(true);
            sex = 2;
        } else if (view.getId() == R.id.iv_back) {
            finish();
        } else if (view.getId() == R.id.btn_add) {
            updataData();
        }
    }

    /**
     * Checks the input, builds form parameters and posts them. Optional fields are sent only when
     * not empty, and a missing name or a bad age stops before any request.
     */
    private void updataData() {
        String name = et_name.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入会员姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        client.setEnableRedirects(true);
        if (!TextUtils.isEmpty(et_bar_code.getText())) {
            params.put("bar_code", et_bar_code.getText().toString());
        }
        params.put("name", name);
        params.put("sex", sex);
        if (!TextUtils.isEmpty(et_age.getText())) {
            String age = et_age.getText().toString();
            // An age above 250 stops the whole save with a toast: 251 is refused, 250 is sent. The
            // age is sent as text, not as a number.
            if (Integer.parseInt(age) > 250) {
                Toast.makeText(this, "年龄不得超过250", Toast.LENGTH_SHORT).show();
                return;
            }
            params.put("age", et_age.getText().toString());
        }
        if (!TextUtils.isEmpty(et_pathogen.getText())) {
            // The et_pathogen field is sent under the parameter name symptoms.
            params.put("symptoms", et_pathogen.getText().toString());
        }
        // Authenticates with the cookie stored in preferences under the key "cookie".
        String cookie = PrefUtils.getString(this, "cookie", null);
        client.addHeader("cookie", cookie);
        final ProgressDialog hud = new ProgressDialog(this);
        hud.show();
        client.post(this, Constant.ADDMENBER_URL, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // On failure a toast says so and the screen stays open with its input, so the
                // user can try again.
                if (hud.isShowing()) hud.dismiss();
                Toast.makeText(MemberDataActivity.this, "添加失败，请重试", Toast.LENGTH_SHORT).show();
                Log.e("updataData", i + "   " + s);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (hud.isShowing()) hud.dismiss();
                Log.e("updataData", s);
                // Result code 2 tells the calling screen that a member was added.
                setResult(2);
                finish();
            }
        });
    }
}
