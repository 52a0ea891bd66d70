package solredor.Scydo;

import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.Chat.Storage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.Media.Media;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.UtcDate;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import java.util.Vector;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.IAsyncContacts;
import shared.Media.PhoneSpecific;
import shared.MobileVoip.Debug;
import shared.Web.IWebRequest;

/**
 * Implements the app-side ends of the call, chat, storage and charge interfaces. Chat storage
 * requests go to mChatDbs, and its results are returned to Storage.
 */
public class ScydoApplication extends Application implements ICallControl, IConfigurationStorage, IConnections, IMedia,
        IAsyncTcp, IAsyncUdp, IAsyncSsl, IUserAlert, IDns, IAsyncContacts, IUserAccount,
        IWebRequest, IP2P, ChatDAO.Callback, IStorage, IChat, ICharge {

    private boolean mStarted = false;

    private Ringtone mRingtone = null;
    private Vibrator mVibrator = null;
    private Handler mLoopHandler = new Handler();

    /**
     * Each tone has its own generator, so stopping one tone never cuts off another. All of them
     * play on the voice-call stream at volume 100, the top of ToneGenerator's 0..100 range.
     */
    private ToneGenerator mRingBackToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
    private ToneGenerator mBusyToneGenerator     = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
    private ToneGenerator mEndToneGenerator      = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
    private ToneGenerator mErrorToneGenerator    = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);

    private void startIncomingRingtone() {
        PhoneSpecific.Instance().setAudioManagerForRinging(this);

        // check if device is vibrate mode
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        // Vibrate in vibrate mode, or in normal mode when the ringer vibrate setting is on. Silent
        // mode never vibrates here.
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE ||
                (ringerMode == AudioManager.RINGER_MODE_NORMAL && audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)) {
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (mVibrator != null) {
                // Pattern: wait 500 ms, vibrate 800 ms, pause 400 ms. Repeat index 1 then loops
                // the 800/400 pair until cancel() is called in stopIncomingRingtone.
                mVibrator.vibrate(new long[] {500, 800, 400}, 1);
            }
        }

        // check if device has a ringtone;
        if (mRingtone == null) {
            // The ringtone is looked up once and kept for later calls. If there is no default
            // ringtone, only the vibration runs.
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alert != null) {
                mRingtone = RingtoneManager.getRingtone(this, alert);
            }
        }

        if (mRingtone != null) {
            if (!mRingtone.isPlaying()) {
                mRingtone.play();
            }
            // mRingtoneLoper runs 500 ms later. stopIncomingRingtone removes it before stopping
            // playback.
            mLoopHandler.postDelayed(mRingtoneLoper, 500);
        }
    }

    /**
     * Safe to call when nothing is ringing, because every step checks for null or for playing.
     */
    private void stopIncomingRingtone() {

        if (mRingtone != null) {
            mLoopHandler.removeCallbacks(mRingtoneLoper);
            if (mRingtone.isPlaying()) {
                mRingtone.stop();
            }
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }

        // Undoes the setAudioManagerForRinging call made at the start of startIncomingRingtone.
        PhoneSpecific.Instance().resetAudioManagerForRinging(this);
    }

    private void startOutgoingRingingTone() {
        // No duration is given, so this plays until stopOutgoingRingingTone.
        mRingBackToneGenerator.startTone(35);
    }

    private void stopOutgoingRingingTone() {
        mRingBackToneGenerator.stopTone();
    }

    private void startBusyTone() {
        // Ends by itself after 3000 ms, or earlier on stopBusyTone.
        mBusyToneGenerator.startTone(40, 3000);
    }

    private void stopBusyTone() {
        mBusyToneGenerator.stopTone();
    }

    private void startEndTone() {
        // Ends by itself after 2000 ms.
        mEndToneGenerator.startTone(32, 2000);
    }

    private void stopEndTone() {
        mEndToneGenerator.stopTone();
    }

    private void startErrorTone() {
        mErrorToneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 2000);
    }

    private void stopErrorTone() {
        mErrorToneGenerator.stopTone();
    }

    public void setMicrophoneMute(boolean on) {
        Media.getInstance().MuteMicrophone(on);
    }

    /**
     * Registered contacts get a p2p session using the cleaned number. Everyone else gets a
     * VoIP-out call with the number exactly as given.
     */
    public void StartAnyTypeCall(String phoneNumber) {
        Debug.Trace(this, "startAnyTypeCall - phoneNumber='%s'", phoneNumber);
        IUserAccount.PhoneNumberClean phoneNumberClean = new IUserAccount.PhoneNumberClean();
        // phoneNumberClean is an out parameter filled in by this call. It is only used when the
        // contact is registered.
        boolean isContactRegistered = UserAccount.getInstance().IsContactRegistered(phoneNumber, phoneNumberClean);
        Debug.Trace(this, "checkStartCallIntent - phoneNumber='%s', isContactRegistered=%s", phoneNumber, Boolean.toString(isContactRegistered));

        if (isContactRegistered) {
            Debug.Trace(this, "checkStartCallIntent - phoneNumber is Scydo contact, start p2p session");
            StartCallSession(phoneNumberClean.sPhoneNumberClean, "");
        } else {
            Debug.Trace(this, "checkStartCallIntent - phoneNumber is NOT a Scydo contact, start voip out");
            StartCall(phoneNumber);
        }
    }

    /**
     * Database communication
     */
    public AppChatControl mChatControl;

    private ChatDbs mChatDbs;

    @Override
    public void GetMessageResult(Object state, boolean success, MessageInfo mesInfo, MessageData mesData) {
        // Every result handler below follows the same rule: it forwards a result only while its
        // reference is still in mRunningQuery. Results that were cancelled or already answered are
        // dropped. state must be the Integer system reference queued by the matching IStorage
        // call.
        CLock.getInstance().myLock();
        try {
            if (mRunningQuery.remove(state)) {
                if (success) {
                    // A successful lookup with no message is reported as NotFound, not as Ok.
                    if (mesInfo == null) {
                        Storage.getInstance().GetMessageResult((Integer) state, Storage.Result.NotFound.getId(), null, null);
                    } else {
                        Storage.getInstance().GetMessageResult((Integer) state, Storage.Result.Ok.getId(), mesInfo, mesData);
                    }
                } else {
                    Storage.getInstance().GetMessageResult((Integer) state, Storage.Result.Error.getId(), null, null);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void GetAllMessagesResult(Object state, boolean bResult, MessageInfo[] arrMesInfo, MessageData[] arrMesData) {
        CLock.getInstance().myLock();
        try {
            if (mRunningQuery.remove(state)) {
                if (bResult) {
                    // Inside this branch bResult is true. So a null or empty list is reported as
                    // Ok with null arrays.
                    if (arrMesInfo == null || arrMesInfo.length == 0) {
                        Storage.getInstance().GetMessagesResult((Integer) state, bResult ? Storage.Result.Ok.getId() : Storage.Result.Error.getId(), null, null);
                    } else {
                        Storage.getInstance().GetMessagesResult((Integer) state, Storage.Result.Ok.getId(), arrMesInfo, arrMesData);
                    }
                } else {
                    Storage.getInstance().GetMessagesResult((Integer) state, Storage.Result.Error.getId(), null, null);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void GetConversationResult(Object state, boolean success, Conversation conversation) {
        CLock.getInstance().myLock();
        try {
            // This clears the pending entry but passes no result on to Storage.
            mRunningQuery.remove(state);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void GetConversationsResult(Object state, boolean success, Conversation[] convs) {
        Debug.Trace(this, "GetConversationsResult - state=%s", state);

        CLock.getInstance().myLock();
        try {
            if (mRunningQuery.remove(state)) {
                if (success) {
                    Storage.getInstance().GetAllConversationsResult((Integer) state, Storage.Result.Ok.getId(), convs);
                } else {
                    Storage.getInstance().GetAllConversationsResult((Integer) state, Storage.Result.Error.getId(), null);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * System references of storage requests still waiting for a ChatDAO result. Each IStorage call
     * adds one, and a result or a cancel removes it.
     */
    Vector<Integer> mRunningQuery = new Vector<>();

    /**
     * Interface from Storage
     */
    @Override
    public void IStorageCancel(int systemReference) {
        Debug.Trace(this, "IStorageCancel - systemReference=%d", systemReference);
        // Integer.valueOf makes this call Vector.remove(Object) and not remove(int index). A plain
        // int would remove by position.
        mRunningQuery.remove(Integer.valueOf(systemReference));
    }

    @Override
    public void IStorageGetAllConversations(int systemReference, String userName) {
        Debug.Trace(this, "IStorageGetAllConversations - systemReference=%d, userName=%s", systemReference, userName);
        mRunningQuery.add(systemReference);
        mChatDbs.GetConversations(this, systemReference, userName);
    }

    @Override
    public void IStorageDeleteConversation(int systemReference, String userName, String otherParty) {
        Debug.Trace(this, "IStorageDeleteConversation - systemReference=%d, userName=%s, otherParty=%s", systemReference, userName, otherParty);
        mRunningQuery.add(systemReference);
        mChatDbs.DeleteConversation(this, systemReference, userName, otherParty);
    }

    @Override
    public void IStorageGetMessages(int systemReference, String userName, String otherParty) {
        Debug.Trace(this, "IStorageGetMessages - systemReference=%d, userName=%s, otherParty=%s", systemReference, userName, otherParty);
        mRunningQuery.add(systemReference);
        mChatDbs.GetAllMessages(this, systemReference, userName, otherParty);
    }

    @Override
    public void IStorageInsertMessage(int systemReference, String userName, MessageInfo mesinfo, MessageData mesdata) {
        // mesinfo and mesdata are dereferenced here, so neither may be null.
        Debug.Trace(this, "IStorageInsertMessage - systemReference=%d, userName=%s, otherParty=%s, text=%s", systemReference, userName, mesinfo.sOtherParty, mesdata.sMessage);
        mRunningQuery.add(systemReference);
        mChatDbs.InsertMessage(this, systemReference, userName, mesinfo, mesdata);
    }

    @Override
    public void IStorageUpdateMessageStatus(int systemReference, String userName, long[] arrI64MessageReference,
            int eStatus, UtcDate tTimeStamp, int iErrorCode, String sErrorDescription) {
        // arrI64MessageReference is dereferenced for its length, so it may not be null.
        Debug.Trace(this, "IStorageUpdateMessageStatus - systemReference=%d, userName=%s, eStatus=%d, tTimeStamp=%s, iErrorCode=%d, sErrorDescription=%s, arrI64MessageReference.length=%d",
                systemReference, userName, eStatus, tTimeStamp, iErrorCode, sErrorDescription, arrI64MessageReference.length);
        mRunningQuery.add(systemReference);
        mChatDbs.UpdateMessageStatus(this, systemReference, userName, arrI64MessageReference, eStatus, tTimeStamp, iErrorCode, sErrorDescription);
    }

    @Override
    public void IStorageDeleteMessage(int systemReference, String userName, long i64MessageReference) {
        Debug.Trace(this, "IStorageDeleteMessage - systemReference=%d, userName=%s, i64MessageReference=%d", systemReference, userName, i64MessageReference);
        mRunningQuery.add(systemReference);
        mChatDbs.DeleteMessage(this, systemReference, i64MessageReference);
    }

    @Override
    public void IStorageGetMessage(int iSystemReference, String sUserName, long i64MessageReference) {
        Debug.Trace(this, "IStorageGetMessage - systemReference=%d, userName=%s, i64MessageReference=%d", iSystemReference, sUserName, i64MessageReference);
        mRunningQuery.add(iSystemReference);
        mChatDbs.GetMessage(this, iSystemReference, i64MessageReference);
    }

    @Override
    public void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName) {
        Debug.Trace(this, "IStorageGetUnreadMessageCount - systemReference=%d, userName=%s", iSystemReference, sUserName);
        mRunningQuery.add(iSystemReference);
        mChatDbs.GetUnreadMessageCount(this, iSystemReference, sUserName);
    }

    /**
     * Result ChatDAO
     */
    @Override
    public void InsertMessageResult(Object state, boolean success) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "InsertMessageResult - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().InsertMessageResult((Integer) state, success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void UpdateMessageResult(Object state, boolean success) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "UpdateMessageResult - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().UpdateMessageStatusResult((Integer) state, success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void DeleteMessageResult(Object state, boolean success) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "DeleteMessageResult - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().DeleteMessageResult((Integer) state, success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void DeleteConversationResult(Object state, boolean success) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "DeleteConversationResult - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().DeleteConversationResult((Integer) state, success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void GetUnreadMessageCount(Object state, boolean success, int count) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "GetUnreadMessageCount - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().GetUnreadMessageCountResult((Integer) state,
                        success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId(), count);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Holds one conversation request made while not logged on. A later request overwrites an
     * earlier one.
     */
    private String mShowConversationOtherParty = null;
    private boolean mShowConversationWhenLoggedOn = false;
    private boolean mShowForNotification = false;

    /**
     * When logged on, the view opens now and any pending request is cleared. Otherwise the request
     * is stored to be shown after log-on. Both paths run under CLock.
     */
    public void ViewConversationUpdate(String otherParty, boolean afterNotification) {
        Debug.Trace(this, "##### ViewConversationUpdate - otherParty=%s", otherParty);

        CLock.getInstance().myLock();
        try {
            if (getCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                mShowConversationWhenLoggedOn = false;
                mShowConversationOtherParty = null;
                mShowForNotification = false;
                startConversationView(otherParty, afterNotification);
            } else {
                mShowConversationWhenLoggedOn = true;
                mShowConversationOtherParty = otherParty;
                mShowForNotification = afterNotification;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void startConversationView(String otherParty, boolean wasNotification) {
        if (tryToSwitchToChat()) {
            if (otherParty != null) {
                Debug.Trace(this, "#### startConversationView - %s", otherParty);
                // An empty party opens nothing. When the request comes from a notification, the
                // view opens only if mChatControl still reports user notifications.
                if (otherParty != null && !otherParty.equalsIgnoreCase("") && (!wasNotification || mChatControl.HasUserNotifications())) {
                    Intent newIntent = new Intent(this, ChatNewActivity.class);
                    // Required when an activity is started from the Application context and not
                    // from an activity.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.putExtra("scydocontactnumber", otherParty);
                    startActivity(newIntent);
                }
            }
        }
    }

    /**
     * IChat Interface
     */
    @Override
    public void IChatMessageDeliveryFailed(Long i64UniqueReference, int errorNumber, String errorDescription) {
        Debug.Trace(this, "IChatMessageDeliveryFailed - i64UniqueReference=%d, errorNumber=%d, errorDescription=%s", i64UniqueReference, errorNumber, errorDescription);
        // Each chat event is written to EventDbs before it is forwarded to mChatControl.
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("DeliveryFailed: err=%d, id=%d, des=%s", errorNumber, i64UniqueReference, errorDescription));
        mChatControl.IChatMessageDeliveryFailed(i64UniqueReference, errorNumber, errorDescription);
    }

    @Override
    public void IChatMessageDelivering(Long i64UniqueReferenc, UtcDate dateTime) {
        Debug.Trace(this, "IChatMessageDelivering - i64UniqueReferenc=%d, dateTime=%s", i64UniqueReferenc, dateTime);
        // dateTime is dereferenced here, so it may not be null.
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Delivering: id=%d @ %s", i64UniqueReferenc, dateTime.toString()));
        mChatControl.IChatMessageDelivering(i64UniqueReferenc, dateTime);
    }

    @Override
    public void IChatMessageDelivered(Long i64UniqueReferenc, UtcDate dateTime) {
        Debug.Trace(this, "IChatMessageDelivered - i64UniqueReferenc=%d, dateTime=%s", i64UniqueReferenc, dateTime);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Delivered: id=%d @ %s", i64UniqueReferenc, dateTime.toString()));
        mChatControl.IChatMessageDelivered(i64UniqueReferenc, dateTime);
    }

    @Override
    public void IChatMessageRead(long[] arrI64UniqueReference, UtcDate dateTime) {
        Debug.Trace(this, "IChatMessageRead - arrI64UniqueReference.length=%d, dateTime=%s", arrI64UniqueReference.length, dateTime);
        // A single read receipt logs its id, and any other count logs the size. An empty array
        // logs size=0 and is still forwarded.
        if (arrI64UniqueReference.length == 1) {
            EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Read: id=%d @ %s", arrI64UniqueReference[0], dateTime.toString()));
        } else {
            EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Read: size=%d @ %s", arrI64UniqueReference.length, dateTime.toString()));
        }
        mChatControl.IChatMessageRead(arrI64UniqueReference, dateTime);
    }

    @Override
    public void IChatMessage(MessageInfo MesInfo, MessageData MesData, boolean bQueued, boolean bQueuedFirst) {
        Debug.Trace(this, "IChatMessage - id:%d, txt=%s", MesInfo.i64UniqueReference, MesData.sMessage);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Message: id=%d, txt=%s", MesInfo.i64UniqueReference, MesData.sMessage));
        mChatControl.IChatMessage(MesInfo, MesData, bQueued, bQueuedFirst);
    }

    @Override
    public void IChatAllConversations(int systemReference, Conversation[] conversations) {
        Debug.Trace(this, "IChatAllConversations - systemReference=%d", systemReference);
        // A null conversation list is logged as size 0 and still passed on unchanged.
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Conversations: size=%d", (conversations == null) ? 0 : conversations.length));
        mChatControl.IChatAllConversations(systemReference, conversations);
    }

    @Override
    public void IChatMessagesResult(int systemReference, MessageInfo[] arrMesInfo, MessageData[] arrMesData) {
        Debug.Trace(this, "IChatMessagesResult - systemReference=%d", systemReference);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Messages: size=%d", (arrMesInfo == null) ? 0 : arrMesInfo.length));
        mChatControl.IChatMessagesResult(systemReference, arrMesInfo, arrMesData);
    }

    @Override
    public void IChatDeleteConverationResult(int systemReference, boolean success) {
        Debug.Trace(this, "IChatDeleteConverationResult - systemReference=%d", systemReference);
        mChatControl.IChatDeleteConverationResult(systemReference, success);
    }

    @Override
    public void IChatDeleteMessageResult(int systemReference, boolean success) {
        Debug.Trace(this, "IChatDeleteMessageResult - systemReference=%d", systemReference);
        mChatControl.IChatDeleteMessageResult(systemReference, success);
    }

    @Override
    public void IChatGetUnreadMessageCountResult(int systemReference, boolean success, int Count) {
        Debug.Trace(this, "IChatGetUnreadMessageCountResult - systemReference=%d", systemReference);
        mChatControl.IChatGetUnreadMessageCountResult(systemReference, success, Count);
    }

    public void ClearChatDatabase() {
        mChatDbs.Reset();
    }

    /**
     * ICharge interface
     */
    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
        Debug.Trace(this, "IChargeInfoSuccess - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
    }

    @Override
    public void IChargeInfoFailed(int iSystemReference) {
        Debug.Trace(this, "IChargeInfoFailed - systemReference=%d", iSystemReference);
    }

    public void ApplicationGotFocus() {
        // Does nothing until mStarted is true.
        if (mStarted) {
            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "FastReconnect issued");
            Connections.getInstance().SetFastReconnect();
        }
    }

    @Override
    public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) {

    }
}
