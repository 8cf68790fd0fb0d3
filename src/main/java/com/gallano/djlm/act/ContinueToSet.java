/*
 * Shows a two-option radio group, and picking either option commits an is_auto_login flag of true
 * to the app_settings preferences and starts MainAct. The first option also passes the infoset
 * extra set to true. onCreate registers the activity with addActivity before wiring views, and
 * onDestroy removes it again. onResume unchecks the first option so it can be picked again when
 * the screen returns.
 */
package com.gallano.djlm.act;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gallano.djlm.R;

public class ContinueToSet extends BaseAct {
    private RadioButton next_set;
    private RadioButton go_home;
    private RadioGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_continue_to_set);
        addActivity(this);
        initView();
        initClick();
    }

    private void initClick() {
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // commit() writes synchronously, so the flag is already stored before either
                // branch below starts MainAct.
                getSharedPreferences("app_settings", MODE_PRIVATE).edit().putBoolean("is_auto_login", true).commit();
                Intent intent = new Intent();
                switch (checkedId) {
                    case R.id.next_set:
                        intent.setClass(ContinueToSet.this, MainAct.class);
                        intent.putExtra("infoset",true);
                        startActivity(intent);
                        // finishAll is called only after startActivity has been issued for
                        // MainAct.
                        finishAll();
                        break;
                    case R.id.go_home:
                        intent.setClass(ContinueToSet.this, MainAct.class);
                        startActivity(intent);
                        finishAll();
                        break;
                }
            }
        });
    }

    private void initView() {
        group= (RadioGroup) findViewById(R.id.group);
        next_set= (RadioButton) findViewById(R.id.next_set);
        go_home= (RadioButton) findViewById(R.id.go_home);
    }

    protected void onResume() {
        super.onResume();
        // Unchecking next_set lets a later tap on it count as a check change again; go_home is not
        // reset here.
        next_set.setChecked(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        removeActivity(this);
    }
}
