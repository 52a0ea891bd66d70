/*
 * Holds loaded contacts as a list of Contact records, each with an id, name, starred flag, phone
 * numbers and mails, and turns them into the shapes callers need: parallel name and number lists,
 * ContactData objects for all contacts, or ContactData for starred ones only. clone copies down to
 * each string, so a copy shares no list with its source. fillEmail asks the Android contacts
 * provider for one contact's mail.
 */
package shared.Data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class CAsyncContactsQueryResult implements Cloneable {

    public ArrayList<Contact> contactList;

    public CAsyncContactsQueryResult() {
        contactList = new ArrayList<Contact>();
    }

    public void Clear(){
        contactList.clear();
    }

    /**
     * Contact is an inner class tied to an outer instance, so this gives callers a way to create
     * one.
     */
    public Contact getContact(){
        return new Contact();
    }


    public class Contact implements Cloneable{

        public String sId;
        public String sContactName;
        public String sStarred;
        public ArrayList<String> asPhoneNumberArray;
        public ArrayList<String> asMailArray;

        public Contact(){

            // Fields start as empty strings rather than null, so the compareTo in
            // getFavoriteContactData and the copies in clone also work on an unfilled contact.
            this.sId=new String("");
            this.sContactName=new String("");
            this.sStarred=new String("");

            asPhoneNumberArray=new ArrayList<String>();
            asMailArray=new ArrayList<String>();
        }

        public void Clear(){
            sId="";
            sContactName="";
            sStarred="";
            asPhoneNumberArray.clear();
            asMailArray.clear();
        }

        public Object clone(){
            Contact cNewContact = new Contact();

            cNewContact.sStarred=new String(this.sStarred);
            cNewContact.sId=new String(this.sId);
            cNewContact.sContactName=new String(this.sContactName);
            int i;
            for (i=0;i<this.asPhoneNumberArray.size();i++){
                cNewContact.asPhoneNumberArray.add(new String(this.asPhoneNumberArray.get(i)));
            }

            for (i=0;i<this.asMailArray.size();i++){
                cNewContact.asMailArray.add(new String(this.asMailArray.get(i)));
            }

            return cNewContact;
        }
    }

    public Object clone(){
        CAsyncContactsQueryResult cNewQueryResult = new CAsyncContactsQueryResult();

        for (int i=0; i<this.contactList.size();i++){
            // Each contact is deep-copied through Contact.clone, in the same order as the source
            // list.
            cNewQueryResult.contactList.add((Contact)this.contactList.get(i).clone());
        }

        return cNewQueryResult;
    }

    /**
     * One entry per phone number, with the name repeated: contact A with numbers n1, n2 and
     * contact B with n3 give names [A, A, B], numbers [n1, n2, n3] and return 3. Contacts without
     * numbers add nothing, and the returned count equals the length of either list.
     */
    public int getContactData(ArrayList<String> asContactNameArray,
                              ArrayList<String> asPhoneNumberArray) {
        int iArraySize=0;
        int i;
        for (i = 0; i < this.contactList.size(); i++) {
            iArraySize=iArraySize+contactList.get(i).asPhoneNumberArray.size();
        }
        asContactNameArray.clear();
        asPhoneNumberArray.clear();
        int iElement=0;
        for (i = 0; i < this.contactList.size(); i++) {
            for (int j=0;j<this.contactList.get(i).asPhoneNumberArray.size();j++){
                asContactNameArray.add(this.contactList.get(i).sContactName);
                asPhoneNumberArray.add(this.contactList.get(i).asPhoneNumberArray.get(j));
                iElement++;
            }
        }
        return (iArraySize);
    }

    /**
     * ContactData keeps numbers in a set, so duplicates collapse, and setMail replaces, so only
     * the last mail in asMailArray is kept.
     */
    public void getContactData(ArrayList<ContactData> acContactData) {
        int i;

        acContactData.clear();
        for (i = 0; i < this.contactList.size(); i++) {
            ContactData cContactData = new ContactData();
            cContactData.setId(contactList.get(i).sId);
            cContactData.setName(contactList.get(i).sContactName);
            for (int j=0;j<contactList.get(i).asPhoneNumberArray.size();j++){
                cContactData.setPhoneNumber(contactList.get(i).asPhoneNumberArray.get(j));
            }
            for (int j=0;j<contactList.get(i).asMailArray.size();j++){
                cContactData.setMail(contactList.get(i).asMailArray.get(j));
            }
            acContactData.add(cContactData);
        }
    }

    public void getFavoriteContactData(ArrayList<ContactData> acContactData) {
        int i;

        acContactData.clear();
        for (i = 0; i < this.contactList.size(); i++) {
            // A contact counts as a favourite only when its starred text is exactly "1".
            if (contactList.get(i).sStarred.compareTo("1")==0) {
                ContactData cContactData=new ContactData();
                cContactData.setId(contactList.get(i).sId);
                cContactData.setName(contactList.get(i).sContactName);
                for (int j=0;j<contactList.get(i).asPhoneNumberArray.size();j++){
                    cContactData.setPhoneNumber(contactList.get(i).asPhoneNumberArray.get(j));
                }
                for (int j=0;j<contactList.get(i).asMailArray.size();j++){
                    cContactData.setMail(contactList.get(i).asMailArray.get(j));
                }
                acContactData.add(cContactData);
            }
        }
    }

    /**
     * Queries the email rows whose contact id equals the ContactData's id; the loop breaks after
     * the first row, so only one mail is set, and with no rows the mail is left unchanged.
     */
    public void fillEmail(Context context, ContactData cContactData){
        Cursor emailCur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] { cContactData.getId() }, null);
        while (emailCur.moveToNext()) {
            String email = emailCur
                    .getString(emailCur
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            cContactData.setMail(email);
            break;
        }
        // The cursor is closed after reading so the provider query does not stay open.
        emailCur.close();
    }

}
