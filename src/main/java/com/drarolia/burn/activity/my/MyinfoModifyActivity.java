package com.drarolia.burn.activity.my;

import android.content.Intent;
import android.os.Bundle;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.fragment.MyInfoModifyFragment;

/**
 * Hosts MyInfoModifyFragment (nickname "nickanme", password "pwd" or phone binding "bind"). The
 * fragment draws its own top bar. LoginActivity sends modifytype and openid in the Bundle "b" and
 * source/target/targetID as plain extras; each value is looked up both ways.
 */
public class MyinfoModifyActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment goes into activity_main_container of this layout.
        setContentView(R.layout.activity_subwaybase);
        // replace (not add): after a re-creation it drops the restored fragment, whose values
        // were not saved.
        MyInfoModifyFragment fragment = new MyInfoModifyFragment();
        // All values are set before the fragment's view is made, and never null, since the
        // fragment compares them with equals.
        fragment.setModifyType(extra("modifytype"));
        fragment.setOpenID(extra("openid"));
        fragment.setSource(extra("source"));
        fragment.setTarget(extra("target"));
        fragment.setTargetID(extra("targetID"));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_container, fragment).commit();
    }

    /** The value from the Bundle "b", else the plain extra, else "". */
    private String extra(String key) {
        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra("b");
        String value = b != null ? b.getString(key) : null;
        // The plain extra is read only when the Bundle is absent or lacks the key, so the Bundle
        // wins when both are set.
        if (value == null) {
            value = intent.getStringExtra(key);
        }
        // For example a caller sending only modifytype gives "" for openid, source, target and
        // targetID.
        return value == null ? "" : value;
    }
}
