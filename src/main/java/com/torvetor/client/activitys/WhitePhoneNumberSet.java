/*
 * Edits the primary and secondary phone numbers for one relation; the relation index arrives in
 * the "attri" extra along with any existing numbers and the title. Each number can be typed,
 * cleared with its delete button, filled from the system contact picker, or swapped with the
 * other. Picker results return through onActivityResult as request 1 for the primary field and
 * request 2 for the secondary. handleContactPick then loads the contact's numbers and fills the
 * matching field or offers a choice. Next validates the numbers and returns them with result code
 * 1, which WhitePhoneListRelationshipSet forwards to its own caller.
 */
package com.torvetor.client.activitys;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;

import app.model.WatchInfo;

import app.util.DialogFactory;
import app.util.FileUtil;
import app.util.ToastHelper;

public class WhitePhoneNumberSet extends NormalActivity implements
        View.OnClickListener {

    private View backButton;
    private Button nextButton;
    private EditText phoneEdit;
    private ImageView pickContactButton;
    private ImageButton deleteButton;
    private TextView addFamilyNumView;
    private EditText subPhoneEdit;
    private ImageView pickSubContactButton;
    private WatchInfo prefs;
    /**
     * Relation index from "attri", defaulting to 0. relationName turns it into the label shown in
     * the heading.
     */
    private int relation;
    private String number;
    private String subNumber;
    private ImageButton deleteSubButton;
    /**
     * Zero-based position, in contactNumbers, of the number last chosen in the selection dialog.
     */
    private int contactIndex;
    /**
     * Numbers of the most recently picked contact. The list is cleared at the start of each pick
     * and read later by the dialog listeners, so it must outlive handleContactPick.
     */
    final ArrayList<String> contactNumbers = new ArrayList<String>();
    private ImageView exchangeButton;

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_next_step);
        nextButton.setOnClickListener(this);
        addFamilyNumView = (TextView) findViewById(R.id.add_family_num);
        // relationName needs relation to be set already, which onCreate does before calling
        // initViews.
        addFamilyNumView.setText(this.getString(R.string.bind_family_number,
                relationName()));
        phoneEdit = (EditText) findViewById(R.id.edit_phonenum);
        pickContactButton = (ImageView) findViewById(R.id.pick_contact);
        pickContactButton.setOnClickListener(this);
        deleteButton = (ImageButton) findViewById(R.id.delete_keyword);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.INVISIBLE);
        // The watcher is attached before the field is prefilled, so a passed-in number makes the
        // delete button visible straight away.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (!s.toString().equals("")) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // A missing "number" extra gives null, which setText shows as empty text.
        phoneEdit.setText(number);
        // Puts the cursor after the last character, so typing continues the existing number.
        phoneEdit.setSelection(phoneEdit.getText().toString().length());

        deleteSubButton = (ImageButton) findViewById(R.id.delete_sub_keyword);
        deleteSubButton.setOnClickListener(this);
        deleteSubButton.setVisibility(View.INVISIBLE);
        subPhoneEdit = (EditText) findViewById(R.id.edit_sub_phonenum);
        subPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (!s.toString().equals("")) {
                    deleteSubButton.setVisibility(View.VISIBLE);
                } else {
                    deleteSubButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The secondary field is filled only when a secondary number was passed in.
        if (null != subNumber) {
            subPhoneEdit.setText(subNumber);
        }
        pickSubContactButton = (ImageView) findViewById(R.id.pick_sub_contact);
        pickSubContactButton.setOnClickListener(this);
        exchangeButton = (ImageView) findViewById(R.id.img_num_exchange);
        exchangeButton.setOnClickListener(this);
    }

    /**
     * Indices 0 to 23 map to their relation strings. Any other value gives an empty string, which
     * leaves the name out of the heading.
     */
    private String relationName() {
        return this.relation == 0 ? this.getText(R.string.relation_0)
                .toString() : this.relation == 1 ? this
                .getText(R.string.relation_1).toString() : this.relation == 2 ? this
                .getText(R.string.relation_2).toString() : this.relation == 3 ? this
                .getText(R.string.relation_3).toString() : this.relation == 4 ? this
                .getText(R.string.relation_4).toString() : this.relation == 5 ? this
                .getText(R.string.relation_5).toString() : this.relation == 6 ? this
                .getText(R.string.relation_6).toString() : this.relation == 7 ? this
                .getText(R.string.relation_7).toString() : this.relation == 8 ? this
                .getText(R.string.relation_8).toString() : this.relation == 9 ? this
                .getText(R.string.relation_9).toString() : this.relation == 10 ? this
                .getText(R.string.relation_10).toString() : this.relation == 11 ? this
                .getText(R.string.relation_11).toString() : this.relation == 12 ? this
                .getText(R.string.relation_12).toString() : this.relation == 13 ? this
                .getText(R.string.relation_13).toString() : this.relation == 14 ? this
                .getText(R.string.relation_14).toString() : this.relation == 15 ? this
                .getText(R.string.relation_15).toString() : this.relation == 16 ? this
                .getText(R.string.relation_16).toString() : this.relation == 17 ? this
                .getText(R.string.relation_17).toString() : this.relation == 18 ? this
                .getText(R.string.relation_18).toString() : this.relation == 19 ? this
                .getText(R.string.relation_19).toString() : this.relation == 20 ? this
                .getText(R.string.relation_20).toString() : this.relation == 21 ? this
                .getText(R.string.relation_21).toString() : this.relation == 22 ? this
                .getText(R.string.relation_22).toString() : this.relation == 23 ? this
                .getText(R.string.relation_23).toString() : "";
    }

    private void handleContactPick(Cursor cursor, int type) {
        // Cleared first so numbers from an earlier pick never mix into this one.
        contactNumbers.clear();
        int hasPhoneNum = cursor
                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        int cursorSize = cursor.getCount();
        // An empty cursor returns before any toast, so the user gets no message.
        if (cursorSize <= 0) {
            return;
        } else {
            // The cursor must already be on its first row, which onActivityResult ensures. Only
            // contacts flagged as having numbers lead to the phone query.
            if (cursor.getInt(hasPhoneNum) > 0) {
                String id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                // Fetches every phone row whose contact id matches the picked contact.
                Cursor c = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                + " = ?", new String[] { id }, null);
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        int phoneCol = c
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int typeCol = c
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                        int phoneType = c.getInt(typeCol);

                        String phoneNum = c.getString(phoneCol);
                        // Empty numbers are skipped and never reach the list.
                        if ((!phoneNum.equals(""))) {
                            phoneNum = FileUtil.formatPhoneNumber(phoneNum);
                            // Duplicates are checked after formatting, so two stored forms that
                            // format to the same text count once.
                            if (contactNumbers.contains(phoneNum)) {
                                c.moveToNext();
                                continue;
                            }
                            contactNumbers.add(phoneNum);
                        }
                        c.moveToNext();
                    }
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        }

        // Zero numbers shows a toast, one number fills the field directly, and more than one opens
        // a dialog listing them.
        int numSize = contactNumbers.size();
        if (type == 1) {
            if (numSize == 0) {
                ToastHelper.showTextToast(WhitePhoneNumberSet.this,
                        this.getText(R.string.contact_has_no_phonenumber)
                                .toString());
            } else if (numSize == 1) {
                phoneEdit.setText(this.contactNumbers.get(0).toString());
                phoneEdit.setSelection(this.contactNumbers.get(0).toString()
                        .length());
            } else if (numSize > 1) {
                DialogFactory
                        .createSimpleItemSelectDialog(this,
                                this.contactNumbers,
                                new DialogFactory.IndexListener() {
                                    @Override
                                    public void onIndexSelected(View v,
                                            int index) {
                                        // Subtracts one from the index the dialog reports before
                                        // reading the list.
                                        contactIndex = index - 1;
                                        phoneEdit
                                                .setText(contactNumbers
                                                        .get(contactIndex)
                                                        .toString());
                                        phoneEdit.setSelection(contactNumbers
                                                .get(contactIndex).toString()
                                                .length());
                                    }
                                }).show();
            }
        } else if (type == 2) {
            // Same three cases as above, but the result fills the secondary field.
            if (numSize == 0) {
                ToastHelper.showTextToast(WhitePhoneNumberSet.this,
                        this.getText(R.string.contact_has_no_phonenumber)
                                .toString());
            } else if (numSize == 1) {
                subPhoneEdit.setText(this.contactNumbers.get(0).toString());
                subPhoneEdit.setSelection(this.contactNumbers.get(0).toString()
                        .length());
            } else if (numSize > 1) {
                DialogFactory
                        .createSimpleItemSelectDialog(this,
                                this.contactNumbers,
                                new DialogFactory.IndexListener() {
                                    @Override
                                    public void onIndexSelected(View v,
                                            int index) {
                                        contactIndex = index - 1;
                                        subPhoneEdit
                                                .setText(contactNumbers
                                                        .get(contactIndex)
                                                        .toString());
                                        subPhoneEdit
                                                .setSelection(contactNumbers
                                                        .get(contactIndex)
                                                        .toString().length());
                                    }
                                }).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled pick leaves both fields unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 1:
                        if (null != data) {
                            // managedQuery hands the cursor to the activity to manage over its
                            // lifecycle.
                            Cursor cursor = managedQuery(data.getData(), null,
                                    null, null, null);
                            if (null != cursor) {
                                // Moves to the picked contact's row, which handleContactPick reads
                                // without moving the cursor.
                                cursor.moveToFirst();
                                handleContactPick(cursor, 1);
                            }
                        }
                        break;

                    case 2:
                        if (null != data) {
                            Cursor cursor = managedQuery(data.getData(), null,
                                    null, null, null);
                            if (null != cursor) {
                                cursor.moveToFirst();
                                handleContactPick(cursor, 2);
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            this.finish();
        } else if (nextButton == v) {
            // The primary number must pass FileUtil.checkPhoneNumber with 2 as its second
            // argument, or nothing is returned and a format toast is shown.
            if (FileUtil.checkPhoneNumber(phoneEdit
                    .getText().toString(), 2)) {
                Intent data = new Intent();
                data.putExtra("number",
                        phoneEdit.getText().toString());
                // A secondary number that fails the same check is left out with a warning toast,
                // but the screen still returns the primary number.
                if (FileUtil.checkPhoneNumber(
                        this.subPhoneEdit.getText().toString(), 2)) {
                    data.putExtra("sub_number",
                            subPhoneEdit.getText().toString());
                } else {
                    ToastHelper.showTextToast(WhitePhoneNumberSet.this,
                            this.getText(R.string.format_error1).toString());
                }
                // Result code 1 is what WhitePhoneListRelationshipSet checks for request 1 before
                // forwarding the data.
                this.setResult(1, data);
                this.finish();
            } else {
                ToastHelper.showTextToast(WhitePhoneNumberSet.this, this
                        .getText(R.string.format_error0).toString());
            }
        } else if (pickContactButton == v) {
            startActivityForResult(new Intent("android.intent.action.PICK",
                    ContactsContract.Contacts.CONTENT_URI), 1);
        } else if (deleteButton == v) {
            phoneEdit.setText("");
            deleteButton.setVisibility(View.INVISIBLE);
        } else if (deleteSubButton == v) {
            // Clearing the text fires the secondary watcher, which hides this delete button.
            subPhoneEdit.setText("");
        } else if (pickSubContactButton == v) {
            startActivityForResult(new Intent("android.intent.action.PICK",
                    ContactsContract.Contacts.CONTENT_URI), 2);
        } else if (v == exchangeButton) {
            // Both texts are read before either is written, so neither value is lost. The watchers
            // then update both delete buttons.
            String num_1 = phoneEdit.getText().toString();
            String num_2 = subPhoneEdit.getText().toString();
            phoneEdit.setText(num_2);
            subPhoneEdit.setText(num_1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.white_phone_number_set);

        Intent intent = this.getIntent();
        // Extras are read before initViews because it uses relation, number and subNumber.
        relation = intent.getIntExtra(
                "attri", 0);
        number = intent.getStringExtra("number");
        subNumber = intent
                .getStringExtra("sub_number");
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // The "title" extra must be present here; WhitePhoneListRelationshipSet always sends the
        // text of its own title.
        tv_title.setText(intent.getStringExtra("title").toString());
        app = ((TorvetorApp) getApplication());
        prefs = ((TorvetorApp) getApplication()).getAccount().getCurrentWatch();
        initViews();
    }
}
