package com.drarolia.burn.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.fragment.HomeFragment;
import com.drarolia.burn.fragment.MyFragment;
import com.drarolia.burn.fragment.SportFragment;
import com.drarolia.burn.service.RemindService;

/**
 * Home screen opened after the splash: three tabs (records, sport, profile). All three fragments
 * are added once and only shown or hidden, so each keeps its view and gets onResume whenever the
 * user comes back to this screen.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Index i names the same tab in TAGS, fragments and tabs; showTab takes that index.
     */
    private static final String[] TAGS = {"HomeFragment", "SportFragment", "MyFragment"};

    private FragmentManager fm;
    private Fragment[] fragments = new Fragment[3];
    private TextView[] tabs = new TextView[3];
    /**
     * -1 means no tab is shown yet, so the first showTab hides nothing.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs[0] = (TextView) findViewById(R.id.tv_main_tab_home);
        tabs[1] = (TextView) findViewById(R.id.tv_main_tab_sport);
        tabs[2] = (TextView) findViewById(R.id.tv_main_tab_my);
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }

        fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            // After a re-creation the fragment manager restores the old fragments; they are reused
            // so that HomeFragment's static handler belongs to the only live instance.
            fragments[i] = fm.findFragmentByTag(TAGS[i]);
            if (fragments[i] == null) {
                fragments[i] = i == 0 ? new HomeFragment() : i == 1 ? new SportFragment() : new MyFragment();
                ft.add(R.id.main_container, fragments[i], TAGS[i]);
            }
            // Restored fragments are hidden too, whichever was visible before, so only one is
            // shown after showTab(0).
            ft.hide(fragments[i]);
        }
        // Transactions run in commit order, so showTab's show comes after these hides and is not
        // undone by them.
        ft.commit();
        // Always opens on the records tab, also after a re-creation.
        showTab(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // singleTask: a second start (e.g. HttpService after a failed request) only brings this
        // screen back with its tabs as they were.
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest Intent rather than the first one.
        setIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_main_tab_home:
                showTab(0);
                break;
            case R.id.tv_main_tab_sport:
                showTab(1);
                break;
            case R.id.tv_main_tab_my:
                showTab(2);
                break;
        }
    }

    private void showTab(int index) {
        // A tap on the tab already shown commits nothing.
        if (index == current) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (current >= 0) {
            ft.hide(fragments[current]);
        }
        ft.show(fragments[index]);
        ft.commit();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
        current = index;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // SportFragment asks with code 123 through this screen, only while fine location is not
        // granted (so no workout has run yet). Once it is granted, the location service can
        // register and fill SystemConfig.location; the user then presses start again.
        if (requestCode == 123 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, RemindService.class));
        }
    }
}
