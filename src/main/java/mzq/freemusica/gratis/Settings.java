/*
 * Keeps the app's remotely set options in the default SharedPreferences: the cloud id and cloud
 * flags, rating prompts, promotion texts and two ad counters. Every getter fetches the preferences
 * again from the given context and returns a fixed default when the key is absent. Every setter
 * writes one key and commits synchronously. An instance holds only key names and the last fetched
 * preference object, so callers create a new Settings for each call, as SplashActivity and
 * Promotions do. The cloud-enabled getter and setter combine three keys, so the force-disable flag
 * should be stored before the cloud-enabled flag is set.
 */
package mzq.freemusica.gratis;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings
{
	 

	// Shared Preferences
	SharedPreferences preference;


    /**
     * These are key names for the preference entries; renaming one makes values saved under the
     * old name unreadable through these methods.
     */
    String cloudidPref = "fmd_cloudid";
    String isCloudEnabledpref = "fmd_cloudenabled";
    String isCloudOnlypref = "fmd_cloudonly";
	String isRateOnDownloadS = "fmd_download_rate";
	String isRateOnSearchS = "fmd_search_rate";

    /**
     * getCloudID returns this when no id was ever stored.
     */
    String cloudDefault = "";

	String hasPromotion="fmd_hasPromotion";
	String promoMessage="fmd_promoMessage";
	String promoURL="fmd_promoURL";
	String promoYes="fmd_promoYes";
	String promoNo="fmd_promoNo";
	String promoTitle="fmd_promoTitle";

	String manyAds="fmd_manyAds";



    public String getPromoURL(Context context) {
        preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getString(promoURL, "");
    }

    public void setPromoURL(Context context, String value) {
        SharedPreferences.Editor editor;

        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(promoURL, value);
        // commit writes synchronously and returns whether it succeeded; this setter and every
        // other one ignore the result.
        editor.commit();
    }

	public String getPromoTitle(Context context) {
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getString(promoTitle, "");
	}

	public void setPromoTitle(Context context, String value) {
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(promoTitle, value);
		editor.commit();
	}

	public String getPromoMessage(Context context) {
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getString(promoMessage, "");
	}

	public void setPromoMessage(Context context, String value) {
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(promoMessage, value);
		editor.commit();
	}

	public String getPromoYes(Context context) {
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		// The title, message and link default to empty, but the button labels default to readable
		// words, so the dialog still has labelled buttons.
		return preference.getString(promoYes, "Yes");
	}

	public void setPromoYes(Context context, String value) {
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(promoYes, value);
		editor.commit();
	}

	public String getPromoNo(Context context) {
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getString(promoNo, "No");
	}

	public void setPromoNo(Context context, String value) {
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(promoNo, value);
		editor.commit();
	}


    /**
     * Defaults to false, so no promotion is reported until SplashActivity stores a true value.
     */
    public Boolean getHasPromotion(Context context) {
        preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getBoolean(hasPromotion, false);
    }

    public void setHasPromotion(Context context, Boolean isEnabled) {
        SharedPreferences.Editor editor;

        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(hasPromotion, isEnabled);
        editor.commit();
    }



	public Boolean getHasManyAds(Context context) {
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getBoolean(manyAds, false);
	}

	public void setHasManyAds(Context context, Boolean isEnabled) {
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(manyAds, isEnabled);
		editor.commit();
	}




	public String getCloudID(Context context) {
        preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getString(cloudidPref, cloudDefault);
    }

	/**
	 * Returns true when cloud was once enabled and force-disable is now off, even if the stored
	 * enabled flag is false; otherwise the stored flag decides. Example: alreadyenabled true,
	 * ForceDisable false and cloudenabled false give true; with ForceDisable true the result is
	 * false.
	 */
	public Boolean getIsCloudEnabled(Context context)
	{
		preference = PreferenceManager.getDefaultSharedPreferences(context);

		if(getisCloudAlreadyEnabled(context) && !getForceDisable(context))
		{
			return true;
		}

		return preference.getBoolean(isCloudEnabledpref, false);
	}

	public Boolean getisCloudOnly(Context context){
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getBoolean(isCloudOnlypref, false);
	}

	public Boolean getRateOnDownload(Context context){
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getBoolean(isRateOnDownloadS, false);
	}

	public void setRateOnDownload(Context context, Boolean isEnabled)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(isRateOnDownloadS, isEnabled);
		editor.commit();
	}

	public Boolean getRateOnSearch(Context context){
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getBoolean(isRateOnSearchS, false);
	}

	public void setRateOnSearch(Context context, Boolean isEnabled)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(isRateOnSearchS, isEnabled);
		editor.commit();
	}

	public void setIsCloudOnly(Context context, Boolean isEnabled)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(isCloudOnlypref, isEnabled);
		editor.commit();
	}

	public void setCloudId(Context context, String cloudid)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(cloudidPref, cloudid);
		editor.commit();
	}

	public void setisCloudAlreadyEnabled(Context context, Boolean enabled)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("fmd_alreadyenabled", enabled);
		editor.commit();
	}

	/**
	 * Defaults to false, so a fresh install is not treated as having had cloud enabled.
	 */
	public Boolean getisCloudAlreadyEnabled(Context context)
	{
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getBoolean("fmd_alreadyenabled", false);
	}

	public void setForceDisable(Context context, Boolean enabled)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("fmd_ForceDisable", enabled);
		editor.commit();
	}

	public Boolean getForceDisable(Context context)
	{
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getBoolean("fmd_ForceDisable", false);
	}

	public void setIsShowRateDialog(Context context, Boolean enabled)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("fmd_rate_dialog", enabled);
		editor.commit();
	}

	public Boolean getIsShowRateDialog(Context context)
	{
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getBoolean("fmd_rate_dialog", false);
	}

	/**
	 * The enabled flag is committed first. If it is true and force-disable is off, the
	 * already-enabled flag is then set. This method never clears that flag, so later calls with
	 * false still leave getIsCloudEnabled true until force-disable is switched on.
	 */
	public void setisCloudEnabled(Context context, Boolean isEnabled)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(isCloudEnabledpref, isEnabled);
		editor.commit();

		// Remember that cloud has been turned on once,
		// unless it is force-disabled
		if(isEnabled && !getForceDisable(context))
		{
			setisCloudAlreadyEnabled(context,true);
		}
	}

	/**
	 * Reads the current count, which is 1 when unset, and stores one more, so the first increment
	 * stores 2.
	 */
	public void incrementSearchAds_Counter(Context context)
    {
        SharedPreferences.Editor editor;

        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("SEARCHADSCOUNTER", getSearchAds_Counter(context)+1);
        editor.commit();
    }

    /**
     * A missing key reads as 1, not 0, and the increment adds to that base.
     */
    public int getSearchAds_Counter(Context context)
    {
        preference = PreferenceManager.getDefaultSharedPreferences(context);
        return  	preference.getInt("SEARCHADSCOUNTER", 1);
    }


	/**
	 * This works like the search counter but uses its own key, so its first call also stores 2.
	 */
	public void incrementPlayerBackPressAds_Counter(Context context)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("PLAYERBACKPRESSCOUNTERADS", getPlayerBackPressAds_Counter(context)+1);
		editor.commit();
	}

	public int getPlayerBackPressAds_Counter(Context context)
	{
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		return  	preference.getInt("PLAYERBACKPRESSCOUNTERADS", 1);
	}
}
