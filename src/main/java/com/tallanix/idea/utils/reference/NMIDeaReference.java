/*
 * Persists login session, profile, sync settings and one-time flags in a single private
 * SharedPreferences file, reached through a lazily created singleton. setAppContext must run
 * before any other accessor. Every getter and setter goes through getSharedPreferences or
 * getEditor, which return null without a context and are used without a check. Each setter takes a
 * fresh editor and commits on its own, so writes that touch several keys, such as clearAll and
 * saveUserItem, are not atomic. getUserItem reads the keys that saveUserItem writes back into one
 * shared UserItem.
 */
package com.tallanix.idea.utils.reference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tallanix.idea.bean.UserItem;

public class NMIDeaReference
{
    /**
     * Created on the first call to instance and then kept in this static field; nothing in the
     * class clears it.
     */
    private static NMIDeaReference sInstance = null;
    /**
     * Set only by setAppContext; while it is null, every read and write below ends in a
     * NullPointerException.
     */
    private Context mAppContext;
    private static final String NMI_REF_LOGIN_USER = "NMI_REF_LOGIN_USER";
    private static final String NMI_REF_LOGIN_TOKEN = "NMI_REF_LOGIN_TOKEN";
    private static final String NMI_REF_AUTO_SYNC = "NMI_REF_AUTO_SYNC";
    private static final String NMI_REF_FIRST_LAUNCH = "NMI_REF_FIRST_LAUNCH";
    private static final String NMI_REF_FIRST_CREATE_MEETING = "NMI_REF_FIRST_CREATE_MEETING";

    private static final String NMI_REF_LOGIN_PHONE = "NMI_REF_LOGIN_PHONE";
    private static final String NMI_REF_LOGIN_NAME = "NMI_REF_LOGIN_NAME";
    private static final String NMI_REF_LOGIN_AVATAR = "NMI_REF_LOGIN_AVATAR";
    private static final String NMI_REF_LOGIN_SIGN = "NMI_REF_LOGIN_SIGN";
    private static final String NMI_REF_LOGIN_IS_MEMBER = "NMI_REF_LOGIN_IS_MEMBER";
    private static final String NMI_REF_LOGIN_END_DATE = "NMI_REF_LOGIN_END_DATE";
    private static final String NMI_REF_LOGIN_LEVEL_DATE = "NMI_REF_LOGIN_LEVEL_DATE";
    /**
     * Holds the boolean pro flag, unlike the string-valued login keys around it.
     */
    private static final String NMI_REF_LOGIN_LEVEL = "NMI_REF_LOGIN_LEVEL";

    private static final String NMI_REF_TUTORIAL_MAIN = "NMI_REF_TUTORIAL_MAIN";
    private static final String NMI_REF_TUTORIAL_TIDYUP = "NMI_REF_TUTORIAL_TIDYUP";
    private static final String NMI_REF_TUTORIAL_DOCS = "NMI_REF_TUTORIAL_DOCS";

    /**
     * One object reused by every getUserItem call, so callers share it, and a later call
     * overwrites fields that an earlier caller still holds.
     */
    private UserItem mUseItem = new UserItem();

    private NMIDeaReference()
    {
    }

    /**
     * Returns the same object on every call after the first.
     */
    public static NMIDeaReference instance()
    {
        if (sInstance == null)
            sInstance = new NMIDeaReference();
        return sInstance;
    }

    public void setAppContext(Context context)
    {
        mAppContext = context;
    }

