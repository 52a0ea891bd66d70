/*
 * Holds one contact as used by the app: name, id, one mail, an optional picture and a set of phone
 * numbers. isScydoContact and getScydoContactNumber pass each number to
 * UserAccount.getInstance().IsContactRegistered, stopping at the first number it accepts.
 */
package shared.Data;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Iterator;

public class ContactData {

    private String m_sName;
    /**
     * A set, so adding the same number twice keeps one copy; iteration order is not insertion
     * order, so which number is checked first is not defined by the order numbers were added.
     */
    private HashSet<String>  m_cPhoneNumbers;
    private String  m_sMail;
    private String  m_sId;
    private Bitmap m_Picture;

    private String  m_sScydoContactNumber;

    public ContactData(){
        m_cPhoneNumbers =new HashSet<String>();
        m_Picture =null;
    }

    public String getName(){
        return m_sName;
    }

    public void setName(String sName){
        m_sName=sName;
    }

    public boolean isScydoContact(){
        boolean bScydoContact=false;

        // One PhoneNumberClean is reused for every number checked in the loop.
        IUserAccount.PhoneNumberClean cPhoneNumberClean=new IUserAccount.PhoneNumberClean();

        for (Iterator it = m_cPhoneNumbers.iterator(); it.hasNext() && bScydoContact ==false;){
            String sPhoneNumber=(String)(it.next());
            bScydoContact= UserAccount.getInstance().IsContactRegistered(sPhoneNumber, cPhoneNumberClean);
        }
        return bScydoContact;
    }

    public String getScydoContactNumber(){
        // Stays empty when there are no numbers or none is registered; after a match it is read
        // from sPhoneNumberClean of the object passed to the check, not from the raw number.
        String sScydoContactNumber="";
        boolean bScydoContact=false;

        IUserAccount.PhoneNumberClean cPhoneNumberClean=new IUserAccount.PhoneNumberClean();

        for (Iterator it = m_cPhoneNumbers.iterator(); it.hasNext() && bScydoContact ==false;){
            String sPhoneNumber=(String)(it.next());
            bScydoContact= UserAccount.getInstance().IsContactRegistered(sPhoneNumber, cPhoneNumberClean);
            if (bScydoContact){
                sScydoContactNumber=cPhoneNumberClean.sPhoneNumberClean;
            }
        }
        return sScydoContactNumber;
    }

    public void setPhoneNumber(String sPhoneNumber){
        m_cPhoneNumbers.add(sPhoneNumber);
    }

    public String[] getPhoneNumbers(){
        // The array is sized to the set so toArray fills it in place, in the set's iteration
        // order.
        String[] sa = new String[m_cPhoneNumbers.size()];
        sa = m_cPhoneNumbers.toArray(sa);

        return sa;

    }

    public String getMail(){
        return m_sMail;
    }

    public void setMail(String sMail){
        // Replaces any earlier mail, so only the last one set is kept.
        m_sMail=sMail;
    }

    public String getId(){
        return m_sId;
    }

    public void setId(String sId){
        m_sId=sId;
    }

    public void setPicture(Bitmap picture){
        m_Picture=picture;
    }

    public Bitmap getPicture(){
        return m_Picture;
    }

    public boolean hasPicture(){
        return (m_Picture !=null);
    }
}
