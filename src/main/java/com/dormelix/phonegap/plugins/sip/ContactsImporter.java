/*
 * Reads all rows of the Android contacts Data table sorted by contact id, folds each run of rows
 * sharing an id into one contact, and passes the contacts as JSON strings to
 * SipPlugin.ContactsImported. Each row holds one kind of data, picked by its MIME type, and name,
 * organization, email, phone and nickname rows fill the fields of the contact being collected. A
 * contact is written out when the next id appears, and the final one after the cursor is
 * exhausted. importContacts collects the list and sendBatches splits it into JSON arrays of up to
 * 100 entries.
 */
package com.dormelix.phonegap.plugins.sip;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactsImporter {
    private Activity activity;

    public ContactsImporter(Activity activity) {
        this.activity = activity;
    }

    // Sends the contacts in batches of 100, flagging the last batch
    private static void sendBatches(List contacts) {
        // A batch is flushed when it reaches 100 entries or at the last element. For example, 250
        // contacts give batches of 100, 100 and 50, and only the third is flagged last. Exactly
        // 200 give two batches of 100, with the second flagged. An empty list sends nothing.
        List<String> batch = new ArrayList<String>(100);
        // j is the index of the current element and k the total, so j == k - 1 marks the last one.
        int j = 0;
        int k = contacts.size();
        Iterator i = contacts.iterator();

        while (i.hasNext()) {
            String contact = (String) i.next();
            batch.add(contact);
            if (batch.size() == 100 || j == k - 1) {
                JSONArray json = new JSONArray(batch);
                SipPlugin.ContactsImported(json.toString(), (j == k - 1));
                // A fresh list starts the next batch; the sent one was already serialized.
                batch = new ArrayList<String>(100);
            }
            j++;
        }
    }

    /**
     * Cursor columns may be null; mapping them to "" lets the length checks and string calls below
     * work on every row.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public final void importContacts(String sipIdentity) {
        String organization = "";
        // Rows come sorted ascending by CONTACT_ID, and the grouping below depends on it: all rows
        // of one contact must be adjacent.
        Cursor c = activity.getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
                new String[]{
                        android.provider.ContactsContract.Data.CONTACT_ID,
                        android.provider.ContactsContract.Data.CONTACT_ID,
                        android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                        android.provider.ContactsContract.CommonDataKinds.Email.DATA,
                        android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                        android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
                        android.provider.ContactsContract.CommonDataKinds.Nickname.NAME,
                        android.provider.ContactsContract.Data.MIMETYPE
                },
                null,
                null,
                android.provider.ContactsContract.Data.CONTACT_ID + " ASC");

        // Positions the cursor on the first row for the do-while below; with zero rows nothing is
        // read and the cursor is just closed.
        c.moveToFirst();
        if (c.getCount() > 0) {
            // Column indices are looked up once; each is read only on rows whose MIME type matches
            // its kind.
            final int sCONTACT_IDIndex = c.getColumnIndex(android.provider.ContactsContract.Data.CONTACT_ID);
            final int sGIVEN_NAMEIndex = c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            final int sFAMILY_NAMEIndex = c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            final int sORGANIZATIONIndex = c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY);
            final int sEMAILIndex = c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA);
            final int sPHONEIndex = c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int sNICKIndex = c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Nickname.NAME);
            final int MIDDLE_NAMEIndex = c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
            // Seeding contactID with the first row's id keeps the first row from counting as an id
            // change.
            int contactID = c.getInt(sCONTACT_IDIndex);
            int currentID = -1;

            String firstName = "";
            String lastName = "";
            String email = "";
            String firstPhoneNumber = "";
            String secondPhoneNumber = "";
            String nick = "";

            // One JSONObject is reused for all contacts; every key is rewritten before each
            // toString, so each stored string holds only that contact's values.
            JSONObject jsonObject = new JSONObject();
            String stringRepresentation = "";
            final int total = c.getCount();

            List<String> contacts = new ArrayList<String>(total);

            // Starts true; at each id change it becomes false, and only a phone row sets it back to
            // true, so later contacts are stored only if they have a phone number.
            boolean nonEmpty = true;
            do {
                currentID = c.getInt(sCONTACT_IDIndex);
                // Store the collected contact when the contact id changes; the last one is stored
                // after the loop
                if (contactID != currentID) {
                    if (nonEmpty) {
                        try {
                            // All fields except account and nick are HTML-escaped, organization
                            // goes under the key sip, and isDirty, isRemoved and contactID are
                            // fixed to true, false and 0.
                            jsonObject.put("account", sipIdentity)
                                    .put("nick", nick)
                                    .put("firstName", StringEscapeUtils.escapeHtml4(firstName))
                                    .put("lastName", StringEscapeUtils.escapeHtml4(lastName))
                                    .put("sip", StringEscapeUtils.escapeHtml4(organization))
                                    .put("email", StringEscapeUtils.escapeHtml4(email))
                                    .put("firstPhoneNumber", StringEscapeUtils.escapeHtml4(firstPhoneNumber))
                                    .put("secondPhoneNumber", StringEscapeUtils.escapeHtml4(secondPhoneNumber))
                                    .put("isDirty", true)
                                    .put("isRemoved", false)
                                    .put("contactID", 0);

                            stringRepresentation = jsonObject.toString();
                            contacts.add(stringRepresentation);
                        } catch (JSONException e) {
                            // On a JSON failure that contact is skipped and the loop goes on.
                            e.printStackTrace();
                        }
                    }

                    // The fields are reset on every id change, stored or skipped, so the next
                    // contact starts empty.
                    organization = "";
                    email = "";
                    secondPhoneNumber = "";
                    firstPhoneNumber = "";
                    nick = "";
                    lastName = "";
                    firstName = "";
                    nonEmpty = false;
                }

                if (contactID != currentID) {
                    // The tracked id moves to the new contact only after the old one has been
                    // handled.
                    contactID = currentID;
                }

                String mimeType = c.getString(c.getColumnIndex(android.provider.ContactsContract.Data.MIMETYPE));

                if (mimeType.equals("vnd.android.cursor.item/name")) {
                    firstName = nullToEmpty(c.getString(sGIVEN_NAMEIndex));
                    lastName = nullToEmpty(c.getString(sFAMILY_NAMEIndex));

                    String middleName = nullToEmpty(c.getString(MIDDLE_NAMEIndex));
                    // A given name of just "." is joined with a non-empty middle name, so "." with
                    // middle name "Ann" becomes ".Ann".
                    if (firstName.equals(".") && middleName.length() > 0) {
                        firstName = firstName.concat(middleName);
                    }
                } else if (mimeType.equals("vnd.android.cursor.item/organization")) {
                    // Name, organization, email and nickname rows overwrite, so when a contact has
                    // several of one kind, the last row read wins.
                    organization = nullToEmpty(c.getString(sORGANIZATIONIndex));
                } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                    email = nullToEmpty(c.getString(sEMAILIndex));
                } else if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                    // The first two phone rows fill the two slots and any further ones are
                    // ignored; dashes are stripped, so 555-0100 becomes 5550100.
                    if (firstPhoneNumber.length() == 0) {

                        firstPhoneNumber = nullToEmpty(c.getString(sPHONEIndex)).replaceAll("-", "");
                        // Only the first phone row needs to set the flag, since the second slot
                        // fills only after the first.
                        nonEmpty = true;
                    } else if (secondPhoneNumber.length() == 0) {
                        secondPhoneNumber = nullToEmpty(c.getString(sPHONEIndex)).replaceAll("-", "");
                    }
                } else if (mimeType.equals("vnd.android.cursor.item/nickname")) {
                    nick = nullToEmpty(c.getString(sNICKIndex));
                }
            } while (c.moveToNext());

            // Store the last collected contact
            if (nonEmpty) {
                // Same record as inside the loop, since the final contact never meets an id
                // change.
                try {
                    jsonObject.put("account", sipIdentity)
                            .put("nick", nick)
                            .put("firstName", StringEscapeUtils.escapeHtml4(firstName))
                            .put("lastName", StringEscapeUtils.escapeHtml4(lastName))
                            .put("sip", StringEscapeUtils.escapeHtml4(organization))
                            .put("email", StringEscapeUtils.escapeHtml4(email))
                            .put("firstPhoneNumber", StringEscapeUtils.escapeHtml4(firstPhoneNumber))
                            .put("secondPhoneNumber", StringEscapeUtils.escapeHtml4(secondPhoneNumber))
                            .put("isDirty", true)
                            .put("isRemoved", false)
                            .put("contactID", 0);

                    stringRepresentation = jsonObject.toString();
                    contacts.add(stringRepresentation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            sendBatches(contacts);
        }

        // Runs whether or not there were rows, releasing the cursor.
        c.deactivate();
        c.close();
    }
}
