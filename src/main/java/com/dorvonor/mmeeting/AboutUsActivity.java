/*
 * Shows the app's about screen with the installed version name and five clickable entries.
 * onCreate fills the version line and routes all five entries to onClick. For each click, onClick
 * either starts the FAQ or tariff screen directly or opens the shared text screen with an extra
 * naming which text to show. It records a statistics event for every entry except contact us.
 */
package com.dorvonor.mmeeting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvonor.mmeeting.util.StatisticsUtil;

public class AboutUsActivity extends WoodHeaderActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about_us);
        setTitle(R.string.about_us);
        // Stays empty if the package lookup fails, so the label is then shown with no version
        // after it.
        String currentVersion = "";
        try{
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pkgInfo.versionName;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        TextView tv = (TextView)findViewById(R.id.current_version);
        tv.setText(getString(R.string.current_version) + currentVersion);
        findViewById(R.id.user_service_protocol).setOnClickListener(this);
        findViewById(R.id.copyright_description).setOnClickListener(this);
        findViewById(R.id.contact_us).setOnClickListener(this);
        findViewById(R.id.st_faq).setOnClickListener(this);
        findViewById(R.id.st_tariff_list).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Starts as the protocol type, so a click from any view not listed below opens the user
        // service protocol text.
        int type = TextDescActivity.TYPE_USER_SERVICE_PROTOCAL;
        switch (v.getId()){
            case R.id.st_faq:
                // Zero marks entries that start their own screen, so the text screen launch below
                // is skipped for them.
                type = 0;
                gotoFaq();
                StatisticsUtil.getLogAgent().onEvent("0067");
                break;
            case R.id.st_tariff_list:
                type = 0;
                startActivity(new Intent(this, TariffInfoActivity.class));
                StatisticsUtil.getLogAgent().onEvent("0068");
                break;
            case R.id.user_service_protocol:
                type = TextDescActivity.TYPE_USER_SERVICE_PROTOCAL;
                StatisticsUtil.getLogAgent().onEvent("0069");
                break;
            case R.id.copyright_description:
                type = TextDescActivity.TYPE_COPYRIGHT_DESCRIPTION;
                StatisticsUtil.getLogAgent().onEvent("0070");
                break;
            case R.id.contact_us:
                // Contact us opens the text screen without recording a statistics event.
                type = TextDescActivity.TYPE_CONTACT_US;
                break;
            default:
                break;
        }
        if(type != 0){      //用户协议、免责声明和联系我们
            Intent intent = new Intent(this, TextDescActivity.class);
            intent.putExtra(TextDescActivity.EXTRA_TYPE, type);
            startActivity(intent);
        }
    }

    private void gotoFaq() {
        Intent intent = new Intent(this, FaqActivity.class);
        startActivity(intent);
    }
}
