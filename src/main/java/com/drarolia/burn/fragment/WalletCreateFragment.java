/*
 * Runs a wallet screen with three panels, only one shown at a time: password entry, a backup
 * prompt, and a scrollable words view. The mode set through setWalletaction before the view is
 * built picks the first panel. In create mode, the create button checks that both password fields
 * match and calls createWallet. Its background result is parsed, saved locally through
 * NativeDataService, and the decrypted mnemonic is placed in the words view before the backup
 * panel appears. The backup button then reveals the words, tapping the words copies them, and
 * back() decides whether to warn before closing.
 */
package com.drarolia.burn.fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.wallet.WalletImportActivity;
import com.drarolia.burn.dialog.NormalDialog;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DES;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.TopBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletCreateFragment extends Fragment implements View.OnClickListener {

    protected Activity mainActivity;

    View topView;
    LinearLayout lin_wallet_backup,lin_wallet_create,lin_wallet_words;
    protected TopBar topBar;

    EditText edt_wallet_pwd, edt_wallet_repwd;

    EditText edt_wallet_pwdnote;

    TextView tv_wallat_create,  tv_wallet_import,
            tv_wallat_backup,tv_wallat_words;
    /**
     * Mode flag, read in onCreateView and back(). 0 is the create flow, and any value above 2
     * opens straight on the words panel. Set it before the view is created, because onCreateView
     * reads it once.
     */
    private  int walletaction=0;
    /**
     * Text shown in the words panel when walletaction is above 2. Like walletaction, it is only
     * read during onCreateView, so it must be set first.
     */
    private String words="";

    public int getWalletaction() {
        return walletaction;
    }

    public void setWalletaction(int walletaction) {
        this.walletaction = walletaction;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = getActivity();

        View view = inflater.inflate(R.layout.activity_wallet_create, container, false);


        // The inflated layout is wrapped in a FrameLayout so the TopBar can be stacked over it.
        // This wrapper, not the inflated view, is what the fragment returns.
        FrameLayout frameLayout = new FrameLayout(mainActivity);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams layoutParams;

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // 45dp converted to pixels. It is used both as the bar's height and as the content's top
        // margin, so the two never overlap.
        int barHeight = Waiter.dip2px(mainActivity, 45);

        TopBar.OnTopBarEventListener listener = new TopBar.OnTopBarEventListener() {

            @Override
            public void onBackAction(View v) {
                back();
            }

        };

        topBar = new TopBar(mainActivity, "创建钱包", null, true, listener, null);

        frameLayout.addView(topBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        topBar.bringToFront();
        topBar.setBackgroundResource(R.drawable.qb_bg);
        view.setTop(barHeight);
        view.setY(barHeight);
        lin_wallet_backup=view.findViewById(R.id.lin_wallet_backup);
        lin_wallet_create=view.findViewById(R.id.lin_wallet_create);
        lin_wallet_words=view.findViewById(R.id.lin_wallet_words);

        tv_wallat_create = (TextView) view.findViewById(R.id.tv_wallat_create);
        tv_wallet_import = (TextView) view.findViewById(R.id.tv_wallet_import);
        tv_wallat_backup= (TextView) view.findViewById(R.id.tv_wallat_backup);
        tv_wallat_words= (TextView) view.findViewById(R.id.tv_wallat_words);
        // Lets a long words text scroll inside its own TextView instead of being clipped.
        tv_wallat_words.setMovementMethod(ScrollingMovementMethod.getInstance());

        edt_wallet_pwd = (EditText) view.findViewById(R.id.edt_wallet_pwd);
        edt_wallet_repwd = (EditText) view.findViewById(R.id.edt_wallet_repwd);
        edt_wallet_pwdnote = (EditText) view.findViewById(R.id.edt_wallet_pwdnote);

        TextView backup_title=view.findViewById(R.id.tv_wallat_backup_title);
        TextView backup_content=view.findViewById(R.id.tv_wallat_backup_content);



        tv_wallat_create.setOnClickListener(this);
        tv_wallat_backup.setOnClickListener(this);
        tv_wallat_words.setOnClickListener(this);
        tv_wallet_import.setOnClickListener(this);

        ((GradientDrawable)tv_wallat_backup.getBackground()).setColor(getResources().getColor(R.color.green_00cc8b));
        ((GradientDrawable)tv_wallat_create.getBackground()).setColor(getResources().getColor(R.color.green_00cc8b));
        // Example: 3 shows the words panel titled for a private key, and 4 adds 50/45/50dp side
        // and top margins with a keystore title. Any other value above 2 keeps the backup-wallet
        // title. Values of 2 or less show the create panel.
        if(getWalletaction()>2){
            lin_wallet_create.setVisibility(View.GONE);
            lin_wallet_backup.setVisibility(View.GONE);
            lin_wallet_words.setVisibility(View.VISIBLE);
            topBar.setTitle(getString(R.string.backup_wallet));
            tv_wallat_words.setText(getWords());
            if(getWalletaction()==3){
                topBar.setTitle(getString(R.string.export_privatekey));
                backup_title.setText(getString(R.string.copy_your_privatekey));
                backup_content.setText(getString(R.string.privatekey_important));
            }else if(getWalletaction()==4) {
                // The cast assumes lin_wallet_words sits inside a LinearLayout in this layout; any
                // other parent throws ClassCastException here.
                LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) lin_wallet_words.getLayoutParams();
                lp.setMargins(  Waiter.dip2px(mainActivity, 50),
                        Waiter.dip2px(mainActivity, 45),
                        Waiter.dip2px(mainActivity, 50),
                        0);
                lin_wallet_words.setLayoutParams(lp);

                topBar.setTitle(getString(R.string.export_keystore));
                backup_title.setText(getString(R.string.copy_your_keystore));
                backup_content.setText(getString(R.string.keystore_important));
            }
        } else{
            lin_wallet_create.setVisibility(View.VISIBLE);
            lin_wallet_backup.setVisibility(View.GONE);
            lin_wallet_words.setVisibility(View.GONE);
        }



        // Top margin equal to the bar height, so the content starts below the bar added at index
        // 0.
        layoutParams.setMargins(0, barHeight, 0, 0);
        frameLayout.addView(view, layoutParams);

        return frameLayout;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_wallat_create:

                // The two fields are compared only when both pass Waiter.CheckEditText. A mismatch
                // shows an error and stops, and a match sends the raw text to createWallet.
                if(Waiter.CheckEditText(edt_wallet_pwd)&&Waiter.CheckEditText(edt_wallet_repwd)){
                    if(!edt_wallet_pwd.getText().toString().equals(edt_wallet_repwd.getText().toString())){
                        Waiter.alertErrorMessage(getString(R.string.password_not_match), mainActivity);
                        return;
                    }
                    createWallet(edt_wallet_pwd.getText().toString());

                }



                break;
            // Only swaps panels. The words text was already filled by createWallet's
            // onPostExecute, so this path shows whatever that call left there.
            case R.id.tv_wallat_backup:
                lin_wallet_create.setVisibility(View.GONE);
                lin_wallet_backup.setVisibility(View.GONE);
                lin_wallet_words.setVisibility(View.VISIBLE);
                topBar.setTitle(getString(R.string.backup_mnemonic));
                break;
            case R.id.tv_wallat_words:
                // Copies whatever the words view holds: the mnemonic in the create flow, or the
                // text from setWords in modes above 2.
                ClipboardManager cm = (android.content.ClipboardManager) mainActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
                cm.setText(tv_wallat_words.getText());
                Waiter.alertErrorMessage(getString(R.string.copy_success), mainActivity);
                break;
            case R.id.tv_wallet_import:
                // The host activity is finished after starting the import screen, so Back from
                // import does not return here.
                startActivity(new Intent(mainActivity, WalletImportActivity.class));
                mainActivity.finish();
                break;
            default:
                break;

        }
    }


    /**
     * Sends the DES-encrypted password with wallettype "HD" to WalletService.doCreateWallet off
     * the main thread. It uses THREAD_POOL_EXECUTOR, so it can run alongside other AsyncTasks
     * instead of queuing behind them.
     */
    public void createWallet(final String pwd){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("pwd", DES.encryptDES(pwd));
                map.put("wallettype", "HD");
                return WalletService.getInstance().doCreateWallet(map, mainActivity, null);
            }

            @Override
            protected void onPostExecute(String result) {

                // A null or empty result, a missing or nonzero code, a null data object, or a
                // JSONException all end quietly with the create panel still on screen.
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (!jsonObj.isNull("code")) {
                            int code = jsonObj.getInt("code");
                            if (code == 0) {
                                if (!jsonObj.isNull("data")) {
                                    JSONObject data = jsonObj.getJSONObject("data");

                                    Map<String, String> map = new HashMap<String, String>();

                                    // pwdnote is always put first, even when empty. That is why
                                    // the size check below means "at least address or mnemonic
                                    // arrived".
                                    map.put("pwdnote", edt_wallet_pwdnote.getText().toString());
                                    if (!data.isNull("address")) {
                                        map.put("address", data.getString("address"));
                                    }
                                    if (!data.isNull("mnemonic")) {
                                        // The mnemonic is decrypted once for the saved map and
                                        // again for display, so both receive the same plain text.
                                        map.put("mnemonic", DES.decryptDES(data.getString("mnemonic")));

                                        tv_wallat_words.setText(DES.decryptDES(data.getString("mnemonic")));
                                    }
                                    // Example: data holding only an address gives size 2, so the
                                    // wallet is saved and the backup panel shown. Data with
                                    // neither key gives size 1, so nothing is saved and the panels
                                    // stay as they were.
                                    if (map.size() > 1) {
                                        // The plain password given to createWallet, not the
                                        // encrypted form sent to the service, goes into the saved
                                        // map.
                                        map.put("walletpwd", pwd);
                                        NativeDataService.getInstance().saveWallet(mainActivity, map);
                                        lin_wallet_create.setVisibility(View.GONE);
                                        lin_wallet_words.setVisibility(View.GONE);
                                        lin_wallet_backup.setVisibility(View.VISIBLE);
                                        topBar.setTitle(mainActivity.getString(R.string.backup_wallet));

                                    }

                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /** The top bar's back and the hardware Back: the disclaimer while the words are shown. */
    public void back() {
        // The warning only applies in create mode (walletaction 0). In modes above 2 the words
        // panel is always visible, yet Back closes at once.
        if(lin_wallet_words.getVisibility()== View.VISIBLE  && walletaction==0) {
            showBackDialog();
        }else{
            mainActivity.finish();
        }
    }

    /**
     * Confirm closes the dialog and finishes the activity, while cancel only closes the dialog and
     * leaves the words panel up.
     */
    private void  showBackDialog(){
        // The two button labels are passed in order, the confirm label first and the cancel label
        // second.
        final ArrayList<String> msgs=new ArrayList<String>();
        msgs.add(getString(R.string.title_ensure));
        msgs.add(getString(R.string.title_cancel));
        final NormalDialog confirmDialog = new NormalDialog(mainActivity, "免责声明", "请确保已备份钱包至安全的地方，示例科技不承担任何钱包丢失、被盗、忘记密码等产生的资产损失！", msgs);
        confirmDialog.show();

        confirmDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                confirmDialog.dismiss();
                mainActivity.finish();
            }

            @Override
            public void doCancel() {
                confirmDialog.dismiss();
            }
        });
    }
}
