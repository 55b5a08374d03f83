/*
 * Supplies the ad unit id; each construction overwrites the static instance.
 */
package ads;

/**
 * 広告初期設定
 */
public class AdConfig
{
	public static AdConfig instance = null;
	{ instance = this; }
	public String getAdUnitId() { return "YOUR_AD_UNIT_ID"; }
}
