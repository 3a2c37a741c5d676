/*
 * Shows the no-connection screen. Tapping its single radio button opens GuideActivity and finishes
 * this activity, so Back does not return here.
 */
package com.dalreto.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;

import com.dalreto.mycommunity.R;
import com.dalreto.welcomes.GuideActivity;

public class NoInternetActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        //设置顶部颜色
        HttpUtils.setColor(this);
        RadioButton noInternet = (RadioButton) findViewById(R.id.no_internet);
        noInternet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(NoInternetActivity.this,GuideActivity.class));
                NoInternetActivity.this.finish();
            }
        });
    }
}