    /**
     * All keys, including those passed to saveValue, share this one file. Returns null until
     * setAppContext has been called.
     */
    public SharedPreferences getSharedPreferences()
    {
        if (mAppContext != null)
        {
            return mAppContext.getSharedPreferences("NM_IDea_config", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Returns a new editor on each call. Callers chain a single put with commit, and the boolean
     * that commit returns is discarded throughout this class.
     */
    public SharedPreferences.Editor getEditor()
    {
        SharedPreferences.Editor edit = null;
        if (mAppContext != null)
        {
            edit = getSharedPreferences().edit();
        }
        return edit;
    }

    /**
     * Blanks the user id and token and resets auto sync to its default of true, in three separate
     * commits. Phone, profile, level, first-launch and tutorial values are left as they are.
     */
    public void clearAll(){
        getEditor().putString(NMI_REF_LOGIN_USER, "").commit();
        getEditor().putString(NMI_REF_LOGIN_TOKEN, "").commit();
        getEditor().putBoolean(NMI_REF_AUTO_SYNC, true).commit();
    }

    public String loginUserId()
    {
        return getSharedPreferences().getString(NMI_REF_LOGIN_USER, "");
    }

    public void saveLoginUserId(String userid)
    {
        getEditor().putString(NMI_REF_LOGIN_USER, userid).commit();
    }

    public String loginPhone(){
        return getSharedPreferences().getString(NMI_REF_LOGIN_PHONE, "");
    }

    public void saveLoginPhone (String phone){
        getEditor().putString(NMI_REF_LOGIN_PHONE, phone).commit();
    }

    public String loginToken()
    {
        return getSharedPreferences().getString(NMI_REF_LOGIN_TOKEN, "");
    }

    public void saveLoginToken(String token)
    {
        getEditor().putString(NMI_REF_LOGIN_TOKEN, token).commit();
    }

    public String levelDate(){
        return getSharedPreferences().getString(NMI_REF_LOGIN_LEVEL_DATE, "");
    }

    public void saveLevelDate(String date){
        getEditor().putString(NMI_REF_LOGIN_LEVEL_DATE, date).commit();
    }

    public boolean isLevelPro(){
        return getSharedPreferences().getBoolean(NMI_REF_LOGIN_LEVEL, false);
    }

    public void setLevelPro(boolean isPro){
        getEditor().putBoolean(NMI_REF_LOGIN_LEVEL, isPro).commit();
    }

    /**
     * Defaults to true, so sync counts as on until setAutoSync(false) has been stored.
     */
    public boolean isAutoSyncOpen(){
        return getSharedPreferences().getBoolean(NMI_REF_AUTO_SYNC, true);
    }

    public void setAutoSync(boolean isAutoSync){
        getEditor().putBoolean(NMI_REF_AUTO_SYNC, isAutoSync).commit();
    }

    public boolean isFirstLaunch(){
        // Returns true while the key has never been written; it changes only after setFirstLaunch
        // stores false.
        return getSharedPreferences().getBoolean(NMI_REF_FIRST_LAUNCH, true);

    }

    public void setFirstLaunch(boolean isFirstLaunch){
        getEditor().putBoolean(NMI_REF_FIRST_LAUNCH, isFirstLaunch).commit();
    }

    public boolean isFirstCreate(){
        // Like isFirstLaunch, this defaults to true until setFirstCreate stores false.
        return getSharedPreferences().getBoolean(NMI_REF_FIRST_CREATE_MEETING, true);
    }

    public void setFirstCreate(boolean isFirstCreate){
        getEditor().putBoolean(NMI_REF_FIRST_CREATE_MEETING, isFirstCreate).commit();
    }

    /**
     * Caller keys share the file with the constants above. For example,
     * saveValue("NMI_REF_LOGIN_TOKEN", x) replaces the stored login token.
     */
    public void saveValue(String key, String value){
        getEditor().putString(key, value).commit();
    }

    public String getValueByKey(String key){
        // Returns "" for an unknown key, the same as for a key stored as an empty string.
        return getSharedPreferences().getString(key, "");
    }

    /**
     * home page tutorial
     */
    public boolean tutorialMainLaunched(){
        // The three tutorial flags default to false until their matching setter stores true.
        return getSharedPreferences().getBoolean(NMI_REF_TUTORIAL_MAIN, false);
    }

    public void setTutorialMainLaunched(boolean isLaunched){
        getEditor().putBoolean(NMI_REF_TUTORIAL_MAIN, isLaunched).commit();
    }

    /**
     * tidy up tutorial
     */
    public boolean tutorialTidyUpLaunched(){
        return getSharedPreferences().getBoolean(NMI_REF_TUTORIAL_TIDYUP, false);
    }

    public void setTutorialTidyUpLaunched(boolean isLaunched){
        getEditor().putBoolean(NMI_REF_TUTORIAL_TIDYUP, isLaunched).commit();
    }

    /**
     * docs tutorial
     */
    public boolean tutorialDocsLaunched(){
        return getSharedPreferences().getBoolean(NMI_REF_TUTORIAL_DOCS, false);
    }

    public void setTutorialDocsLaunched(boolean isLaunched){
        getEditor().putBoolean(NMI_REF_TUTORIAL_DOCS, isLaunched).commit();
    }

    /**
     * A null item blanks every profile field but the phone, which is also the login phone that
     * the login and register screens pre-fill. Each field is a separate commit, so a failure
     * partway can leave a mix of old and new values.
     */
    public void saveUserItem(UserItem userItem){
        if (userItem == null){
            getEditor().putString(NMI_REF_LOGIN_NAME, "").commit();
            getEditor().putString(NMI_REF_LOGIN_AVATAR, "").commit();
            getEditor().putString(NMI_REF_LOGIN_SIGN, "").commit();
            getEditor().putBoolean(NMI_REF_LOGIN_IS_MEMBER, false).commit();
            getEditor().putString(NMI_REF_LOGIN_END_DATE, "").commit();
        } else {
            getEditor().putString(NMI_REF_LOGIN_PHONE, userItem.phone).commit();
            getEditor().putString(NMI_REF_LOGIN_NAME, userItem.userName).commit();
            getEditor().putString(NMI_REF_LOGIN_AVATAR, userItem.avatar).commit();
            getEditor().putString(NMI_REF_LOGIN_SIGN, userItem.signature).commit();
            getEditor().putBoolean(NMI_REF_LOGIN_IS_MEMBER, userItem.isMember).commit();
            getEditor().putString(NMI_REF_LOGIN_END_DATE, userItem.endDate).commit();
        }
    }

    public UserItem getUserItem(){
        // The phone is read first and gates the rest. An empty or missing phone returns null and
        // leaves the other fields of mUseItem untouched. saveUserItem(null) keeps the phone, so
        // after saving an item with phone "555" and then saving null, this still returns an item
        // with phone "555", a blank name, avatar, signature and end date, and isMember false.
        mUseItem.phone = getSharedPreferences().getString(NMI_REF_LOGIN_PHONE, "");
        if (TextUtils.isEmpty(mUseItem.phone)){
            return null;
        }
        mUseItem.userName = getSharedPreferences().getString(NMI_REF_LOGIN_NAME, "");
        mUseItem.avatar = getSharedPreferences().getString(NMI_REF_LOGIN_AVATAR, "");
        mUseItem.signature = getSharedPreferences().getString(NMI_REF_LOGIN_SIGN, "");
        mUseItem.isMember = getSharedPreferences().getBoolean(NMI_REF_LOGIN_IS_MEMBER, false);
        mUseItem.endDate = getSharedPreferences().getString(NMI_REF_LOGIN_END_DATE, "");
        // The shared mUseItem is returned, not a copy.
        return mUseItem;
    }
}
