/*
 * Lets the user add a wallet address book entry, or edit one passed in, and save it to the local
 * database and to the list AddressBook keeps in memory. onCreate picks the mode: an "obj" extra
 * with an address means edit, and anything else means add. The save button builds a fresh entry
 * from the form and hands it to saveAdress. Its background step writes the database, and its
 * UI-thread step updates the shared list and closes the screen. The scan icon starts a barcode
 * scan, and onActivityResult puts the scanned text into the address field.
 */
package com.drarolia.burn.activity.wallet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.activity.CustomScanActivity;
import com.drarolia.burn.entity.AddressBook;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;

public class WalletAddressBookEditActivity extends BaseFragmentActivity implements View.OnClickListener {

    LinearLayout topbar_back;
    TextView topbar_title;
    TextView topbar_save;
    View topView;
    EditText adress_address;
    EditText adress_name;
    EditText adress_mobile;
    EditText adress_email;
    EditText adress_remark;
    ImageView adress_sys;

    /**
     * The entry being edited; every save replaces it with a new object built from the form, so
     * fields other than the five on screen are not carried over.
     */
    AddressBook obj;
    /**
     * Set while a save task runs, so repeated taps on save start only one task; it is cleared when
     * the task finishes, whatever the outcome.
     */
    boolean ispost = false;
    /**
     * True unless onCreate received an entry with an address; it decides between adding to and
     * replacing in the shared list, and whether an old row may be deleted.
     */
    boolean isAdd = true;
    /** The address the edited entry had when it was opened. */
    String oldAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook_edit);
        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        topbar_title = (TextView) findViewById(R.id.topbar_title);
        topbar_save = (TextView) findViewById(R.id.topbar_save);
        adress_address = (EditText) findViewById(R.id.adress_address);
        adress_name = (EditText) findViewById(R.id.adress_name);
        adress_mobile = (EditText) findViewById(R.id.adress_mobile);
        adress_email = (EditText) findViewById(R.id.adress_email);
        adress_remark = (EditText) findViewById(R.id.adress_remark);
        adress_sys = (ImageView) findViewById(R.id.adress_sys);


        topbar_title.setText(getString(R.string.addressbook));
        topbar_back.setOnClickListener(this);
        adress_sys.setOnClickListener(this);
        topbar_save.setOnClickListener(this);
        topbar_save.setVisibility(View.VISIBLE);

        Bundle bundle = getIntent().getExtras();

        if (bundle !=null){
            if (bundle.getSerializable("obj")!=null){
                this.obj = (AddressBook)bundle.getSerializable("obj");
            }
        }
        // An entry without an address is treated as a new one, since edits are matched by address;
        // each field is filled only when non-null, so missing values leave the field blank.
        if (obj!=null && obj.getAddress()!=null){
            isAdd = false;
            oldAddress = obj.getAddress();
            if (obj.getAddress()!=null) adress_address.setText(obj.getAddress());
            if (obj.getMobile()!=null) adress_mobile.setText(obj.getMobile());
            if (obj.getEmail()!=null) adress_email.setText(obj.getEmail());
            if (obj.getName()!=null) adress_name.setText(obj.getName());
            if (obj.getRemark()!=null) adress_remark.setText(obj.getRemark());
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;

            case R.id.topbar_save:
                // Only address and name go through CheckEditText; mobile, email and remark may be
                // left empty and are then saved as empty strings.
                if (Waiter.CheckEditText(adress_address) &&
                        Waiter.CheckEditText(adress_name)) {
                    obj = new AddressBook();
                    obj.setAddress(adress_address.getText().toString());
                    obj.setName(adress_name.getText().toString());
                    obj.setMobile(adress_mobile.getText().toString());
                    obj.setEmail(adress_email.getText().toString());
                    obj.setRemark(adress_remark.getText().toString());
                    saveAdress();
                }
                break;
            case R.id.adress_sys:
                // Uses the ZXing integrator with the custom capture screen, any barcode format and
                // free rotation; the result comes back in onActivityResult under
                // IntentIntegrator.REQUEST_CODE.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt("将二维码/条码放入框内，即可自动扫描");//设置提示语
                integrator.setOrientationLocked(false);//扫描方向是否锁定
                integrator.setCaptureActivity(CustomScanActivity.class);//设置自定义的activity是CustomScanActivity
                integrator.initiateScan(); //初始化扫描
                break;

        }
    }

    public void saveAdress(){

        if (ispost) return ;
        ispost = true;
          // The task runs on the thread pool executor, so it is not queued behind other AsyncTasks
          // that use the default serial executor.
          new AsyncTask<Void, Void, Integer>(){

              @Override
              protected Integer doInBackground(Void... params) {
                  DBHelper dbhelper = new DBHelper(getApplicationContext());
                  // When an edit changes the address, the row stored under the old address is
                  // deleted before the new entry is written; an unchanged address is left to
                  // addressbookToSql.
                  if (!isAdd && !oldAddress.equals(obj.getAddress())) {
                      dbhelper.getWritableDatabase().delete(DBHelper.TABLE_ADDRESSBOOK, "address=?", new String[]{oldAddress});
                  }
                  // The task returns 0 when addressbookToSql reports success and -1 otherwise; on
                  // -1 the screen stays open with the form as typed.
                  boolean status = dbhelper.addressbookToSql(obj);
                  if (!status) return -1 ;
                  return 0 ;
              }

              @Override
              protected void onPostExecute(Integer integer) {
                  ispost = false;
                  if (integer==0){
                      ArrayList<AddressBook> list = AddressBook.getAddressbookList();
                      // A null shared list is replaced by an empty one, so a first entry can still
                      // be added and stored.
                      if (list == null) list = new ArrayList<AddressBook>();
                      if (isAdd){
                          list.add(obj);
                      }else {
                          // If no entry matches the old address, the shared list is stored back
                          // unchanged.
                          if (list.size()>0){
                              for (int i = 0;i<list.size();i++){
                                  // Entries are matched by the address the entry was opened with.
                                  if (list.get(i).getAddress().equals(oldAddress)) {
                                      list.set(i, obj);
                                      break;
                                  }
                              }
                          }
                      }
                      AddressBook.setAddressbookList(list);
                      Intent intent = new Intent(WalletAddressBookEditActivity.this, WalletAddressBookActivity.class);
                      setResult(0,intent);
                      finish();
                  }
              }
          }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || data.equals("")) {
            return;
        }
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    // A scan that yields no text, as when the user cancels, shows a message and
                    // leaves the field unchanged.
                    if (result.getContents() == null) {
                        Toast.makeText(this, getString(R.string.message_notnull), Toast.LENGTH_LONG).show();
                    } else {
                        // scanResult 为 获取到的字符串
                        String scanResult = result.getContents();
                        // Text longer than 42 characters is cut to its first 42: a 50-character
                        // scan keeps characters 0 to 41, and a 30-character one is kept whole.
                        if(scanResult.length()>42){
                            scanResult = scanResult.substring(0,42);
                        }
                        adress_address.setText(scanResult);
                    }
                }
                break;
        }
    }


}
