/*
 * Displays one payment record that ShoppingListActivity passes in through intent string extras,
 * and closes on the back icon. Every value arrives as a string, and only the balance is
 * reformatted.
 */
package com.dalreto.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.HttpUtils;

public class ShopingDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoping_detail);

        HttpUtils.setColor(this);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        // These extra keys must match the ones that ShoppingListActivity's item click listener
        // puts.
        String money = intent.getStringExtra("money");
        String paytype = intent.getStringExtra("paytype");
        String name = intent.getStringExtra("name");
        String createtime = intent.getStringExtra("createtime");
        String paycode = intent.getStringExtra("paycode");
        String ba = intent.getStringExtra("balance");
        // Throws NullPointerException if the balance extra is absent and NumberFormatException if
        // it is not numeric; either exception propagates out of onCreate.
        float ba1 = Float.parseFloat(ba);
        // Rounds to two decimals and adds a trailing space using the default locale, so "12.5"
        // becomes "12.50 " and shows as ¥12.50; some locales use a comma separator.
        String balance = String.format("%.2f ", ba1);

        TextView acountShopingDetailMoney = (TextView) findViewById(R.id.account_shoping_detail_money);
        TextView acountShopingDetailType = (TextView) findViewById(R.id.account_shoping_detail_type);
        TextView acountShopingDetailName = (TextView) findViewById(R.id.account_shoping_detail_name);
        TextView acountShopingDetailTime = (TextView) findViewById(R.id.account_shoping_detail_time);
        TextView acountShopingDetailCode = (TextView) findViewById(R.id.account_shoping_detail_code);
        TextView acountShopingDetailBalance = (TextView) findViewById(R.id.account_shoping_detail_balance);

        // Money is shown exactly as received, unlike the balance.
        acountShopingDetailMoney.setText("¥" + money);
        acountShopingDetailType.setText(paytype);
        acountShopingDetailName.setText(name);
        acountShopingDetailTime.setText(createtime);
        acountShopingDetailCode.setText(paycode);
        acountShopingDetailBalance.setText("¥" + balance);

        ImageView returns = (ImageView) findViewById(R.id.account_shopping_details_return);
        returns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        // Paired with onResume so the analytics agent can track time spent on this screen.
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
