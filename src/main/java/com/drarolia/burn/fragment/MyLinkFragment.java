/*
 * Shows the account-link screen with a single link row, whose bound state is drawn as the img_bind
 * marker. Each resume fetches the bind list in the background and shows the marker when any entry
 * has source "tulipsport". Tapping the row when bound opens a confirm panel whose ensure button
 * unbinds through SportService. When unbound, the tap opens BrowserActivity at the authorization
 * URL and sets MyFragment.loginback, so the account tab reruns initData on its next resume.
 */
package com.drarolia.burn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BrowserActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.ThirdBind;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.SportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyLinkFragment extends Fragment implements View.OnClickListener{

    ImageView img_bind;
    TableRow tr_link_yjx;
    LinearLayout topbar_back,lin_alert_pwd;
    Button btn_pwd_cencel,btn_pwd_ensure;
    protected Activity mainActivity;
    View topView;
    /**
     * Set by the row tap before the panel appears; getUnBind sends it as "source".
     */
    String source;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = getActivity();
        View fragmentView = inflater.inflate(R.layout.fragment_mylink, container, false);
        // The inflated layout is wrapped in a full-size FrameLayout with zero margins, and that
        // wrapper is returned as the fragment's root.
        FrameLayout rootLayout = new FrameLayout(mainActivity);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Places the inflated view at the top of its parent before it is added.
        fragmentView.setTop(0);
        fragmentView.setY(0);
        topbar_back = (LinearLayout) fragmentView.findViewById(R.id.topbar_back);
        lin_alert_pwd = (LinearLayout) fragmentView.findViewById(R.id.lin_alert_pwd);
        TextView title = (TextView) fragmentView.findViewById(R.id.topbar_title);
        btn_pwd_cencel = (Button)fragmentView.findViewById(R.id.btn_pwd_cencel);
        btn_pwd_ensure = (Button) fragmentView.findViewById(R.id.btn_pwd_ensure);
        title.setText("连接");
        tr_link_yjx= (TableRow) fragmentView.findViewById(R.id.tr_link_yjx);
        img_bind= (ImageView) fragmentView.findViewById(R.id.img_bind);
        tr_link_yjx.setOnClickListener(this);
        topbar_back.setOnClickListener(this);
        btn_pwd_ensure.setOnClickListener(this);
        btn_pwd_cencel.setOnClickListener(this);
        lp.setMargins(0, 0, 0, 0);
        rootLayout.addView(fragmentView, lp);
        return rootLayout;
}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.topbar_back:
                // Back finishes the hosting activity rather than popping this fragment.
                mainActivity.finish();
                break;
            case R.id.tr_link_yjx:
                source="tulipsport";
                // The marker doubles as the bound flag, so this choice follows the last successful
                // getBindList result.
                if(img_bind.getVisibility()==View.VISIBLE){
                    lin_alert_pwd.setVisibility(View.VISIBLE);
                }else {
                    Intent linkintent = new Intent(mainActivity, BrowserActivity.class);
                    linkintent.putExtra("url", SystemConfig.gettulipsportUrl(UserInfo.getInstance().getUserId()));
                    linkintent.putExtra("title", getString(R.string.set_authorization));
                    startActivity(linkintent);
                    // Set after starting the browser so the account tab reloads login data when it
                    // next resumes.
                    MyFragment.loginback = true;
                }
                break;
            case R.id.btn_pwd_cencel:
                lin_alert_pwd.setVisibility(View.GONE);
                break;
            case R.id.btn_pwd_ensure:
                // The panel hides at once; the marker is cleared only later, if the unbind call
                // returns 0.
                getUnBind();
                lin_alert_pwd.setVisibility(View.GONE);
                break;

        }
    }
    /**
     * A null or non-zero result leaves the marker as it was, so a failed fetch keeps the previous
     * bound state.
     */
    private void getBindList() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Map<String, Object> data = new HashMap<String, Object>();
                return SportService.getInstance().doGetSportThirdBind(data, mainActivity, null);
            }

            @Override
            protected void onPostExecute(Integer ret) {
                if (ret != null && ret == 0) {
                    // Hidden first, so the marker shows only while the fetched list holds the link.
                    img_bind.setVisibility(View.GONE);
                    if (ThirdBind.getThirdBindArrayList() != null && ThirdBind.getThirdBindArrayList().size() > 0) {
                        ArrayList<ThirdBind> bindList = ThirdBind.getThirdBindArrayList();
                        for(int index = 0; index < bindList.size(); index++) {
                            ThirdBind bind = bindList.get(index);
                            // The loop does not stop at a match; any matching entry leaves the
                            // marker visible.
                            if(bind.getSource().equals("tulipsport")){
                                img_bind.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends only the source; a failed result leaves the marker, and so the bound state, unchanged.
     */
    private void getUnBind() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("source",source);
                return SportService.getInstance().doGetSportThirdUnBind(data, mainActivity, null);
            }

            @Override
            protected void onPostExecute(Integer ret) {
                if (ret != null && ret == 0) {
                    img_bind.setVisibility(View.GONE);
                }
            }
        }.execute();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume brings the marker in line with the server after returning
        // from the browser.
        getBindList();

    }
}
